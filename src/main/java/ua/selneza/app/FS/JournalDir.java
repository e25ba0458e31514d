/*
 * Reads one journal folder on disk: it lists its subfolders by name and reads "<name>.txt" files
 * inside it as lines, returned either as an array or joined into one string.
 */
package ua.selneza.app.FS;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class JournalDir {
    private final String dir;

    public JournalDir(String directory) {
        dir = directory;
    }

    public String[] getDirectoriesList() {
        File f = new File(dir);
        File[] files = f.listFiles();
        ArrayList<String> dirs = new ArrayList<String>();
        // A missing or unreadable directory has no listing and gives an empty list.
        if (files == null) files = new File[0];
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                dirs.add(files[i].getName());
            }
        }
        return dirs.toArray(new String[dirs.size()]);
    }


    public String getTxtContentString(String file) {
        // Lines are joined with \n, so a file with lines a and b gives "a\nb" with no trailing
        // newline.
        return TextUtils.join("\n", getTxtContent(file));
    }

    public String[] getTxtContentArray(String file) {
        return getTxtContent(file);
    }

    private String[] getTxtContent(String file) {
        String[] txt = new String[0];
        try {
            // With dir /s/Journals/5 and file info this reads /s/Journals/5/info.txt; a missing or
            // unreadable file is logged and yields an empty array.
            txt = readFromFile(dir + "/" + file + ".txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return txt;
    }

    private String[] readFromFile(String path) throws IOException {
        File file = new File(path);
        InputStream inputStream = new FileInputStream(file);

        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        ArrayList<String> total = new ArrayList<String>();
        String line;
        try {
            // readLine strips line endings, which is why getTxtContentString puts a newline back
            // between lines.
            while ((line = r.readLine()) != null) {
                total.add(line);
            }
        } finally {
            // Closing the reader also closes the underlying file stream.
            r.close();
        }
        return total.toArray(new String[total.size()]);
    }
}
