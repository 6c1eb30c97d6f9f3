/*
 * Callback that receives a download's progress; DownloadTask passes it percentages from 0 to 100,
 * and only when they rise.
 */
package app.ui;

public interface ProgressListener {

    /**
     * 当进度变化时回调
     * @param progress  当前的进度
     */
    void onProgress(int progress);
}
