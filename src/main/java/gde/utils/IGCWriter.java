package gde.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltetor.hott.viewer2.Preferences;

import gde.data.Record;
import gde.data.RecordSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * writes the GPS track of the record set as IGC file: A and H records as header, then one B record per GPS point
 */
public class IGCWriter {
	static final String	CRLF							= "\r\n";
	static final int		ORDINAL_ALTITUDE	= 6, ORDINAL_LATITUDE = 22, ORDINAL_LONGITUDE = 23;

	/** real index of the next point to write, 0 after a new header */
	static int					nextIndex					= 0;

	private static String formatUTC(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * @return the date part of an IGC short file name for today (UTC): last digit of the year, month 1..C, day 1..V, e.g. "7AN" for 2017-10-23
	 */
	public static String getIGCShortDate() {
		String[] date = formatUTC("yyyy M d", System.currentTimeMillis()).split(" ");
		return date[0].substring(3) + Character.toUpperCase(Character.forDigit(Integer.parseInt(date[1]), 36))
				+ Character.toUpperCase(Character.forDigit(Integer.parseInt(date[2]), 36));
	}

	/**
	 * @param manufacturer
	 * @param loggerId
	 * @param flightNumber flight of the day 1..35
	 * @return the IGC short file name, e.g. "7ANX2311.IGC"
	 */
	public static String getIGCShortFileName(char manufacturer, String loggerId, int flightNumber) {
		return getIGCShortDate() + manufacturer + loggerId + Character.toUpperCase(Character.forDigit(flightNumber, 36)) + ".IGC";
	}

	/**
	 * @param context
	 * @param flightNumber flight of the day
	 * @return A record and H records from the IGC preferences, each line ending CRLF; the next write starts with the first point
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getHeader(Context context, int flightNumber) throws PackageManager.NameNotFoundException {
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		nextIndex = 0;
		return "AXXX" + version.replace(".", "") + CRLF //
				+ "HFDTEDATE:" + formatUTC("ddMMyy", System.currentTimeMillis()) + String.format(Locale.ENGLISH, ",%02d", flightNumber) + CRLF //
				+ "HFPLTPILOTINCHARGE:" + Preferences.getIgcPilotName(context) + CRLF //
				+ "HFCM2CREW2:" + Preferences.getIgcCoPilotName(context) + CRLF //
				+ "HFGTYGLIDERTYPE:" + Preferences.getIgcGliderClass(context) + CRLF //
				+ "HFGIDGLIDERID:" + Preferences.getIgcGliderIdentifier(context) + CRLF //
				+ "HFCIDCOMPETITIONID:" + Preferences.getIgcCompetitionIdentifier(context) + CRLF //
				+ "HFCCLCOMPETITIONCLASS:" + Preferences.getIgcCompetitionClass(context) + CRLF //
				+ "HFTZNTIMEZONE:" + Preferences.getIgcUtcTimeOffset(context) + CRLF //
				+ "HFDTMGPSDATUM:WGS84" + CRLF //
				+ "HFRFWFIRMWAREVERSION:" + version + CRLF;
	}

	/**
	 * append a B record for each point added since the last call, points without position are skipped
	 * @param writer
	 * @param recordSet
	 * @throws IOException
	 */
	public static void write(BufferedWriter writer, RecordSet recordSet) throws IOException {
		Record latitude = recordSet.get(ORDINAL_LATITUDE), longitude = recordSet.get(ORDINAL_LONGITUDE), altitude = recordSet.get(ORDINAL_ALTITUDE);
		int size = recordSet.getRecordDataSize(true);
		// a cleared record set starts again with its first point
		if (size < nextIndex) nextIndex = 0;
		for (; nextIndex < size; nextIndex++) {
			int lat = latitude.realGet(nextIndex), lon = longitude.realGet(nextIndex);
			if (lat == 0 || lon == 0) continue;
			int height = (int) Math.round(recordSet.getDevice().translateValue(altitude, altitude.realGet(nextIndex) / 1000.0));
			String alt = String.format(Locale.ENGLISH, "%05d", height);
			writer.write("B" + formatUTC("HHmmss", recordSet.getStartTimeStamp() + (long) recordSet.getTime_ms(nextIndex)) //
					+ formatPosition(lat, 2, lat < 0 ? 'S' : 'N') + formatPosition(lon, 3, lon < 0 ? 'W' : 'E') + "A" + alt + alt + CRLF);
		}
		writer.flush();
	}

	/**
	 * @param raw degrees * 1000000 + minutes * 10000, e.g. 48123456
	 * @param degreeDigits
	 * @param hemisphere
	 * @return degrees, minutes and thousandths of minutes, e.g. "4812345N"
	 */
	private static String formatPosition(int raw, int degreeDigits, char hemisphere) {
		int value = Math.abs(raw);
		return String.format(Locale.ENGLISH, "%0" + degreeDigits + "d%05d%c", value / 1000000, (value % 1000000) / 10, hemisphere);
	}

	/**
	 * flush and close the writer, errors are ignored
	 * @param writer
	 */
	public static void close(BufferedWriter writer) {
		try {
			writer.close();
		}
		catch (IOException e) {
			// ignore
		}
	}
}
