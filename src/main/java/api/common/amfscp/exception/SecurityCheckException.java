/*
 * Checked exception for refused requests that carries only a message.
 */
package api.common.amfscp.exception;

public class SecurityCheckException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public SecurityCheckException(String message) {
		super(message);
	}
}
