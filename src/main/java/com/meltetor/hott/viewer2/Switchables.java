package com.meltetor.hott.viewer2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends array list to allow switch name checking ignoring the fields that follow the name
 * example contains(Weiche_01) matches with Weiche_01;15;15
 */
public class Switchables extends ArrayList<String> {
 
	private static final long serialVersionUID = 1L;

	/**
	 * compare entries ignoring tail
	 */
	public synchronized boolean contains(String switchableData) {
		for (String switchable : this) {
			// Only the part before the first ';' is compared, so "Weiche_1;0" does not match a
			// stored "Weiche_10;15;15".
			if(switchable.split(";")[0].equals(switchableData.split(";")[0])) return true;
		}
		return false;
	}
 
	/**
	 * remove entries ignoring tail
	 */
	public synchronized boolean remove(String switchableData) {
		for (Iterator<String> it = this.iterator(); it.hasNext();) {
			String switchable = it.next();
			// Removes only the first matching entry.
			if (switchable.split(";")[0].equals(switchableData.split(";")[0])) {
				it.remove();
				return true;
			}
		}
		return false;
	}
}
