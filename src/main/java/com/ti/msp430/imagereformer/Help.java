/*
 * Shows a 400 by 500 window with a scrollable text pane and loads help.html into it.
 */
package com.ti.msp430.imagereformer;

import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class Help {

	public static void main(String[] Arg) {
		JTextPane jtp = new JTextPane();
		JScrollPane jps = new JScrollPane();
		jps.getViewport().add(jtp);

		JFrame jfr = new JFrame();
		jfr.getContentPane().add(jps);

		jfr.pack();
		jfr.setSize(400, 500);
		jfr.setVisible(true);

		try {
			// Resolved against the working directory; a failed load only prints a stack trace and
			// leaves the pane empty.
			jtp.setPage(new URL("file:help.html"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
