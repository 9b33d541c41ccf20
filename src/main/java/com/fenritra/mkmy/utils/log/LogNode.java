package com.fenritra.mkmy.utils.log;

/**
 * Defines the interface for adding a log entry into a chain of LogNodes. This is the base
 * interface for all LogNode implementations.
 */
public interface LogNode {
    /**
     * Receives one log entry: priority, tag, message and an accompanying throwable.
     */
    void println(int priority, String tag, String msg, Throwable tr);
}
