package gde.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * file and directory helpers
 */
public class FileUtils {

	/**
	 * @param dir
	 * @param level 1 lists only dir itself, each higher level one more directory depth
	 * @param filter part of the file name, case insensitive, e.g. ".wav"
	 * @return the files whose names contain the filter
	 * @throws FileNotFoundException if dir is no readable directory
	 */
	public static List<File> getFileListing(File dir, int level, String filter) throws FileNotFoundException {
		validateDirectory(dir);
		List<File> result = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH)))
					result.add(file);
				else if (file.isDirectory() && level > 1 && file.canRead())
					result.addAll(getFileListing(file, level - 1, filter));
			}
		}
		return result;
	}

	/**
	 * @return the root path of a removable SD card, "" if there is none
	 */
	public static String findExtraSdCardStoragePath() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null && secondary.length() > 0) {
			String path = secondary.split(":")[0];
			if (new File(path).canRead()) return path;
		}
		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File volume : volumes) {
				if (volume.isDirectory() && volume.canRead() && !volume.getName().equals("emulated") && !volume.getName().equals("self"))
					return volume.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * @param path
	 * @return true if the directory exists or could be created
	 */
	public static boolean checkDirectoryAndCreate(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * @param dir
	 * @throws FileNotFoundException if dir is null, missing, no directory or not readable
	 */
	public static void validateDirectory(File dir) throws FileNotFoundException {
		if (dir == null || !dir.isDirectory() || !dir.canRead())
			throw new FileNotFoundException("directory not usable: " + dir);
	}
}
