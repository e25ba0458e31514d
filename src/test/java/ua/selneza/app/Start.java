package ua.selneza.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README.md), not a test: runs the stand-in server and the app in
 * Robolectric, launches MainActivity as the launcher does, prints the texts of its first page and
 * writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {
    @Test
    public void start() throws Exception {
        startApp();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Server: " + standin.KioskServer.SITE + " on 127.0.0.1:" + System.getProperty("http.proxyPort"));
        System.out.println("On the screen:");
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
