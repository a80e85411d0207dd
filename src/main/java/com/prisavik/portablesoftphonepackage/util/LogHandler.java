package com.prisavik.portablesoftphonepackage.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * The Logger provides a global reference handle to all logging facilities.
 */
public final class LogHandler
{
    /**
     * The main and backup log files both sit in the directory from getLogFilePath(), so they share
     * a folder.
     */
    private static final String LOG_TAG                   = "LogHandler";
    private static final String LOG_FILE_NAME             = "psplog.txt";
    private static final String LOG_FILE_BACKUP_NAME      = "psplog.bak";

    private static boolean sCacheLocked = false;

    //Member variables
    private             LogLevel           mLogLevel           = LogLevel.DEBUG;
    /**
     * These defaults apply only to the Java-side routing below. The native logger is configured
     * only when setLogLevel or setLogActivationLevel is called.
     */
    private             LogActivationLevel mLogActivationLevel = LogActivationLevel.TERMINAL;
    private static      LogHandler         mInstance           = null;

    /**
     * When this is null or empty, getLogFilePath() falls back to the data directory.
     */
    private static      String             sLogFilePath        = null;


    public static class Message {
        public long when;
        public String msg;
        public String tag;
        public LogLevel level;

        public Message() {}
    }

    /**
     * Declaration order fixes the ordinals quoted in setLogOnStart (DEBUG is 3). The filters below
     * compare constants by name, not by ordinal.
     */
    public enum LogLevel
    {
        ERROR("E"),      // Only log errors
        WARNING("W"),    // Only log errors and warnings
        INFO("I"),       // Only log errors, warnings and informational messages
        DEBUG("D");      // Log everything

        private final String indicator;

        LogLevel(String indicator) {
            this.indicator = indicator;
        }

        public String getIndicator() {
            return indicator;
        }
    }

    /**
     * With FILE, messages go to the native logger as "tag | msg". With TERMINAL, they go to
     * android.util.Log. OFF drops everything.
     */
    public enum LogActivationLevel
    {
        OFF,  // Don't log at all, regardless of what log level has been set
        TERMINAL, // Log always to the terminal (e.g. logcat)
        FILE
    }


    /**
     * Perform the initialization of the logger object. This must be called before
     * the Logger starts logging anything
     *
     * @return true if the native logger was initialized successfully
     */
    public static boolean initialize() {
        return initialize(null);
    }


    /**
     * Perform the initialization of the logger object. This must be called before
     * the Logger starts logging anything
     *
     * @param path folder where to create the result file
     * @return true if the native logger was initialized successfully
     */
    public static boolean initialize(String path)
    {
        // The path is stored even when it is null or empty, so a later call replaces any earlier
        // folder.
        sLogFilePath = path;

        if (Util.notNullOrEmpty(path)) {
            final File logDir = new File(sLogFilePath);
            if (!logDir.exists()) {
                Log.d(LOG_TAG, "initialize(): directory " + sLogFilePath + " does not exist yet, creating it now...");
                // A failed mkdirs is only logged. The native initialize still runs, and its result
                // decides the return value.
                if (!logDir.mkdirs()) {
                    Log.e(LOG_TAG, "initialize(): could not create directory " + sLogFilePath);
                }
            }
        }

        final String BACKUP_LOG_FILE = getLogFilePath() + File.separator + LOG_FILE_BACKUP_NAME;
        // The native call returns a negative value on failure. Zero or above counts as success.
        return getInstance().initialize(getLogFilePathAndName(), BACKUP_LOG_FILE) >= 0;
    }


    /**
     * @return true if the native logger was finished successfully
     */
    public static boolean finish()
    {
        return getInstance().finishNative() >= 0;
    }


    /**
     * Caching of log msgs is not supported, so this does nothing.
     */
    public static void lockCache() {
    }

    /**
     * @return always null, caching of log msgs is not supported.
     */
    public static Iterator<Message> getAllCachedMessages() {
        return null;
    }

    /**
     * Set the log-level of the logging facility.
     *
     * @param aFilterLevel The log filter level to set
     */
    public static synchronized void setLogLevel(LogLevel aFilterLevel)
    {
        // The Java field drives the filtering in debug/info/warning/error. The native call keeps
        // the FILE-mode logger in step with it.
        getInstance().mLogLevel = aFilterLevel;
        getInstance().configureLogLevel(aFilterLevel);
    }


    /**
     * Set the activation level for the logging
     * @param aActivationLevel The log activation level to set
     */
    public static synchronized void setLogActivationLevel(LogActivationLevel aActivationLevel)
    {
        // Routing between logcat and the native file logger is decided from this field on every
        // call.
        getInstance().mLogActivationLevel = aActivationLevel;
        getInstance().configureLogActivationLevel( aActivationLevel );
    }

