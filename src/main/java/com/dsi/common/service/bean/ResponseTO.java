package com.dsi.common.service.bean;

import java.util.Map;

/**
 * What WebServiceClient returns: the status code, the body as text (message) or as bytes, and the
 * response headers.
 */
public class ResponseTO {

	private int statusCode;
	private String message;
	private Map<String, String> headers;
	private byte[] bytes;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

}
