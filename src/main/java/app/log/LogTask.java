/*
 * Runnable that flushes the given LogWriter; if that throws, the exception's stack trace is
 * written to the log file through LogFile instead of escaping the thread.
 */
package app.log;

/**
 * 简介: 日志写入运行任务。
 */
public final class LogTask implements Runnable {

    public final LogWriter logger;

    public LogTask(LogWriter logger) {
        this.logger = logger;
    }

    @Override
    public final void run() {
        try {
        	LogWriter.flush(logger);
        } catch (Exception e) {
        	LogFile.logThrowable(e);
        }
    }
}
