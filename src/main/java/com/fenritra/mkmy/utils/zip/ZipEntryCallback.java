package com.fenritra.mkmy.utils.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Callback interface for processing zip stream entries.
 *
 *
 */
public interface ZipEntryCallback {

	/**
	 * Process the zip entry contained in the inputstream
	 * @param in the inputstream for the zip entry
	 * @param zipEntry the zip entry being processed
	 * @throws IOException
	 */
	void process(InputStream in, ZipEntry zipEntry) throws IOException;

}
