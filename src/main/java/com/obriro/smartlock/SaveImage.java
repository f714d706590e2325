package com.obriro.smartlock;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the image picked from the gallery to <external storage>/com.obriro.smartlock/selected_img,
 * the file the lock screens use as the user's background.
 */
public class SaveImage {

    // The image is read through the ContentResolver from uri; path (its MediaStore file path) is
    // not needed for that.
    public SaveImage(Uri uri, String path) {
        // Always the same file, so each picked image replaces the previous one.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/" + Constants.USER_IMG_NAME);
        file.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = ApplicationClass.getContext().getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the copy.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
