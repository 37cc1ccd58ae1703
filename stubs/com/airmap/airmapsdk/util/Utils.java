// Stand-in for the AirMap SDK's Utils.
package com.airmap.airmapsdk.util;

public class Utils {
	public static double metersToMiles(double meters) {
		return meters / 1609.344;
	}
}
