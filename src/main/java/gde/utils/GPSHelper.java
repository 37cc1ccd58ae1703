package gde.utils;

import gde.data.Record;
import gde.data.RecordSet;

/**
 * helpers to find the start of usable GPS positions
 */
public class GPSHelper {

	/**
	 * @param recordSet
	 * @param latOrdinal
	 * @param lonOrdinal
	 * @param stableCount number of equal positions in a row
	 * @return the first stored (real) index of stableCount equal non-zero positions, -1 if there is none
	 */
	public static int getStableIndexGPS(RecordSet recordSet, int latOrdinal, int lonOrdinal, int stableCount) {
		Record latitude = recordSet.get(latOrdinal), longitude = recordSet.get(lonOrdinal);
		int size = Math.min(latitude.realSize(), longitude.realSize());
		for (int i = 0, count = 0; i < size; i++) {
			if (latitude.realGet(i) == 0 || longitude.realGet(i) == 0) count = 0;
			else if (count > 0 && latitude.realGet(i) == latitude.realGet(i - 1) && longitude.realGet(i) == longitude.realGet(i - 1)) count++;
			else count = 1;
			if (count == stableCount) return i - stableCount + 1;
		}
		return -1;
	}

	/**
	 * @param recordSet
	 * @param latOrdinal
	 * @param lonOrdinal
	 * @return the first displayed (window) index with a non-zero position, the window size if there is none
	 */
	public static int getStartIndexGPS(RecordSet recordSet, int latOrdinal, int lonOrdinal) {
		Record latitude = recordSet.get(latOrdinal), longitude = recordSet.get(lonOrdinal);
		int size = recordSet.getRecordDataSize(false);
		for (int i = 0; i < size; i++) {
			if (latitude.get(i) != 0 && longitude.get(i) != 0) return i;
		}
		return size;
	}
}
