/*
 * Exercises BrowserPanel, Browser and BrowserUtils against one loopback HTTP server, started once
 * for all tests, whose handler logs every request and serves either a 404, a dropped connection or
 * a page of test links. Tests run on the JUnit thread and reach JavaFX only through onFx, polling
 * with await until the asynchronous page load settles. The request log is shared by all tests, so
 * assertions on it look for entries rather than relying on an exact history.
 */
package com.renlerex.webbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs BrowserPanel, Browser and BrowserUtils against a local HTTP server that records request lines.
 */
class BrowserTest {

	/**
	 * Written by the server's handler threads while the test thread reads it, hence the
	 * copy-on-write list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void start() throws IOException {
		new JFXPanel(); // starts the JavaFX runtime
		// Port 0 lets the system choose a free port, so url can only be built after binding.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			String path = ex.getRequestURI().getPath();
			boolean head = ex.getRequestMethod().equals("HEAD");
			// A 404 fails the HEAD check; /broken answers HEAD normally and fails only the GET,
			// separating the two failure paths.
			if (path.equals("/missing")) {
				ex.sendResponseHeaders(404, -1);
			} else if (path.equals("/broken") && !head) {
				throw new IOException("closes the connection without an answer");
			} else {
				// The links cover an absolute internal URL, one with its own query, a relative
				// one, and one naming localhost, which is a different host string that still
				// reaches this server.
				byte[] page = ("<html><body><p>page " + path + "</p><a id='in' href='" + url + "next'>in</a>"
						+ "<a id='has' href='" + url + "next?c=3'>has</a><a id='rel' href='next'>rel</a>"
						+ "<a id='out' href='" + url.replace("127.0.0.1", "localhost") + "other'>out</a></body></html>").getBytes();
				ex.getResponseHeaders().set("Content-Type", "text/html");
				// A length of -1 sends no body, as HEAD requires.
				ex.sendResponseHeaders(200, head ? -1 : page.length);
				ex.getResponseBody().write(head ? new byte[0] : page);
			}
			ex.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Runs call on the JavaFX thread and blocks for its result; the call's exceptions come back
	 * wrapped by get, and more than 10 seconds throws TimeoutException.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Re-evaluates the condition on the JavaFX thread every 50 ms, failing after 15 seconds.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!onFx(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * The panel builds its scene later, so wait for the scene, then for the root Browser's engine
	 * to finish loading.
	 */
	private static WebEngine loadedPanel() throws Exception {
		BrowserPanel panel = new BrowserPanel(url, "a=1&b=2");
		await(() -> panel.getScene() != null);
		WebEngine engine = ((Browser) panel.getScene().getRoot()).webView.getEngine();
		await(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED);
		return engine;
	}

	@Test
	void panelLoadsUrlWithParametersAfterHead() throws Exception {
		requests.clear();
		WebEngine engine = loadedPanel();
		// The HEAD must come before the GET, and both carry the panel's parameters.
		assertEquals(List.of("HEAD /?a=1&b=2", "GET /?a=1&b=2"), requests.subList(0, 2));
		assertEquals("page /", onFx(() -> engine.executeScript("document.querySelector('p').textContent")));
	}

	@Test
	void internalLinksGetParametersAndOpenInside() throws Exception {
		WebEngine engine = loadedPanel();
		// A link without a query gains the panel's parameters, one with its own query keeps it,
		// and the relative link is resolved to an absolute URL first.
		assertEquals(url + "next?a=1&b=2", onFx(() -> engine.executeScript("document.getElementById('in').getAttribute('href')")));
		assertEquals(url + "next?c=3", onFx(() -> engine.executeScript("document.getElementById('has').getAttribute('href')")));
		assertEquals(url + "next?a=1&b=2", onFx(() -> engine.executeScript("document.getElementById('rel').getAttribute('href')")));
		onFx(() -> engine.executeScript("document.getElementById('in').click()"));
		await(() -> engine.getLocation().equals(url + "next?a=1&b=2"));
	}

