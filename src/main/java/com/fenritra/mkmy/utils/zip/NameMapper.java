package com.fenritra.mkmy.utils.zip;

/**
 * User provided callback for renaming zip entries files when copying.
 *
 *
 */
public interface NameMapper {

	/**
	 * Rename the source name.
	 * @param name the source name
	 * @return the new name 
	 */
	String map(String name);
}
