/*
 * Checks LogFile's line format, its size cap and its unconfigured state, and checks that LogTask
 * flushes a LogWriter, all inside a temporary folder. setUp configures logging to logs/app.log
 * with the prefix "bhj", so every line reads "bhj, " followed by the message and a newline.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.log.LogFile;
import app.log.LogTask;
import app.log.LogWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LogTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private File file;

    @Before
    public void setUp() {
        // The logs subfolder does not exist yet, so LogFile has to create it on the first write.
        file = new File(folder.getRoot(), "logs/app.log");
        LogFile.configure(file.getParent(), "app.log", "bhj");
    }

    private String text() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void logAppendsLinesAfterTheHeader() throws Exception {
        LogFile.log("started");
        LogFile.logThrowable(new IllegalStateException("broken"));
        String text = text();
        // A throwable is written as its toString, followed by stack frames on tab-indented "at"
        // lines.
        assertTrue(text.startsWith("bhj, started\nbhj, java.lang.IllegalStateException: broken\n\tat "));
    }

    @Test
    public void fileOver50KbIsRewrittenFromEmpty() throws Exception {
        // Each line is 30006 bytes with its prefix, so two together pass 50 KB. The second write
        // starts the file over and exactly one line remains.
        char[] big = new char[30000];
        Arrays.fill(big, 'x');
        LogFile.log(new String(big));
        LogFile.log(new String(big));
        assertEquals("bhj, " + new String(big) + "\n", text());
    }

    @Test
    public void nothingIsWrittenBeforeConfigure() {
        // Reconfiguring with empty names must leave the file uncreated even after a log call.
        LogFile.configure(file.getParent(), "", "");
        LogFile.log("lost");
        assertFalse(file.exists());
    }

    @Test
    public void logTaskFlushesPendingLinesAndLogsItsFailure() throws Exception {
        LogWriter writer = new LogWriter();
        writer.entries.add("a");
        writer.entries.add("b");
        new LogTask(writer).run();
        assertTrue(writer.entries.isEmpty());
        // Both pending entries go out as one line joined by ", ", and the buffer ends empty.
        assertEquals("bhj, a, b\n", text());

        // A null writer makes the task fail with NullPointerException, which it logs to the same
        // file instead of throwing.
        new LogTask(null).run();
        assertTrue(text().startsWith("bhj, a, b\nbhj, java.lang.NullPointerException"));
    }
}
