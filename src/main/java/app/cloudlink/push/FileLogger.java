/*
 * Writes timestamped, sequence-numbered log lines to a rolling set of files in the app's files
 * directory, and packs those files, any crash logs and a device report into a zip for reporting.
 * Every public entry point is a static synchronized method that forwards to the single INSTANCE,
 * so the writer, counter, formatter and level mask are only touched under the class lock; the
 * crash hook also takes that lock before closing the writer. initialize must run before anything
 * that needs context or logDir, which only bindContext sets. The writer opens lazily on the next
 * write and is dropped on roll, reset or zip, so UcaLog0 is reopened on demand.
 */
package app.cloudlink.push;

import android.content.Context;
import android.util.Log;

import com.prisavik.pspplugin.PspPlugin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileLogger {
    /**
     * Severity codes double as indexes into LEVEL_CODES and as bit positions in the minLevel mask,
     * so ERROR (4) is the bit 1 << 4 = 16.
     */
    private static final int LOG_SEVERITY_DEBUG_VERBOSE = 0;
    private static final int LOG_SEVERITY_VERBOSE = 1;
    private static final int LOG_SEVERITY_INFO = 2;
    private static final int LOG_SEVERITY_WARNING = 3;
    private static final int LOG_SEVERITY_ERROR = 4;
    private static final char[] LEVEL_CODES = {
        'D',
        'V',
        'I',
        'W',
        'E'
    };
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; the size is checked after each write, so a file can pass
     * this by up to one message before it is rolled.
     */
    private static final long DEFAULT_LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    /**
     * Files run from UcaLog0, the active one, to UcaLog9, the oldest; a roll discards UcaLog9.
     */
    private static final int DEFAULT_LOG_FILE_COUNT = 10;
    private static final String DEFAULT_LOG_FILE_PREFIX = "UcaLog";
    private static final String DEFAULT_REPORT_FILE_NAME = "ucaDebug.zip";
    private static final String EXCEPTION_LOG_FILE_SUBDIRECTORY = "crashlogs";

    /**
     * Created when the class is first loaded, so the crash hook in the constructor is installed at
     * that moment, before initialize is called.
     */
    private static final FileLogger INSTANCE = new FileLogger();

    private FileWriter writer;
    private File logDir;
    private Context context;
    /**
     * One formatter and one Date are reused for every line; SimpleDateFormat is not thread-safe,
     * so they rely on callers holding the class lock.
     */
    SimpleDateFormat timestampFormat;
    Date date = new Date();
    /**
     * Bit mask of enabled levels; 31 is binary 11111, one bit for each of the five levels.
     */
    private int minLevel  = 31;
    /**
     * Numbers each line written by this process; it restarts only with the process, not on a roll
     * or reset.
     */
    private int sequence = 0;

    private FileLogger() {
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Captured before replacing it, so the earlier handler still runs after logging and the
        // crash proceeds as it otherwise would.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {

                try {
                    // Records the full trace first, then one ERROR line with the message of each
                    // cause in the getCause chain.
                    FileLogger.this.logError("Logger", "DefaultUncaughtExceptionHandler - uncaught exception detected: ", throwable);

                    Throwable cause = throwable.getCause();
                    while (cause != null) {
                        FileLogger.this.error("Logger", "DefaultUncaughtExceptionHandler - cause: " + cause.getMessage());
                        cause = cause.getCause();
                    }

                    // Closing releases the log file before the process dies; any failure in this
                    // block is swallowed so the earlier handler is still reached.
                    synchronized (FileLogger.class) {
                        if (writer != null) {
                            //Close the writer
                            writer.close();
                            writer = null;
                        }
                    }
                } catch (Exception e) {
                    //Ignore
                }

                if (defaultUncaughtExceptionHandler != null) {
                    //Run the default handler                     
                    defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }


    /**
     * Index 0 is the file being written; higher indexes are older rolled copies.
     */
    private File getLogFile(int which)
    {
        return new File(logDir, DEFAULT_LOG_FILE_PREFIX + (which));
    }

    /**
     * echo matters only when the file system is read-only: then the message goes to Android's Log
     * at its level instead of being lost.
     */
    private void writeLog(int level, String tag, String msg, boolean echo)
    {
        boolean doEcho = false;
        // rolling file
        //
        try
        {
            if (writer == null)
            {
                File logFile = getLogFile(0);
                if(logFile.exists() == false)
                {
                    logFile.createNewFile();
                }
                // Append mode, so lines left in UcaLog0 by an earlier process are kept.
                writer = new FileWriter(logFile, true);
            }
            // Clamps out-of-range levels before they index LEVEL_CODES: -1 becomes 0 (D) and 7
            // becomes 4 (E).
            if (level < 0)
            {
                level = LOG_SEVERITY_DEBUG_VERBOSE;
            }
            else if (level >= LEVEL_CODES.length)
            {
                level = LEVEL_CODES.length - 1;
            }
            // minLevel is a mask, one bit a level: 31 writes all, 0 none.
            if ((minLevel & (1 << level)) == 0)
                return;
            if (tag == null)
                tag = "";
            if (msg == null)
                msg = "";

            try
            {
                date.setTime(System.currentTimeMillis());
                // Line layout is sequence, UTC time, then <level/tag> and the message, for example
                // "12 <time> <W/Net> timeout".
                writer.write(String.format(Locale.US, "%d %s <%c/%s> %s", ++sequence, timestampFormat.format(date), LEVEL_CODES[level], tag, msg));
                // if its does not end in CR make it so.
                //
                if (!msg.endsWith("\n"))
                {
                    writer.write("\n");
                }
                writer.flush();
                // check size for roll
                //
                File logFile = getLogFile(0);
                // Measures UcaLog0 on disk after the flush; once over the limit the files shift
                // and the next write creates a fresh UcaLog0.
                if (logFile.length() > DEFAULT_LOG_FILE_MAX_SIZE)
                {
                    rollLogFiles2();
                }
            }
            catch (Exception e)
            {
                // Only an IOException whose message is exactly "Read-only file system" turns on
                // echo; any other failure is reported to Android's Log and the message is not
                // written.
                if (e instanceof IOException && "Read-only file system".equals(e.getMessage()))
                {
                    Log.e("Logger","log() ERROR: Log file(s) still locked due to previous process instance!");
                    // Failed to get writer to log file ...so need to echo it.
                    doEcho = true;
                }
                else
                {
                    Log.e("Logger","log(): Exception occurred: ", e);
                }
            }
        }
        catch (Exception e)
        {
            // This outer catch covers creating or opening UcaLog0, which happens before the inner
            // try.
            if (e instanceof IOException && "Read-only file system".equals(e.getMessage()))
            {
                Log.e("Logger","log() ERROR: Log file(s) still locked due to previous process instance!");
                // Failed to get writer to log file ...so need to echo it.
                doEcho = true;
            }
            else
            {
                Log.e("Logger","log(): Exception occurred: ", e);
            }
        }
        if (doEcho && echo)
        {
            // Both DEBUG_VERBOSE and VERBOSE go to Log.d; after clamping, default is not reached.
            switch(level)
            {
                case LOG_SEVERITY_INFO:
                    Log.i(tag,msg);
                    break;
                case LOG_SEVERITY_WARNING:
                    Log.w(tag,msg);
                    break;
                case LOG_SEVERITY_DEBUG_VERBOSE:
                    Log.d(tag,msg);
                    break;
                case LOG_SEVERITY_VERBOSE:
                    Log.d(tag,msg);
                    break;
                case LOG_SEVERITY_ERROR:
                    Log.e(tag,msg);
                    break;
                default:
                    Log.d(tag,msg);
                    break;
            }
        }
    }

    /**
     * Sends the trace to Android's Log, then writes one ERROR entry holding msg, a newline and the
     * printed stack trace, with echo enabled.
     */
    private void writeException(String tag, String msg, Throwable throwable)
    {
        try
        {
            Log.e(tag, msg, throwable);

            Writer exceptionWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(exceptionWriter);
            throwable.printStackTrace(printWriter);

            writeLog(LOG_SEVERITY_ERROR, tag, msg + "\n" + exceptionWriter, true);
        }
        catch (Exception e)
        {
            // If building or writing the entry fails, only the original throwable is logged, not
            // e.
            Log.e("Logger","logException(): exception occurred: ", throwable);
        }
    }

    /**
     * Shifts from the top down: UcaLog9 is deleted, then 8 becomes 9 and so on to 0 becoming 1, so
     * no rename targets an existing file; UcaLog0 is then absent until the next write.
     */
    private void rollLogFiles2()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Exception e)
            {
                writeException("Logger", "rollLogFiles() - exception when trying to close FileWriter: ", e);
            }
            // Clearing the writer makes writeLog open a new UcaLog0 rather than keep appending to
            // the file just renamed to UcaLog1.
            writer = null;
        }
        for (int i = (DEFAULT_LOG_FILE_COUNT - 1); i >= 0; --i)
        {
            File file = getLogFile(i);
            if (i == (DEFAULT_LOG_FILE_COUNT - 1))
            {
                file.delete();
            }
            else
            {
                file.renameTo(getLogFile(i + 1));
            }
        }
    }

    private void bindContext(Context context)
    {
        this.context = context;
        // Rolling logs and the crashlogs subdirectory both live under the app's private files
        // directory.
        logDir = context.getFilesDir();
    }

    public boolean hasCrashLogsOnDisk()
    {
        // Crash logs sit in files/crashlogs; this class reads and deletes them but never writes
        // any.
        File logsLocation = new File(context.getFilesDir().getAbsolutePath() + File.separator + EXCEPTION_LOG_FILE_SUBDIRECTORY);
        if (logsLocation.exists() == false)
        {
            return false;
        }
        // True when the directory has any entry at all, subdirectories included.
        return logsLocation.list().length > 0;
    }

    public void removeCrashLogFiles()
    {
        File logsLocation = new File(context.getFilesDir().getAbsolutePath() + File.separator + EXCEPTION_LOG_FILE_SUBDIRECTORY);
        if (logsLocation.exists() == false)
        {
            // No logs to remove 
            //
            return;
        }
        // delete all 
        //
        File[] files = logsLocation.listFiles();
        // Deletes entries one level deep; the crashlogs directory itself stays.
        for (int index = 0; index < files.length; index++)
        {
            files[index].delete();
        }
    }

 public static synchronized void initialize(Context context)
    {
        INSTANCE.bindContext(context);
    }

    /**
     * Shared path for debug, info, warn and error, always with echo on.
     */
    public static synchronized void log3(int logLevel, String tag, String msg)
    {
        log2(logLevel, tag, msg, true);
    }

    /**
     * detectRO is passed straight through as the echo flag.
     */
    public static synchronized void log2(int logLevel, String tag, String msg, boolean detectRO)
    {
        INSTANCE.writeLog(logLevel, tag, msg, detectRO);
    }

    public static synchronized void clearCrashLogs()
    {
        INSTANCE.removeCrashLogFiles();
    }

    public static  synchronized Boolean hasCrashLogs()
    {
        return INSTANCE.hasCrashLogsOnDisk();
    }

    public static synchronized void logException2(String tag, String msg, Throwable throwable)
    {
        INSTANCE.writeException(tag, msg, throwable);
    }

    /**
     * Closes the writer and deletes the rolling logs, then the crash logs.
     */
    public static synchronized void resetLogs()
    {
        INSTANCE.deleteLogFiles();
        INSTANCE.removeCrashLogFiles();
    }

    public static synchronized  void debug(String tag, String msg)
    {
        log3(LOG_SEVERITY_DEBUG_VERBOSE, tag, msg);
    }
    public static synchronized void info(String tag, String msg)
    {
        log3(LOG_SEVERITY_INFO, tag, msg);
    }

    public static synchronized void logError(String tag, String msg, Throwable throwable)
    {
        logException2(tag, msg, throwable);
    }
    public static synchronized void error(String tag, String msg)
    {
        log3(LOG_SEVERITY_ERROR, tag, msg);
    }

    public static synchronized void warn(String tag, String msg)
    {
        log3(LOG_SEVERITY_WARNING, tag, msg);
    }


    /**
     * Builds the zip with no message and keeps the logs, returning JSON with either fileName or
     * error.
     */
    public static synchronized String getReportJson()
    {
        return INSTANCE.buildReportJson();
    }



    /**
     * Takes a bit mask, not a threshold: 4 | 8 | 16 = 28 keeps INFO, WARNING and ERROR and drops D
     * and V.
     */
    public static synchronized void setMinLevel(int logLevel)
    {
        INSTANCE.minLevel = logLevel;
    }

    public static synchronized String getDebugZipPath(String errorMsg, boolean resetLogs) throws IOException
    {
        return INSTANCE.createDebugZip(errorMsg, resetLogs);
    }

    private void deleteLogFiles()
    {
        try
        {
            writer.close();
        }
        catch (Exception e)
        {
        }
        writer = null;
        // Index runs from 0 up to DEFAULT_LOG_FILE_COUNT inclusive; delete on a missing file just
        // returns false.
        for (int index = 0; index <= DEFAULT_LOG_FILE_COUNT; index++)
           getLogFile(index).delete();
    }

    private String buildReportJson() {
        try {
            String archivePath = createDebugZip(null, false);
            // A null path means initialize was never called; any exception becomes an error object
            // built from its toString.
            if (archivePath == null) {
                return "{\"error\":\"Plugin not initialised\"}";
            }
            return "{\"fileName\":\"" + archivePath + "\"}";
        } catch (Exception e) {
            String err = e.toString();
            if (err.length() == 0) {
                err = "Unknown error";
            }
            return "{\"error\":\"" + err + "\"}";
        }
    }

    private String createDebugZip(String errorMsg, boolean resetLogs) throws IOException {
        String reportPath = null;
        if (context == null) {
            return null;
        }

        FileOutputStream fileOutputStream = null;
        ZipOutputStream out = null;
        try {
            // Closing first means UcaLog0 is complete and not appended to while it is copied; the
            // next log call reopens it.
            if (writer != null) {
                writer.close();
                writer = null;
            }

            // Reuses a fixed name in the log directory, so each call overwrites the previous zip.
            File debugZip = new File(logDir, DEFAULT_REPORT_FILE_NAME);

            fileOutputStream = new FileOutputStream(debugZip);
            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            // Archive order is report.txt, logs/UcaLog0 to logs/UcaLog9, crashlogs/ entries, then
            // psplogs/ entries.
            addReportToZip(out, "report.txt", errorMsg);

            int count = DEFAULT_LOG_FILE_COUNT;

            // Missing log files are skipped inside addFileToZip, so fewer than ten log entries is
            // normal.
            for (int i = 0; i < count; i++) {
                addFileToZip(out, getLogFile(i), "logs/" + DEFAULT_LOG_FILE_PREFIX + i);
            }

            // Add any exception logs on file
            //
            File exceptionLogsSubDirectory = new File(context.getFilesDir().getAbsolutePath() + File.separator + EXCEPTION_LOG_FILE_SUBDIRECTORY);
            if (exceptionLogsSubDirectory.exists() == true) {
                File[] files = exceptionLogsSubDirectory.listFiles();
                count = files.length;
                for (int index = 0; index < count; index++) {
                    addFileToZip(out, files[index], EXCEPTION_LOG_FILE_SUBDIRECTORY + "/" + files[index].getName());
                }
            }

            // Add any psplogs from the PSP log directory
            File pspLogDir = new File(PspPlugin.getPspLogFileDirPath(context));
            if (pspLogDir.exists() == true) {
                File[] pspLogFiles = pspLogDir.listFiles();
                count = pspLogFiles.length;
                for (int index = 0; index < count; index++) {
                    addFileToZip(out, pspLogFiles[index], "psplogs/" + pspLogFiles[index].getName());
                }
            }

            reportPath = debugZip.getAbsolutePath();
        } finally {
            // Close errors are ignored here, so reportPath stays set once every entry was added.
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                }
            }
        }

        // Logs are deleted only after the zip was built; an exception above propagates first and
        // leaves every file in place.
        if (resetLogs && reportPath != null) {
            deleteLogFiles();
            removeCrashLogFiles();
        }

        return reportPath;
    }

    /**
     * Nothing is added for a file that does not exist; the size set from file.length() must equal
     * the bytes copied, or closeEntry throws ZipException.
     */
    private void addFileToZip(ZipOutputStream out, File file, String path) throws IOException {
        FileInputStream in = null;
        try {
            if (file.exists()) {
                ZipEntry entry = new ZipEntry(path);
                long size = file.length();
                entry.setSize(size);
                long time = file.lastModified();
                entry.setTime(time);
                out.putNextEntry(entry);

                in = new FileInputStream(file);
                // Copies in 8 KiB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private void addReportToZip(ZipOutputStream out, String path, String errorMsg) throws IOException {
        // The report is rendered fully into memory so its exact byte length can be set on the
        // entry before writing.
        ByteArrayOutputStream os = new ByteArrayOutputStream(8 * 1024);
        PrintWriter pw = new PrintWriter(os);
        DeviceInfoWriter.writeReport(context, pw, errorMsg);
        // Closing flushes the PrintWriter's buffer into os; without it toByteArray could miss
        // text.
        pw.close();

        byte[] bytes = os.toByteArray();

        ZipEntry entry = new ZipEntry(path);
        entry.setSize(bytes.length);
        out.putNextEntry(entry);
        out.write(bytes);
        out.closeEntry();
    }
}
