/*
 * Keeps journal files under a "Journals" folder, on external storage when it is mounted and in the
 * app cache otherwise, and maps URLs or names to files there. Most methods that take a path
 * rebuild cacheDir as Journals/<path> on external storage, so cacheDir is shared state:
 * getFile(url) and clear() act on whichever folder the last such call chose. deleteDir recurses
 * through getFilesFromDir, and the save methods write text or PNG data under the same external
 * root. The constructor also derives a key into the public key field.
 */
package ua.selneza.app.FS;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import ua.selneza.app.Utils;

public class FileCache {

    /**
     * Starts at the root chosen by the constructor but is overwritten by every path-taking method
     * below.
     */
    private File cacheDir;
    private File htmlDir;
    public byte[] key;

    public FileCache(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(
                    Environment.getExternalStorageDirectory(),
                    "Journals");
            htmlDir = new File(
                    Environment.getExternalStorageDirectory(),
                    "Journals/html");
        } else {
            // Without mounted external storage, both folders fall back to the app's private cache
            // directory.
            cacheDir = context.getCacheDir();
            htmlDir = new File(cacheDir, "html");
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            // The empty .nomedia file is written only when the folder is first created, and
            // saveFile always resolves it under Journals on external storage.
            saveFile("", ".nomedia");
        }

        if (!htmlDir.exists()) {
            htmlDir.mkdirs();
        }

        try {
            // If key derivation throws, the trace is printed and key stays null, so users of key
            // must allow for that.
            key = Crypt.generateKey("YOUR_16CHAR_KEY!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getFile(String url) {
        // The name is the decimal hash of the URL, so it may be negative and different URLs can
        // share a file; for example "a" hashes to 97 and maps to a file named 97.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }

    public String[] getFilesFromDir(String path) {
        // Replaces cacheDir with Journals/<path>, which changes where later getFile(url) and
        // clear() calls look; a missing folder lists as null and gives an empty array.
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        File[] files = cacheDir.listFiles();
        if (files == null) files = new File[0];
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getName();
        }
        return paths;
    }

    public File[] getFilesFromDir(String path, boolean flag) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        // Unlike the other overload, this returns null for a missing or unreadable folder.
        return cacheDir.listFiles();
    }

    public String getPath(String path) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        return cacheDir.getPath();
    }

    public boolean isExistsDirectory(String path) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        return cacheDir.exists();
    }

    public int getFilesCountFromDir(String path) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        File[] files = cacheDir.listFiles();
        return (files != null) ? files.length : 0;
    }

    public File getFile(String url, String path) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        // The folder is created here, so the returned file can be written at once.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;

    }

    public File getFileByName(String filename, String path) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File f = new File(cacheDir, filename);
        return f;
    }

    public void deleteDir(String path) {
        Log.v("delete", path);
        // Recurses depth first: for path "5" with a subfolder "3", the files of 5/3 go first, then
        // 5/3 itself, then the files of 5 and finally 5, since File.delete removes only empty
        // folders.
        File[] files = getFilesFromDir(path, true);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDir(path + "/" + files[i].getName());
                } else {
                    files[i].delete();
                }
            }
        }
        // The recursive calls left cacheDir on a subfolder, so it is rebuilt before this folder
        // itself is deleted.
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        cacheDir.delete();
    }


    public void clear() {
        // Deletes only the direct entries of the current cacheDir; subfolders that still hold
        // files stay, because delete fails on them.
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            // Both streams are closed in finally even when copying throws.
            Utils.CopyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    public void saveFile(String data, String path) {
        File f = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {

            // Overwrites any old content using the platform default charset; write errors are
            // dropped silently.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(f));
            try {
                outputStreamWriter.write(data);
            } finally {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes the bitmap as a PNG to "Journals/<path>" on external storage, making its folder as
     * needed. Write failures are ignored, like saveFile's.
     */
    public void saveBitmapFile(Bitmap bitmap, String path) {
        File f = new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
        // Creating the parent first lets paths such as 5/3/logo be saved into folders that do not
        // exist yet.
        f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
        }
    }
}