	@Test
	void externalLinkGoesToDesktopBrowser() throws Exception {
		WebEngine engine = loadedPanel();
		// dispatchEvent returns false only when a listener cancelled the event, showing the page
		// did not navigate to the external link itself.
		assertEquals(false, onFx(() -> engine.executeScript(
				"document.getElementById('out').dispatchEvent(new MouseEvent('click', {bubbles: true, cancelable: true}))")));
		// the desktop's browser (src/test/xdg) fetched it, and the browser stays usable: an internal link still opens
		await(() -> requests.contains("GET /other"));
		onFx(() -> engine.executeScript("document.getElementById('in').click()"));
		await(() -> engine.getLocation().equals(url + "next?a=1&b=2"));
	}

	@Test
	void panelHidesWhenHeadFailsOrLoadFails() throws Exception {
		// next is created between the two failing panels so its visibility shows that one panel's
		// failure does not hide another.
		BrowserPanel missing = new BrowserPanel(url + "missing", "a=1");
		await(() -> !missing.isVisible());
		BrowserPanel broken = new BrowserPanel(url + "broken", "a=1");
		BrowserPanel next = new BrowserPanel(url, "a=1");
		await(() -> !broken.isVisible());
		assertTrue(next.isVisible());
		// The listening socket never accepts or answers, so the HEAD request hangs; the scene
		// still appearing within 5 seconds shows the check runs off the JavaFX thread.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { // never answers
			long start = System.currentTimeMillis();
			BrowserPanel panel = new BrowserPanel("http://127.0.0.1:" + stalled.getLocalPort() + "/", "a=1");
			await(() -> panel.getScene() != null);
			assertTrue(System.currentTimeMillis() - start < 5000, "the HEAD request held the JavaFX thread");
			await(() -> !panel.isVisible());
		}
	}

	@Test
	void browserWithoutPanelLoadsAsSceneRoot() throws Exception {
		WebEngine engine = onFx(() -> {
			// A null panel lets Browser run on its own; the Scene only gives it a place to live.
			Browser browser = new Browser(null, url, "a=1");
			new Scene(browser);
			return browser.webView.getEngine();
		});
		await(() -> engine.getDocument() != null && engine.getLocation().equals(url + "?a=1"));
	}

	@Test
	void utilities() throws IOException {
		// Pairs without a value, with a second '=', or with no '=' are dropped, leaving only a=1.
		assertEquals("http://h/p?a=1", BrowserUtils.addParametersAsString("http://h/p", "a=1&b=&c=2=3&d"));
		assertEquals("http://h/p", BrowserUtils.addParametersAsString("http://h/p", null));
		assertEquals("http://h/p", BrowserUtils.addParametersAsString("http://h/p", ""));
		assertTrue(BrowserUtils.hasParameters("http://h/p?a=1"));
		assertFalse(BrowserUtils.hasParameters("http://h/p"));
		assertEquals("a=1&b=2", BrowserUtils.extractParametersAsString("http://h/p?a=1&b=2"));
		assertEquals("", BrowserUtils.extractParametersAsString("http://h/p"));
		assertEquals("http://h/p", BrowserUtils.extractPlainUrl("http://h/p?a=1"));
		assertNull(BrowserUtils.extractPlainUrl("http://h/p q"));
		// An existing name is not replaced; the new pair is appended.
		assertEquals("http://h/p?a=1&a=2", BrowserUtils.addParameter("http://h/p?a=1", "a", "2"));
	}

	@Test
	void testUrlAnswersOnlyOn200() throws IOException {
		assertTrue(BrowserUtils.testUrl(url));
		assertFalse(BrowserUtils.testUrl(url + "missing"));
		int port;
		// The port is freed on close, so connecting to it is refused and testUrl must return false
		// rather than throw.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertFalse(BrowserUtils.testUrl("http://127.0.0.1:" + port + "/"));
	}
}
