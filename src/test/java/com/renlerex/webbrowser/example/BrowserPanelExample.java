/*
 * Opens a Swing window on the event dispatch thread holding a BrowserPanel for args[0], passing
 * args[1] as parameters or null; closing the window exits the program, and running without
 * arguments throws.
 */
package com.renlerex.webbrowser.example;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.renlerex.webbrowser.BrowserPanel;

/**
 * Example host program: a window holding a {@link BrowserPanel}. Arguments: url [parameters].
 */
public class BrowserPanelExample {

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("Browser");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new BrowserPanel(args[0], args.length > 1 ? args[1] : null));
				frame.setSize(750, 500);
				frame.setVisible(true);
			}
		});
	}
}
