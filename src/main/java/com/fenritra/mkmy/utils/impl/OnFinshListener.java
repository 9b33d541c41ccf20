/*
 * Generic callback that hands the listener a result of type T.
 */
package com.fenritra.mkmy.utils.impl;

public interface OnFinshListener<T> {
    public void onFinsh(T result);
}
