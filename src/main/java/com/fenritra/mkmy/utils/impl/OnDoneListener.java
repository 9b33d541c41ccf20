/*
 * Callback with no arguments, invoked to signal that an operation finished.
 */
package com.fenritra.mkmy.utils.impl;

public interface OnDoneListener {
    public void onDone();
}
