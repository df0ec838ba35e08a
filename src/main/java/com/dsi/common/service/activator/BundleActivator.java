/*
 * Receives the OSGi framework's bundle start and stop callbacks; neither method body runs any
 * code.
 */
package com.dsi.common.service.activator;

import org.osgi.framework.BundleContext;

public class BundleActivator implements org.osgi.framework.BundleActivator {

	@Override
	public void start(BundleContext bundleContext) throws Exception {

	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {

	}

}
