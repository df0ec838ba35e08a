package com.dsi.common.service.bean;

import java.util.Map;

/**
 * What a caller sends through WebServiceClient: the URL, the headers to set and, for
 * executePost(RequestTO), the XML payload.
 */
public class RequestTO {

	private String connectionURL;
	private Map<String, String> headerMap;
	private String data;

	public String getConnectionURL() {
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, String> headerMap) {
		this.headerMap = headerMap;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
