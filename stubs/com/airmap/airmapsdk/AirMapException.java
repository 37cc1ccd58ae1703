// Stand-in for the AirMap SDK's AirMapException (the SDK is not served and its server is gone).
package com.airmap.airmapsdk;

public class AirMapException extends Exception {
	public AirMapException(String message) {
		super(message);
	}

	public String getDetailedMessage() {
		return getMessage();
	}
}