    /**
     * Logs a debug level msg.
     *
     * @param tag The tag string for the msg
     * @param msg The message to log
     */
    public static synchronized void d(String tag, String msg)
    {
        getInstance().debug(tag, msg);
    }


    /**
     * Logs a verbose level msg.
     *
     * @param tag The tag string for the msg
     * @param msg The message to log
     */
    public static synchronized void v(String tag, String msg)
    {
        //Log verbose as debug. Log manager doesn't support verbose.
        d(tag, msg);
    }


    /**
     * Logs a info level msg.
     *
     * @param tag The tag string for the msg
     * @param aMsg The message to log
     */
    public static synchronized void i(String tag, String aMsg)
    {
        getInstance().info(tag, aMsg);
    }


    /**
     * Logs a warning level msg.
     *
     * @param tag The tag string for the msg
     * @param aMsg The message to log
     */
    public static synchronized void w(String tag, String aMsg)
    {
        getInstance().warning(tag, aMsg);
    }


    /**
     * Logs an error level msg.
     *
     * @param tag The tag string for the msg
     * @param aMsg The message to log
     */
    public static synchronized void e(String tag, String aMsg)
    {
        getInstance().error(tag, aMsg);
    }


    /**
     * Logs an error level msg.
     *
     * @param tag The tag string for the msg
     * @param aMsg The message to log
     * @param aThrowable The throwable whose stack trace is logged, if
     * the msg results from handling an exception.
     */
    public static synchronized void e(String tag, String aMsg, Throwable aThrowable)
    {
        getInstance().error(tag, aMsg, aThrowable);
    }


    /**
     * This method is not synchronized and goes straight to the native logger.
     */
    public static void setTraceDetails(boolean printMillisec,
                                       boolean printTimestamp,
                                       boolean printThreadName)
    {
        getInstance().setTraceDetailsNative(printMillisec, printTimestamp, printThreadName);
    }

    public static void setTraceOutputHandler(ITraceOutputHandler the_OutputHandler) {
        getInstance().registerExtTraceOutputHandler(the_OutputHandler);
    }

