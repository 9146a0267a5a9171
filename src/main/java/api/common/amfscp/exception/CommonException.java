/*
 * Checked exception that carries only a message and adds no fields.
 */
package api.common.amfscp.exception;

public class CommonException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public CommonException(String message) {
		super(message);
	}
}
