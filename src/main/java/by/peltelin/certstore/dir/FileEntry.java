/*
 * Wraps a file path and records its modification time at construction. isModified compares that
 * time with the current one and updates it, so a single change is reported only once.
 */
package by.peltelin.certstore.dir;

import java.io.File;

abstract class FileEntry {
    protected File file;
    protected long lastModified;

    public FileEntry(String filePath) {
        this(new File(filePath));
    }

    public FileEntry(File file) {
        this.file = file;
        lastModified = file.lastModified();
    }

    public boolean isModified() {
        long currentLastModified = file.lastModified();
        if (lastModified != currentLastModified) {
            lastModified = currentLastModified;
            return true;
        }

        return false;
    }

    public boolean isFileExists() {
        return file.exists() && file.isFile();
    }

    public boolean isDirectoryExists() {
    	return file.exists() && file.isDirectory();
    }
}
