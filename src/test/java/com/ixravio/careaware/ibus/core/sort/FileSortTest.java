/*
 * Checks FileSort, which splits each path into an artifact name and a version for one extension,
 * groups paths by name with versions ascending, and can keep only the newest file of each name.
 */
package com.ixravio.careaware.ibus.core.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileSortTest {

	/**
	 * Renders each entry as path|name|version.
	 */
	private static List<String> paths(List<FileSort.FileEntry> entries) {
		List<String> paths = new ArrayList<>();
		for (FileSort.FileEntry entry : entries) {
			paths.add(entry.getPath() + "|" + entry.getName() + "|" + entry.getVersion());
		}
		return paths;
	}

	@Test
	void theNewestFileOfEachArtifactIsKept() {
		// Versions compare part by part as numbers, so 1.10 beats 1.9; the lib/ directory does not
		// change the name.
		assertEquals(List.of("file-1.10.jar|file|1.10"),
				paths(FileSort.filterByName(List.of("lib/file-1.0.jar", "file-1.10.jar", "file-1.9.jar"), ".jar")));
	}

	@Test
	void filesAreGroupedByArtifactAndSortedByVersion() {
		// Extension matching ignores case, '-' and '_' both separate name from version, a bare
		// core.jar has an empty version that sorts first, and the .txt file keeps its whole file
		// name as name with no version.
		Map<String, List<FileSort.FileEntry>> groups = FileSort.groupByName(List.of("c:\\lib\\core_2.0.JAR", "my-lib-1.1-snapshot.jar",
				"core.jar", "my-lib-1.0.jar", "notes-1.0.txt", "core-10.0.jar", "core-9.1.jar"), ".jar");
		assertEquals(List.of("core", "my-lib", "notes-1.0.txt"), new ArrayList<>(groups.keySet()));
		assertEquals(List.of("core.jar|core|", "c:\\lib\\core_2.0.JAR|core|2.0", "core-9.1.jar|core|9.1", "core-10.0.jar|core|10.0"),
				paths(groups.get("core")));
		assertEquals(List.of("my-lib-1.0.jar|my-lib|1.0", "my-lib-1.1-snapshot.jar|my-lib|1.1-snapshot"), paths(groups.get("my-lib")));
		assertEquals(List.of("notes-1.0.txt|notes-1.0.txt|"), paths(groups.get("notes-1.0.txt")));
	}
}
