package com.renlerex.webbrowser;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

/**
 * Class representing a swing panel with a browser inside. Browser code is written exclusively in javafx.
 * 
 * This panel can replace {@link Browser} when running in a swing context. Else the {@link Browser} class is sufficient.
 */
public final class BrowserPanel extends JFXPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a browser with the given url and parameters.
	 * 
	 * @param url
	 *            the url to load
	 * @param parameters
	 *            the parameters to append to the url
	 */
	public BrowserPanel(final String url, final String parameters) {

		// The constructor returns before the scene exists, so the panel stays empty until the
		// JavaFX thread runs this.
		Platform.runLater(new Runnable() { // the WebEngine must be used from in javafx application thread
					public void run() {
						Browser browser = new Browser(BrowserPanel.this, url, parameters);
						// Same size as the Browser's preferred size.
						Scene scene = new Scene(browser, 750, 500, Color.web("#666970"));
						BrowserPanel.this.setScene(scene);
					}
				});
	}
}
