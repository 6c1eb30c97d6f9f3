/*
 * Appends comma-joined log lines to a single file. The file's directory, name and leading header
 * are held in static fields that configure sets. log and logThrowable each wrap one string, either
 * a message or a full stack trace, into a list and hand it to writeEntries, which does all the
 * file work. Every public method is synchronized on the class, so configuration changes and writes
 * never interleave. Nothing is written until configure has supplied a non-empty file name and
 * header.
 */
package app.log;

import app.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 简介: 日志文件处理。
 */
public final class LogFile {

    /**
     * Empty until configure runs; writeEntries writes nothing while fileName or header is empty.
     */
    public static String       dirPath   = "";
    public static String       fileName  = "";
    public static String       header    = "";

    /**
     * 描述：Log信息log到文件
     *
     * @param logMessage
     */
    public synchronized static void log(String logMessage) {
        List<String> lines = new ArrayList<String>();
        lines.add(logMessage);
        writeEntries(lines);
    }

    /**
     * 描述：配置LogFile
     *
     * @param dirPath 日志文件路径
     * @param fileName 日志文件名
     * @param header 日志文件header
     */
    public synchronized static void configure(String dirPath, String fileName, String header) {
        LogFile.dirPath = dirPath;
        LogFile.fileName = fileName;
        LogFile.header = header;
    }

    /**
     * 描述：异常写入文件
     * 
     * @param t
     */
    public synchronized static void logThrowable(Throwable t) {
        List<String> lines = new ArrayList<String>();
        String message;

        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            message = sw.toString();

        } else {
            // A null throwable still produces an entry, so the written line is just the header
            // followed by a comma and a space.
            message = "";
        }

        lines.add(message);

        // 写入文件
        writeEntries(lines);
    }

    /**
     * 描述：将List集合写入日志文件
     * 
     * @param entries
     */
    public synchronized static void writeEntries(List<String> entries) {
        // Silently drops entries until configure has supplied both a file name and a header.
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(header)) {
            return;
        }

        // header
        StringBuffer text = new StringBuffer();
        text.append(header);
        for (String ent : entries) {
            // Each entry gets a comma and space in front, so entries "a" and "b" with header "H"
            // become "H, a, b" followed by a newline.
            text.append(", " + ent);
        }
        // end line
        text.append("\n");

        // Any failure while creating the directory or file, or while writing, is swallowed, so
        // logging never throws to its callers.
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dirPath, fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            long fileSize = file.length();
            FileWriter fileWriter;

            // 超过50KB则覆盖重写，否则追加
            if (fileSize + text.length() <= 51200L) {
                fileWriter = new FileWriter(file, true);
            } else {
                fileWriter = new FileWriter(file);
            }

            // 写入文件
            try {
                fileWriter.write(text.toString());
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }

        } catch (Exception e) {
        }
    }
}
