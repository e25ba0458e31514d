package ua.selneza.app.FS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.selneza.app.Utils;

/**
 * Shows remote images (journal logos). Each image is downloaded once into FileCache.getFile(url)
 * and read from that file afterwards.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final FileCache fileCache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    /**
     * Loads off the main thread and sets the bitmap on the main thread. A failed load leaves the
     * view as it is.
     */
    public void DisplayImage(final String url, final ImageView imageView) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap getBitmap(String url) {
        File file = fileCache.getFile(url);
        if (!file.exists()) {
            // Written beside the file and renamed when complete, so that a display of the same
            // image meanwhile never reads half of it.
            File part = new File(file.getPath() + "." + Thread.currentThread().getId());
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream is = connection.getInputStream();
                OutputStream os = new FileOutputStream(part);
                Utils.CopyStream(is, os);
                os.close();
                is.close();
                connection.disconnect();
                part.renameTo(file);
            } catch (Exception e) {
                part.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
