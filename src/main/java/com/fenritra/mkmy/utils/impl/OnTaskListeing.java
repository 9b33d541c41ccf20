package com.fenritra.mkmy.utils.impl;

/**
 * Reports task progress as float sizes, with separate error and finish callbacks.
 */
public interface OnTaskListeing {
    /**
     * 正在进行中
     * @param downloadedSize 已下载的大小
     * @param fileSize 文件总大小
     */
    public void progress(float downloadedSize, float fileSize);

    public void error();

    public void finsh();
}
