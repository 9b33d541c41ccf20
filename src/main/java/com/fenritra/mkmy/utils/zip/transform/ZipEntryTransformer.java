/*
 * Defines a callback that takes one zip entry and its input stream and writes the result to a zip
 * output stream.
 */
package com.fenritra.mkmy.utils.zip.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public interface ZipEntryTransformer {

    void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream zipOutputStream) throws IOException;

}
