package daten.database;

import java.io.File;

/**
 * A file that a student handed in for a test question; it lies on the file system under the path
 * stored in the test detail. Not an entity.
 */
public class FileOnFileSystem {

	private final String path;
	private final TestDetail testDetail; // the detail the file was handed in for

	public FileOnFileSystem(String path, TestDetail testDetail) {
		this.path = path;
		this.testDetail = testDetail;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return new File(path).getName();
	}
}
