/*
 * Opens the help window through Help.main, finds the visible frame, and searches its components
 * for a text pane. It polls that pane's document every 50 ms, up to 100 times, until the help
 * title shows, then asserts on the text. The frame is disposed even when the check fails.
 */
package com.ti.msp430.imagereformer;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextPane;
import javax.swing.text.Document;

import org.junit.Test;

public class HelpTest {

	@Test
	public void mainShowsHelpPage() throws Exception {
		Help.main(new String[0]);
		Frame frame = null;
		for(Frame f : Frame.getFrames()){
			// If several frames are visible, the last one in getFrames order is used.
			if(f.isVisible()) frame = f; // the window Help opened
		}
		try {
			String text = "";
			for(int i=0; (i<100) && !text.contains("MSP430 Image Reformer Help"); i++){ // wait for the page to load
				Thread.sleep(50);
				Document doc = findPane(frame).getDocument();
				text = doc.getText(0, doc.getLength());
			}
			assertTrue(text, text.contains("MSP430 Image Reformer Help"));
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Depth-first search: returns the first JTextPane found among nested containers, or null if
	 * there is none.
	 */
	private static JTextPane findPane(Container c){
		for(Component child : c.getComponents()){
			if(child instanceof JTextPane) return (JTextPane) child;
			if(child instanceof Container){
				JTextPane pane = findPane((Container) child);
				if(pane != null) return pane;
			}
		}
		return null;
	}
}
