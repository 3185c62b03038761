/*
 * Splits file paths into a base name and a version, groups them by name in first-seen order, and
 * orders each group with BasicSort's natural comparison of name plus version. filterByName keeps
 * the last entry of each group, so file-1.10.jar wins over file-1.0.jar and file-1.1-snapshot.jar.
 */
package com.ixravio.careaware.ibus.core.sort;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>FileSort</code> sorts a list of files by name and version.  Version may be part of the file name:
 *
 * <li>file-1.0.jar
 * <li>file-1.1-snapshot.jar
 * <li>file-1.10.jar
 *
 */
public class FileSort {
    private static final StringConverter<FileEntry> CONVERTER = new StringConverter<FileEntry>() {
        @Override
        public String translate(FileEntry file) {
            // Within a group the names are equal, so the version decides: "file1.1-snapshot" sorts
            // before "file1.10" because segment 1 is less than 10.
            return file.getName() + file.getVersion();
        }
    };

    public static Map<String, List<FileEntry>> groupByName(List<String> files, String extension) {
        String quote = Pattern.quote(extension);
        // Only the extension is case-insensitive, so with ".jar" both a.JAR and a.jar match.
        Pattern filePattern = Pattern.compile(".+(?i)" + quote + "(?-i)");
        // Group 1 takes the shortest leading name, and group 3 takes a version that starts with a
        // digit after a -, _ or . separator. With ".jar", file-1.1-snapshot.jar gives name file
        // and version 1.1-snapshot.
        Pattern versionPattern = Pattern.compile("^([\\w-_\\.\\s]+?)([-_\\.]([\\d+\\.]*[\\d+][\\w-_\\.\\s]*))?(?i)" + quote + "(?-i)$");

        Map<String, List<FileEntry>> map = new LinkedHashMap<String, List<FileEntry>>();
        for (String file : files) {
            FileEntry entry = new FileEntry(file, filePattern, versionPattern);
            IBusUtils.addToList(map, entry.name, entry);
        }
        for (List<FileEntry> group : map.values()) {
            BasicSort.sort(group, CONVERTER);
        }

        return map;
    }

    public static List<FileEntry> filterByName(List<String> files, String extension) {
        List<FileEntry> list = new ArrayList<FileEntry>();
        Map<String, List<FileEntry>> groups = groupByName(files, extension);

        for (List<FileEntry> group : groups.values()) {
            if (!group.isEmpty()) {
                list.add(group.get(group.size() - 1));
            }
        }

        return list;
    }

    public static class FileEntry {
        private final String path;
        private final String name;
        private final String version;

        private FileEntry(String path, Pattern filePattern, Pattern versionPattern) {
            this.path = path;
            // Backslashes become slashes so that File.getName yields the last segment of
            // Windows-style paths as well.
            String file = new File(path.replace('\\', '/')).getName();

            if (!filePattern.matcher(file).matches()) {
                // A file without the extension keeps its whole path as its name, so it forms its
                // own group unless the same path repeats.
                name = this.path;
                version = "";
            } else {
                Matcher matcher = versionPattern.matcher(file);
                boolean matches = matcher.matches();

                name = (matches) ? matcher.group(1) : file;
                String txt = (matches) ? matcher.group(3) : null;
                version = (txt == null) ? "" : txt;
            }
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "FileEntry[path=" + path + ", name=" + name + ", version=" + version + "]";
        }
    }
}
