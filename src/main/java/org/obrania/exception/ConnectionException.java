package org.obrania.exception;

/**
 * A failed request to Go!Gas: code is the HTTP status, or 0 when no request was made.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public ConnectionException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
