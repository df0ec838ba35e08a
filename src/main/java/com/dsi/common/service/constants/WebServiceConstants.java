/*
 * Shared string constants for a web service client: message prefixes for logs and exceptions, a
 * class name, an authentication header name and value, a request parameter with flag values, and
 * file-location keys.
 */
package com.dsi.common.service.constants;

public interface WebServiceConstants {
	
	String EXCEPTION_GENERAL_WEB_SERVICE_CLIENT = "Exception from WebServiceClient... ";
	String PKG_STRUCTURE_WEB_SERVICE_CLIENT = "com.dsi.common.service.client.WebServiceClient";
	String DCTM_REST_AUHTHENTICATION_PARAM = "DCTM-REST-Authentication";
	String DCTM_REST_AUHTHENTICATION_VAL = "USERNAME:BASE64_PASSWORD";
	String DCTM_REST_CLIENT = "DctmRestClient";
	String CONTENT_REQUIRED_PARAMETER = "contentRequired";
	String EXCEPTION_WHILE_CALLING_WEB_SERVICE = "Exception occured while calling service";
	String EXCEPTION_IO = "IOException while persisting ";
	/**
	 * A system property key, not a path; the temporary directory must be read through it.
	 */
	String TEMP_DIR = "java.io.tmpdir";
	String EXTENTION_XML = ".xml";
	String CONTENT_REQUIRED_F = "F";
	String CONTENT_REQUIRED_T = "T";
}
