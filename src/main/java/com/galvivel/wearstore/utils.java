/*
 * Static helpers with no shared state: pixel-to-dip conversion, recursive cache deletion, array
 * membership, default language, network checks and zip extraction. unpackZip reports any
 * IOException as false.
 */
package com.galvivel.wearstore;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class utils {

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int convertPixtoDip(int px, Context context) {
        // The cast truncates toward zero: 100 px at density 2.0 gives 99.5 / 2 = 49.75, which
        // becomes 49.
        return (int) ((px - 0.5F) / getDensity(context));
    }

    public static void clearCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    /**
     * The array must not hold null elements; a null value matches nothing and returns false.
     */
    public static boolean contains(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory, and stops at the
     * first failure, leaving the rest in place; a null or missing path returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static boolean isInternetAvailable() {
        try {
            // getByName does a blocking DNS lookup and throws on failure, which returns false; on
            // Android it must run off the main thread.
            InetAddress ipAddr = InetAddress.getByName("google.it");
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Names are joined by plain concatenation, so path must end with a separator, for example
     * "/data/x/" plus "a.zip".
     */
    public static boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        try
        {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator stops a sibling such as "/data/x2" from passing a startsWith
            // check against "/data/x".
            String targetDir = new File(path).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                // skip entries that would be written outside the target directory
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }
                // Directory entries are created with mkdirs; a file whose parent was not created
                // by an earlier entry makes FileOutputStream throw, so the method returns false.
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }
                // try-with-resources closes each output file even when a read in the middle fails.
                try (FileOutputStream fout = new FileOutputStream(path + filename)) {
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // zis is still null if opening the zip file failed, so there is nothing to close.
            if (zis != null) {
                try { zis.close(); } catch (IOException ignored) { }
            }
            return false;
        }
        return true;
    }
}
