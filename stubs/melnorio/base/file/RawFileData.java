// Stands in for the platform's file contents (melnorio.base.file): the bytes of a file.
package melnorio.base.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RawFileData {
    private final byte[] bytes;

    public RawFileData(File file) throws IOException {
        this.bytes = Files.readAllBytes(file.toPath());
    }

    public byte[] getBytes() {
        return bytes;
    }
}
