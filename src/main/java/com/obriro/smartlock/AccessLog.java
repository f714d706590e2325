/*
 * Appends a timestamped line for each access to one log file on external storage, and can delete
 * that file. Each addLog call opens the file, appends and closes it, so no writer is kept open
 * between calls.
 */
package com.obriro.smartlock;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Record-mode access log: one line "yyyy-MM-dd HH:mm:ss,<app name>" per access, in the file
 * ReadLogActivity reads.
 */
public class AccessLog {

    private File getLogFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/log");
    }

    public void addLog(String appName) {
        File file = getLogFile();
        // Creates the app's folder on first use; without it, opening the FileWriter would throw
        // and the entry would be lost to the caught IOException.
        file.getParentFile().mkdirs();

        // Locale.US keeps the digits and separators fixed whatever the device language, so the
        // reader always gets the same format.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // The true argument opens the file in append mode, so earlier entries stay and each
            // call adds one line at the end.
            writer = new FileWriter(file, true);
            writer.write(date + "," + appName + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deleteLog() {
        getLogFile().delete();
    }
}
