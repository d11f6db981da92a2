// Stands in for the platform's file value (melnorio.base.file): contents with their extension.
package melnorio.base.file;

public class FileData {
    private final RawFileData rawFile;
    private final String extension;

    public FileData(RawFileData rawFile, String extension) {
        this.rawFile = rawFile;
        this.extension = extension;
    }

    public RawFileData getRawFile() {
        return rawFile;
    }

    public String getExtension() {
        return extension;
    }
}
