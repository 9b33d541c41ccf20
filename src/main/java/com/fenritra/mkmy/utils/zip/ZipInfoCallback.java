package com.fenritra.mkmy.utils.zip;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Callback interface for processing zip information entries.
 *
 */
public interface ZipInfoCallback {

	/**
	 * Process the zip entry information.
	 * @param zipEntry the zip entry information being process
	 * @exception IOException thrown if IO exception occurs during process
	 */
	void process(ZipEntry zipEntry) throws IOException;

}
