package gde.utils;

/**
 * delay helper without checked exception
 */
public class WaitTimer {

	/**
	 * sleep the given time, an interrupt ends the wait early and is dropped, so later delays still wait
	 * @param millis
	 */
	public static void delay(long millis) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			}
			catch (InterruptedException e) {
				// ignore
			}
		}
	}
}
