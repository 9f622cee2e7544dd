/*
 * Checks whether the device has an active, connected network, and shows a dialog that sends the
 * user to system settings. Both checks read the active network from the connectivity service. The
 * Context overload also replaces the stored context. The dialog always uses the context stored
 * last, so a check made with a new context changes where the dialog is built and which context
 * starts the settings screen.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class controlNetwork {
    private Context activity;

    public controlNetwork(Activity activity) {
        this.activity = activity;
    }

    /**
     * Throws when the object was constructed with null and no later overload call supplied a
     * context. No active network counts as not connected.
     */
    public boolean isNetworkConnected() throws NullPointerException {
        if (activity == null) {
            throw new NullPointerException("Activity is null.");
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A non-null argument is stored and used. A null argument falls back to the stored context, so
     * it throws if that is also null.
     */
    public boolean isNetworkConnected(Context activity) throws NullPointerException {
        if (activity != null) {
            this.activity = activity;
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return isNetworkConnected();
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do not dismiss it; the user
     * must pick Settings or Cancel, and either button closes it.
     */
    public void createNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(
                        "You need a network connection to use this application. Please turn on mobile network" +
                                " or Wi-Fi in Settings.")
                .setTitle("Unable to connect")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        (d, i) -> {
                            Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
                            activity.startActivity(myIntent);
                        }
                )
                .setNegativeButton("Cancel",
                        (d, i) -> {

                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }
}
