/*
 * Holds one shared, lazily created list of lap detail strings; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package com.meltetor.hott.viewer2;

import java.util.ArrayList;

public class LapDetails extends ArrayList<String> {
	private final static long serialVersionUID = -1893199902805168425L;

	private static LapDetails lapDetailInstance;

	private LapDetails() {
	}

	public static LapDetails getInstance() {
		if (LapDetails.lapDetailInstance == null)
			LapDetails.lapDetailInstance = new LapDetails();

		return LapDetails.lapDetailInstance;
	}
}
