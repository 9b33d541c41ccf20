/*
 * Holds ZIP format constants: the all-ones markers that flag ZIP64 fields, the minimum versions
 * needed to extract, a low-byte mask, and the byte widths of field types.
 */
package com.fenritra.mkmy.utils.zip.extra;

final class ZipConstants {

	private ZipConstants() {
	}

	static final long ZIP64_MAGIC = 0xFFFFFFFFL;
	static final int ZIP64_MAGIC_SHORT = 0xFFFF;
	static final int ZIP64_MIN_VERSION = 45;
	static final int DATA_DESCRIPTOR_MIN_VERSION = 20; // version for data
														// descriptor
	static final int INITIAL_VERSION = 10;
	static final int BYTE_MASK = 0xFF;
	static final int WORD = 4;
	static final int DWORD = 8;

	static final int SHORT = 2;
}
