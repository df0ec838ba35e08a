package com.dsi.common.service.exception;

/**
 * Thrown by every execute* method of WebServiceClient: the message tells what failed, and
 * getException() gives the exception that caused it.
 */
public class WebServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;
	private Exception exception;

	public WebServiceCallException() {

	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

}
