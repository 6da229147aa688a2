package jaltetix.phone.utils;

import java.io.File;

public final class FileDeleter {

	private FileDeleter() {
	}

	/** Deletes the file, or the directory with everything under it; true when it is gone. */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}
}