    /**
     * @return an instance of this class. It is only allowed to have one
     * instance in the whole application.
     */
    public static synchronized LogHandler getInstance()
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (mInstance == null)
        {
            mInstance = new LogHandler();
        }
        return mInstance;
    }

    /**
     * @return the current log activation level
     */
    public static LogActivationLevel getLogActivationLevel()
    {
        return getInstance().mLogActivationLevel;
    }
    /**
     * Log zips are not supported.
     *
     * @return always null
     */
    private static File getLogZip(Context aContext) {
        return null;
    }


    /**
     * @return the log file path, or the data directory if none has been set
     */
    public static String getLogFilePath() {
        if (Util.notNullOrEmpty(sLogFilePath)) {
            return sLogFilePath;
        }
        return Environment.getDataDirectory().getAbsolutePath();
    }


    /**
     * @return the log file and path
     */
    public static String getLogFilePathAndName() {
        // For example, a path of "/sdcard/logs" yields "/sdcard/logs/psplog.txt".
        return getLogFilePath() + File.separator + LOG_FILE_NAME;
    }


    /**
     * @return the current log level
     */
    public static LogLevel getLogLevel() {
        return getInstance().mLogLevel;
    }


    /**
     * aContext is not used. This always resets to DEBUG and TERMINAL.
     */
    public static synchronized void setLogOnStart(Context aContext) {
        // 3 and 1 are the ordinals of LogLevel.DEBUG and LogActivationLevel.TERMINAL
        Log.i(LOG_TAG, "loglevel: " + 3 + "; logActivationLevel: " + 1);
        setLogLevel(LogLevel.DEBUG);
        setLogActivationLevel(LogActivationLevel.TERMINAL);
    }

    /**
     * The constructor is private, so every access goes through getInstance().
     */
    private LogHandler() {
        //nothing to do
    }

    /**
     * Caching of log msgs is not supported, so this does nothing.
     *
     * @param aLogLevel
     * @param aTag
     * @param aMsg
     */
    private static synchronized void addMsgToCache (
            LogLevel aLogLevel,
            String aTag,
            String aMsg)
    {
    }

    /**
     * @param aContext
     * @return the client info
     */
    private static String getClientInfo(Context aContext) {
        String retVal = "TestClient";

        return retVal;
    }

    /**
     * Native methods throw UnsatisfiedLinkError if the native library has not been loaded.
     */
    private native void setTraceDetailsNative(boolean p, boolean t, boolean putThreadName);

    /**
     * Registers the ITraceOutputHandler interface instance which will be used to
     * consume the trace output of the native logger.
     *
     * @param msgHandler The implementation of the ITraceOutputHandler interface
     */
    private native void registerExtTraceOutputHandler(ITraceOutputHandler msgHandler);

    /**
     * Initializes the logging module
     * @param logFile a full path and filename to use for logging.
     * @param logFileBackup a full path and filename of the backup log file.
     */
    private native int initialize(String logFile, String logFileBackup);

    /**
     * Finish the logging module.
     */
    private native int finishNative();

    /**
     * Configures the current log level
     */
    private native void configureLogLevel(LogLevel logLevel);

    /**
     * Configures the activation level for the log
     */
    private native void configureLogActivationLevel(LogActivationLevel logActivationLevel);

    /**
     * Logs a debug level msg.
     * @param message The message to log
     */
    private native void debug(String message);
    
    /**
     * Logs an info level msg.
     * @param message The message to log
     */
    private native void info(String message);

    /**
     * Logs a warning level msg.
     * @param aMsg The message to log
     */
    private native void warning(String aMsg);

    /**
     * Logs an error level msg.
     * @param aMsg The message to log
     */
    private native void error(String aMsg);

    /**
     * Logs an error level msg together with the stack trace of aThrowable.
     * @param aMsg The message to log
     */
    private void error(String tag, String aMsg, Throwable aThrowable) {
        // OFF is checked first, so nothing is formatted, not even the stack trace.
        if (mLogActivationLevel == LogActivationLevel.OFF) {
            return;
        }
        // This is true for every LogLevel, so errors pass whenever activation is not OFF.
        if(mLogLevel == LogLevel.DEBUG || mLogLevel == LogLevel.INFO
                || mLogLevel == LogLevel.WARNING || mLogLevel == LogLevel.ERROR) {
            if (mLogActivationLevel == LogActivationLevel.FILE) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter); 
                // A null aThrowable throws NullPointerException here, in FILE mode only.
                aThrowable.printStackTrace(printWriter); 
                // The one-argument native error is chosen by overload. For example, tag "Net" and
                // msg "timeout" give "Net | timeout | " followed by the trace.
                this.error(tag + " | " + aMsg + " | " + stringWriter.toString());
            } else if (mLogActivationLevel == LogActivationLevel.TERMINAL) {
                Log.e(tag, aMsg, aThrowable);
            }
        }
    }
    
    private void error(String tag, String aMsg) {
        if (mLogActivationLevel == LogActivationLevel.OFF) {
            return;
        }
        if(mLogLevel == LogLevel.DEBUG || mLogLevel == LogLevel.INFO
                || mLogLevel == LogLevel.WARNING || mLogLevel == LogLevel.ERROR) {
            if (mLogActivationLevel == LogActivationLevel.FILE) {
                // This resolves to the one-argument native error, not back to this method.
                this.error(tag + " | " + aMsg);
            } else if (mLogActivationLevel == LogActivationLevel.TERMINAL) {
                Log.e(tag, aMsg);
            }
        }
    }
    
    private void warning(String tag, String aMsg) {
        if (mLogActivationLevel == LogActivationLevel.OFF) {
            return;
        }
        // Warnings pass at WARNING, INFO and DEBUG, and are dropped at ERROR.
        if(mLogLevel == LogLevel.DEBUG || mLogLevel == LogLevel.INFO 
                || mLogLevel == LogLevel.WARNING) {
            if (mLogActivationLevel == LogActivationLevel.FILE) {
                this.warning(tag + " | " + aMsg);
            } else if (mLogActivationLevel == LogActivationLevel.TERMINAL) {
                Log.w(tag, aMsg);
            }
        }
    }
    
    private void info(String tag, String aMsg) {
        if (mLogActivationLevel == LogActivationLevel.OFF) {
            return;
        }
        // Info passes only at INFO or DEBUG.
        if(mLogLevel == LogLevel.DEBUG || mLogLevel == LogLevel.INFO) {
            if (mLogActivationLevel == LogActivationLevel.FILE) {
                this.info(tag + " | " + aMsg);
            } else if (mLogActivationLevel == LogActivationLevel.TERMINAL) {
                Log.i(tag, aMsg);
            }
        }
    }
    
    private void debug(String tag, String aMsg) {
        if (mLogActivationLevel == LogActivationLevel.OFF) {
            return;
        }
        // Debug passes only at DEBUG.
        if(mLogLevel == LogLevel.DEBUG) {
            if (mLogActivationLevel == LogActivationLevel.FILE) {
                this.debug(tag + " | " + aMsg);
            } else if (mLogActivationLevel == LogActivationLevel.TERMINAL) {
                Log.d(tag, aMsg);
            }
        }
    }
}
