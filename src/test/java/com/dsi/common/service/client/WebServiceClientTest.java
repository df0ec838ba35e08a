package com.dsi.common.service.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dsi.common.service.bean.RequestTO;
import com.dsi.common.service.bean.ResponseTO;
import com.dsi.common.service.constants.WebServiceConstants;
import com.dsi.common.service.exception.WebServiceCallException;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import stubs.DctmRestServer;

public class WebServiceClientTest {

	private static HttpServer server;
	private static String root;
	private final WebServiceClient client = WebServiceClient.getInstance();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		server = DctmRestServer.start(0);
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static RequestTO request(String url) {
		RequestTO request = new RequestTO();
		request.setConnectionURL(url);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(WebServiceConstants.DCTM_REST_AUHTHENTICATION_PARAM, WebServiceConstants.DCTM_REST_AUHTHENTICATION_VAL);
		request.setHeaderMap(headers);
		return request;
	}

	private File file(String name, String content) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private ResponseTO upload(File... files) throws WebServiceCallException {
		return client.executePost(request(root + "/docs"), new ArrayList<File>(Arrays.asList(files)));
	}

	private String storedText(String path) throws WebServiceCallException {
		return new String(client.executeGet(request(root + path), true).getBytes(), StandardCharsets.UTF_8);
	}

	private static String[] xmlFilesInTempDir() {
		String[] names = new File(System.getProperty(WebServiceConstants.TEMP_DIR)).list((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void executePostSendsTheDataAsThePartNamedFileAndRemovesTheTempFile() throws Exception {
		RequestTO request = request(root + "/docs");
		request.setData("<document>\n<name>a</name>\n</document>");
		ResponseTO response = client.executePost(request);

		assertEquals(201, response.getStatusCode());
		assertTrue(response.getMessage(), response.getMessage().matches("/docs/\\d+\\.xml \\(part file\\)"));
		String storedPath = response.getMessage().substring(0, response.getMessage().indexOf(' '));
		assertEquals(request.getData(), storedText(storedPath));
		assertFalse(new File(System.getProperty(WebServiceConstants.TEMP_DIR), storedPath.substring("/docs/".length())).exists());
	}

	@Test
	public void concurrentExecutePostsKeepTheirOwnData() throws Exception {
		int posts = 8;
		CyclicBarrier barrier = new CyclicBarrier(posts);
		ExecutorService pool = Executors.newFixedThreadPool(posts);
		List<Future<ResponseTO>> responses = new ArrayList<Future<ResponseTO>>();
		for (int i = 0; i < posts; i++) {
			RequestTO request = request(root + "/docs");
			request.setData("<document>" + i + "</document>");
			responses.add(pool.submit((Callable<ResponseTO>) () -> {
				barrier.await();
				return client.executePost(request);
			}));
		}
		pool.shutdown();
		for (int i = 0; i < posts; i++) {
			String message = responses.get(i).get().getMessage();
			assertEquals("<document>" + i + "</document>", storedText(message.substring(0, message.indexOf(' '))));
		}
	}

	@Test
	public void executeGetDeleteAndPostCloseTheirConnections() throws Exception {
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		RequestTO post = request(root + "/docs");
		post.setData("<document/>");
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) {
			client.executeGet(request(root + "/docs/never.txt"));
			client.executeDelete(request(root + "/docs/never.txt"));
			client.executePost(post);
		}
		// Each call left open would hold a socket at both ends.
		assertTrue(os.getOpenFileDescriptorCount() - before < 20);
	}

	@Test
	public void executePostOfFilesUploadsEachWithTheAuthenticationHeader() throws Exception {
		// The stand-in answers 401 to a request without the authentication header.
		assertEquals(201, upload(file("one.txt", "first"), file("two.txt", "second")).getStatusCode());
		assertEquals("first", storedText("/docs/one.txt"));
		assertEquals("second", storedText("/docs/two.txt"));
	}

	@Test(expected = WebServiceCallException.class)
	public void executePostOfAMissingFileThrows() throws Exception {
		upload(new File(folder.getRoot(), "missing.txt"));
	}

	@Test
	public void executeGetJoinsLinesAsTextAndReturnsExactBytes() throws Exception {
		upload(file("lines.txt", "a\nb\n"));
		RequestTO request = request(root + "/docs/lines.txt");

		assertEquals("ab", client.executeGet(request).getMessage());
		assertArrayEquals("a\nb\n".getBytes(StandardCharsets.UTF_8), client.executeGet(request, true).getBytes());
		assertEquals(404, client.executeGet(request(root + "/docs/never.txt")).getStatusCode());
	}

	@Test
	public void executeDeleteAnswered204ReturnsStatusAndHeaders() throws Exception {
		upload(file("gone.txt", "x"));
		RequestTO request = request(root + "/docs/gone.txt");
		ResponseTO response = client.executeDelete(request);

		assertEquals(204, response.getStatusCode());
		assertTrue(response.getHeaders().containsKey("Date"));
		assertEquals(404, client.executeGet(request).getStatusCode());
	}

	@Test
	public void executePostToAClosedPortThrowsWithTheCauseAndLeavesNoTempFile() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		RequestTO request = request("http://127.0.0.1:" + closedPort + "/docs");
		request.setData("<document/>");
		String[] before = xmlFilesInTempDir();
		try {
			client.executePost(request);
			fail("executePost reached a port that nothing listens on");
		} catch (WebServiceCallException e) {
			assertNotNull(e.getException());
		}
		assertArrayEquals(before, xmlFilesInTempDir());
	}
}
