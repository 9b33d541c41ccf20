package com.fenritra.mkmy.utils.zip;

import java.io.File;

/**
 * Internal strategy used to handle the mapping between a {@link File} and {@link ZTFilePermissions}.
 *
 *
 */
public interface ZTFilePermissionsStrategy {

	/**
	 * Return file permissions given the specifed source.
	 * @param file the file source
	 * @return the related permissions
	 */
	ZTFilePermissions getPermissions(File file);

	/**
	 * Set file permissions on a file
	 * @param file the file
	 * @param perms the permissions
	 */
	void setPermissions(File file, ZTFilePermissions perms);
}
