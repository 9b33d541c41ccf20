package com.fenritra.mkmy.utils.zip;

import java.io.IOException;

/**
 * Utility used to translate {@link IOException}s to {@link ZipException}s.
 *
 *
 */
class ZipExceptionUtil {

	/**
	 * Always throws; the return type lets callers write "throw rethrow(e)".
	 */
	static ZipException rethrow(IOException e) {
		throw new ZipException(e);
	}
}
