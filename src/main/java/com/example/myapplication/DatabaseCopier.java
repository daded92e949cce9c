package com.example.myapplication;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled PassId database from the app's assets into the app's database folder on the
 * first run; an existing copy is left as it is.
 */
public class DatabaseCopier {

    public static void copyDatabase(Context context) {
        File target = context.getDatabasePath(LocalDatabaseHelper.DATABASE_NAME);
        if (target.exists()) {
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(LocalDatabaseHelper.DATABASE_NAME);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        }
    }
}
