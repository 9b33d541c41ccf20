package com.fenritra.mkmy.utils.zip;

/**
 * Unchecked failure of a zip operation, wrapping the IOException behind it.
 */
public class ZipException extends RuntimeException {

	public ZipException(String msg) {
		super(msg);
	}

	public ZipException(Exception e) {
		super(e);
	}
}
