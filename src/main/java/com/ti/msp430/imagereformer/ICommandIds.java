/*
 * Declares string constants for the open and save commands, each paired with a message constant,
 * all prefixed with the application's package name.
 */
package com.ti.msp430.imagereformer;

/**
 * Holds the IDs of commands used throughout ImageReformer
 */
public interface ICommandIds {
	public static final String CMD_OPEN = "com.ti.msp430.imagereformer.open";
	public static final String CMD_OPEN_MESSAGE = "com.ti.msp430.imagereformer.openMessage";

	public static final String CMD_SAVE = "com.ti.msp430.imagereformer.save";
	public static final String CMD_SAVE_MESSAGE = "com.ti.msp430.imagereformer.saveMessage";
}
