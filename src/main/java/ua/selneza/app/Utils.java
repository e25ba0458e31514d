package ua.selneza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared helpers. The running MainActivity is kept here so that fragments and helpers reach it
 * without a context of their own.
 */
public class Utils {
    private static MainActivity activity;

    public static void setActivity(MainActivity act) {
        activity = act;
    }

    public static MainActivity getActivity() {
        return activity;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void showOnlineToast() {
        showOnlineToast(false);
    }

    /**
     * The "no internet" message; a long one for an action the user asked for.
     */
    public static void showOnlineToast(boolean longToast) {
        Toast.makeText(activity.getBaseContext(), "Нет подключения к интернету",
                longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
