/*
 * Sends debug and error messages both to the Android log and to a text file, and does nothing at
 * all unless AppConstants.debugEnabled is true. logDebug and logError differ only in the Log level
 * and in whether appendToLogFile puts [ERROR] before the entry. Each entry is the current
 * timestamp, a colon and the text, appended to a file whose directory is built from three
 * AppConstants path parts.
 */
package app.analysis;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

//A simple file logger
public class FileLogger {

    public static void logDebug(String tag, String text) {
        if (AppConstants.debugEnabled) {
            Log.d(tag, text);
            appendToLogFile(text, false);
        }
    }

    public static void logError(String tag, String text) {
        if (AppConstants.debugEnabled) {
            Log.e(tag, text);
            appendToLogFile(text, true);
        }
    }

    /**
     * Appends one entry to the shared log file, creating the directory and the file on first use.
     */
    private static void appendToLogFile(String text, boolean error) {
        File logDirectory = new File(AppConstants.logBaseDir + AppConstants.logAppDir + AppConstants.logFolder + "/");

        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        // Only the first call that finds an empty name stores a timestamp in it; later calls find
        // it set and append to that same file.
        if ("".equals(AppConstants.logFileName)) {
            AppConstants.logFileName = AppConstants.currentTimestamp(); //generate the name only one time
        }

        File logFile = new File(logDirectory + "/" + AppConstants.logFileName + ".txt");

        //write to the file
        try {
            if (logFile.exists() || logFile.createNewFile()) {
                FileOutputStream fOut = new FileOutputStream(logFile, true);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                if (error) {
                    myOutWriter.append("[ERROR] " + AppConstants.currentTimestamp() + " : " + text);
                } else {
                    myOutWriter.append(AppConstants.currentTimestamp() + " : " + text);
                }
                myOutWriter.close();
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
