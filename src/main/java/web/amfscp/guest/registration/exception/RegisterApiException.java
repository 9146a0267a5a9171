package web.amfscp.guest.registration.exception;

/**
 * A step of the registration refused by an API or by the portal's data, with the status code shown to the page.
 */
public class RegisterApiException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int code;
	
	public RegisterApiException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
