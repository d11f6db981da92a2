/*
 * Base for store entries: the constructor Base64-decodes the row's Blob attribute into raw bytes,
 * which subclasses read through getBlob.
 */
package by.peltelin.certstore.avstore;

import by.peltelin.util.Base64;

import java.io.IOException;

abstract class StoreEntry {

    protected byte[] blob;

    public StoreEntry(Row row) throws IOException {
        init(row);
    }

    private void init(Row row) throws IOException {
        blob = Base64.decode(row.getAttribute("Blob"));
    }

    protected byte[] getBlob() {
        return blob;
    }

}
