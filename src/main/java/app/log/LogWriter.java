/*
 * Buffers log lines in memory and hands them to LogFile in one batch, then empties the buffer
 * while still holding the list's own lock.
 */
package app.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 简介: 待写入的日志。
 */
public final class LogWriter {

    public final List<String> entries = new ArrayList<String>();

    /**
     * 描述：把待写入的日志写入文件并清空
     */
    public static void flush(LogWriter logger) {
        synchronized (logger.entries) {
            if (logger.entries.isEmpty()) {
                return;
            }
            // A snapshot is passed on, so the clear that follows cannot affect what gets written.
            // If writeEntries throws, the clear is skipped and the lines stay queued.
            LogFile.writeEntries(new ArrayList<String>(logger.entries));
            logger.entries.clear();
        }
    }
}
