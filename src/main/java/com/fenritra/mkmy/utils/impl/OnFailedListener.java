/*
 * Callback with no arguments, invoked to signal that an operation failed.
 */
package com.fenritra.mkmy.utils.impl;

public interface OnFailedListener {
    public void onFailed();
}
