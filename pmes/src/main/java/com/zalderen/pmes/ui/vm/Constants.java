/*
 * Holds one shared constant, a timer period of 30.
 */
package com.zalderen.pmes.ui.vm;

public class Constants {

	// Timer period
	public static final int PERIOD = 30;
}
