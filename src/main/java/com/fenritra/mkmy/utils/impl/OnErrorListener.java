/*
 * Callback that reports a failure, passing an integer code to the listener.
 */
package com.fenritra.mkmy.utils.impl;

public interface OnErrorListener {
    public void error(int code);
}
