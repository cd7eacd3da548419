package com.renlerex.webbrowser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * A UI for the browser. It is replaceable in a swing context with {@link BrowserPanel}.
 */
public class Browser extends Region {

	private static final Logger LOG = LoggerFactory.getLogger(Browser.class);
	final WebView webView = new WebView();
	private String url;
	private String parameters;
	/**
	 * The panel of this Browser, which may be null.
	 */
	private BrowserPanel browserPanel;

	/**
	 * Constructor. Url and parameters are used so that clicking on links redirects to url + parameters.
	 * 
	 * @param browserPanel
	 *            the panel to hide when the page cannot be loaded, may be null
	 * @param url
	 *            the url to load
	 * @param parameterStr
	 *            the parameters to append, in the form name1=value1&amp;name2=value2
	 */
	public Browser(BrowserPanel browserPanel, String url, String parameterStr) {
		this.browserPanel = browserPanel;
		this.url = url;
		this.parameters = parameterStr;

		getStyleClass().add("browser");

		// Keeps the JavaFX runtime alive after its last window closes, so the FX thread survives
		// for later panels embedded in Swing.
		Platform.setImplicitExit(false);
		webView.setContextMenuEnabled(false);

		// Adding a listener for link following, queued before the load so that it sees the load end
		Platform.runLater(new Runnable() { // the WebEngine must be used from in javafx application thread
					public void run() {
						Worker<Void> loadWorker = webView.getEngine().getLoadWorker();
						ChangeListener<State> listener = new HyperlinkListener();
						loadWorker.stateProperty().addListener(listener);
					}
				});

		// testUrl blocks on a HEAD request, so it runs on its own thread and the JavaFX thread goes on.
		// Only a 200 answer loads the page; anything else hides the panel instead.
		final String urlToLoad = BrowserUtils.addParametersAsString(url, parameterStr);
		Thread headRequest = new Thread(new Runnable() {
			public void run() {
				final boolean urlValidation = BrowserUtils.testUrl(urlToLoad);
				Platform.runLater(new Runnable() {
					public void run() {
						// Loading the web page of given url, which may not be available.
						if (!urlValidation) {
							if (browserPanel != null) {
								hideBrowserPanel();
							}
						} else {
							webView.getEngine().load(urlToLoad);
						}
					}
				});
			}
		});
		headRequest.setDaemon(true);
		headRequest.start();

		// Building panel.
		getChildren().add(webView);
	}

	@Override
	protected void layoutChildren() {
		double w = getWidth();
		double h = getHeight();
		layoutInArea(webView, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
	}

	@Override
	protected double computePrefWidth(double height) {
		return 750;
	}

	@Override
	protected double computePrefHeight(double width) {
		return 500;
	}

	/**
	 * Hides the browser panel from the ui.
	 */
	private void hideBrowserPanel() {
		// Swing components must be changed on the event dispatch thread, while this is reached
		// from the JavaFX thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				browserPanel.setVisible(false);
			}
		});
	}

	/**
	 * Defines a listener which opens external links in the default desktop browser and adds the parameters to
	 * internal links.
	 */
	private final class HyperlinkListener implements ChangeListener<State> {

		private static final String EVENT_TYPE_CLICK = "click";

		@Override
		public void changed(ObservableValue<? extends State> ov, State oldState, State newState) {
			// Runs after every completed page load, so each new document gets its own listeners.
			if (newState == State.SUCCEEDED) {
				EventListener listener = new EventListener() {
					@Override
					public void handleEvent(Event ev) {
						String domEventType = ev.getType();
						if (domEventType.equals(EVENT_TYPE_CLICK)) {
							EventTarget currentTarget = ev.getCurrentTarget();
							// For the anchor listeners the current target is the anchor. The
							// document listener is registered for capture, so it runs first with
							// the Document as current target. It then re-scans for anchors added
							// after load, and the DOM ignores repeated registrations of the same
							// listener.
							if (currentTarget instanceof Element) {
								HTMLAnchorElement anchorElement = (HTMLAnchorElement) currentTarget;
								String href = anchorElement.getHref();
								// redirect invalid links to external browser
								if (!href.contains(url)) {
									// Swing's thread: on the JavaFX thread browse can block for good.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											try {
												Desktop.getDesktop().browse(URI.create(href));
											} catch (IOException e) {
												LOG.error("Problem opening default browser", e);
											}
										}
									});
									ev.preventDefault();
								}
							} else {
								if (currentTarget instanceof Document) {
									Document doc = (Document) currentTarget;
									addListenerAndParametersToAnchors(this, doc);
								}
							}
						}
					}
				};

				Document doc = webView.getEngine().getDocument();
				EventTarget document = (EventTarget) doc;
				document.addEventListener(EVENT_TYPE_CLICK, listener, true);

				addListenerAndParametersToAnchors(listener, doc);
			} else if (newState == State.FAILED) {
				if (browserPanel != null) {
					// problem connecting
					hideBrowserPanel();
				}
			}
		}

		private void addListenerAndParametersToAnchors(EventListener listener, Document doc) {
			NodeList nodeList = doc.getElementsByTagName("a");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node item = nodeList.item(i);
				// add parameters
				if (item.hasAttributes() && parameters != null && !parameters.isEmpty()) {
					NamedNodeMap attributes = item.getAttributes();
					Node namedItem = attributes.getNamedItem("href");
					if (namedItem != null) {
						Attr at = (Attr) namedItem;
						// The resolved href, as the click handler reads it, so relative links count too.
						String value = ((HTMLAnchorElement) item).getHref();
						if (value.contains(url) && !BrowserUtils.hasParameters(value)) {
							value = BrowserUtils.addParametersAsString(value, parameters);
							at.setValue(value);
						}
					}
				}
				// add listener
				if (item instanceof EventTarget) {
					EventTarget eventTarget = (EventTarget) item;
					eventTarget.addEventListener(EVENT_TYPE_CLICK, listener, false);
				}
			}
		}
	}
}
