package com.fenritra.mkmy.utils.zip;

/**
 * POSIX permissions of a file as a zip entry keeps them. Only ZTFilePermissionsStrategy names the
 * type and no code reads or sets a permission, so it carries no flags.
 */
class ZTFilePermissions {
}
