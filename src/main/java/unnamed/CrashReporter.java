/*
 * Keeps crash traces across runs in crash.log, one after another.
 */
package unnamed;

import com.dorrarex.lightscanner.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Appends the stack trace of a crash to a file in the app's files directory.
 */
public class CrashReporter {
    private static final String FILE_NAME = "crash.log";

    public final void saveStackTrace(Throwable throwable) {
        PrintStream out = null;
        try {
            // The first true opens in append mode, the second true flushes as it writes, and the
            // text is UTF-8.
            out = new PrintStream(new FileOutputStream(new File(App.getAppContext().getFilesDir(), FILE_NAME), true), true, "UTF-8");
            throwable.printStackTrace(out);
        } catch (IOException e) {
            // A write failure is printed and swallowed, so the caller never gets an exception from
            // here.
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
