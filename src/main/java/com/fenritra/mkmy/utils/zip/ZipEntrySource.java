package com.fenritra.mkmy.utils.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * A entry within a zip source.
 *
 *
 */
public interface ZipEntrySource {

	/**
	 * Returns the name of the source within the zip file.
	 * @return the name of the source
	 */
	String getPath();

	/**
	 * Returns the underlying {@link ZipEntry} that will be written.
	 * @return the zip entry
	 */
	ZipEntry getEntry();

	/**
	 * Returns the source data. This method should pass ownership of the inputstream
	 * to the caller.
	 * @return the inputstream for the zip data
	 * @throws IOException
	 */
	InputStream getInputStream() throws IOException;

}
