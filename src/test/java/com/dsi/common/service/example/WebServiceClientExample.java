package com.dsi.common.service.example;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.dsi.common.service.bean.RequestTO;
import com.dsi.common.service.bean.ResponseTO;
import com.dsi.common.service.client.WebServiceClient;
import com.dsi.common.service.constants.WebServiceConstants;
import com.dsi.common.service.exception.WebServiceCallException;

/**
 * An example caller: uploads the files given after the URL, posts an XML string, reads the first
 * upload back, deletes it and reads it once more.
 */
public class WebServiceClientExample {

	public static void main(String[] args) throws WebServiceCallException {
		WebServiceClient client = WebServiceClient.getInstance();
		RequestTO request = new RequestTO();
		request.setConnectionURL(args[0]);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(WebServiceConstants.DCTM_REST_AUHTHENTICATION_PARAM, WebServiceConstants.DCTM_REST_AUHTHENTICATION_VAL);
		request.setHeaderMap(headers);
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 1; i < args.length; i++) {
			files.add(new File(args[i]));
		}
		print("executePost(request, files)", client.executePost(request, files));
		request.setData("<document><name>example</name></document>");
		print("executePost(request)", client.executePost(request));

		request.setConnectionURL(args[0] + "/" + files.get(0).getName());
		print("executeGet(request)", client.executeGet(request));
		print("executeGet(request, true)", client.executeGet(request, true));
		print("executeDelete(request)", client.executeDelete(request));
		print("executeGet(request) after the delete", client.executeGet(request));
	}

	private static void print(String call, ResponseTO response) {
		System.out.println(call + ": status " + response.getStatusCode() + ", message " + response.getMessage()
				+ (response.getBytes() == null ? "" : ", " + response.getBytes().length + " bytes")
				+ ", headers " + response.getHeaders());
	}
}
