// Backend replacement: an error answer (error_code + message).
package backend;

public class ApiException extends Exception {
	public final int code;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}
}
