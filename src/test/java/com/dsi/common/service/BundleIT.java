package com.dsi.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.dsi.common.service.constants.WebServiceConstants;
import com.dsi.common.service.exception.WebServiceCallException;

/**
 * Runs on the packaged jar: the bundle in a bare Felix framework, and the client loaded through it.
 */
public class BundleIT {

	@Test
	public void bundleStartsStopsAndItsClientRunsInFelix() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/it-felix-cache").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		try {
			Bundle bundle = framework.getBundleContext().installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());

			Class<?> clientClass = bundle.loadClass(WebServiceConstants.PKG_STRUCTURE_WEB_SERVICE_CLIENT);
			Object client = clientClass.getMethod("getInstance").invoke(null);
			Class<?> requestClass = bundle.loadClass("com.dsi.common.service.bean.RequestTO");
			Object request = requestClass.newInstance();
			int closedPort;
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			requestClass.getMethod("setConnectionURL", String.class).invoke(request, "http://127.0.0.1:" + closedPort + "/");
			try {
				clientClass.getMethod("executeGet", requestClass).invoke(client, request);
				fail("executeGet reached a port that nothing listens on");
			} catch (InvocationTargetException e) {
				assertSame(bundle.loadClass(WebServiceCallException.class.getName()), e.getCause().getClass());
			}

			bundle.stop();
			assertEquals(Bundle.RESOLVED, bundle.getState());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
