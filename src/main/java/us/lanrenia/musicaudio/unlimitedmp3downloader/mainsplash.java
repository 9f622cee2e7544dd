/*
 * Splash screen that fetches a remote JSON configuration, saves its settings to shared
 * preferences, and then does one of three things: moves on to MainActivity, opens this app's store
 * page, or shows a tappable banner image. A background task parses the response into the
 * activity's fields. onPostExecute then runs on the UI thread and reads those same fields to
 * choose the path. A record with empty required fields writes default settings; a failed fetch or
 * parse goes straight to the main screen without writing anything.
 */
package us.lanrenia.musicaudio.unlimitedmp3downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class mainsplash extends Activity {
    ImageView img;
    ImageButton imgButtonClose;
    RelativeLayout rltmayads;
    TextView txtloading;
    ProgressBar prgs;
    SharedPreferences sharedPreferences;
    private boolean isFirstAnimation = false;
    /**
     * Configuration endpoint. Its response must hold an "app" array whose objects contain every
     * key read in doInBackground, or parsing throws.
     */
    private String url = "https://config-server.example/siteytbv7.php";
    /**
     * These values stay in place when the "app" array is empty. The empty storePackageName then
     * sends onPostExecute to the default-settings branch.
     */
    String storePackageName = "";
    String imageURL = "";
    String update = "no";
    String direct = "no";
    String ads = "no";

    /**
     * Server values for these eight keys are saved under the same preference names. These starting
     * values equal the defaults written when the record is incomplete.
     */
    String searchsite = "1";
    String dwnsitemsc = "1";
    String dwnsitevid = "1";
    String firstads = "no";
    String dwn = "yes";
    String dwnvideo = "yes";

    String playersite = "1";
    String playerlocal = "no";
    String updatemyApp = "no";
    /**
     * Compared with the installed versionCode to decide whether to show the version-based banner.
     */
    int serverVersion = 0;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    boolean serverWorks = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        sharedPreferences = getSharedPreferences("Mysharedprefences", MODE_PRIVATE);

        img = findViewById(R.id.imageViewDownload);
        imgButtonClose = findViewById(R.id.imageButtonClose);
        rltmayads = findViewById(R.id.rltmyAd);
        txtloading = findViewById(R.id.textViewLoading);
        prgs = findViewById(R.id.progressBar);

        // The close button is made visible only in the ads case, where it skips straight to the
        // main screen.
        imgButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starApplication();
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until the server has supplied a non-empty package name.
                if (!storePackageName.equals("")) {
                    // When update is "yes", the splash stays open behind the store page. Otherwise
                    // the main screen starts and the splash finishes before the store page opens.
                    if (!update.equals("yes"))
                        starApplication();
                    // The market scheme is tried first. When no app handles it, the web store
                    // address is opened instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storePackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + storePackageName)));
                    }
                }

            }
        });

        // Starts the fetch. Every UI decision waits for onPostExecute.
        new versiongetData().execute();
    }

    /**
     * Returns false only when the name lookup throws, for example with no network. The lookup
     * blocks until it resolves or fails.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName("google.com");
            return !address.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finishing here removes the splash, so pressing back from MainActivity does not return to it.
     */
    void starApplication() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private class versiongetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // A null response or any parse error sets serverWorks to false, which skips
                // straight to the main screen.
                String jsonStr = new mainhandler().makeServiceCall(url);
                if (jsonStr != null) {
                    JSONObject jsn = new JSONObject(jsonStr);
                    JSONArray arrayApp = jsn.getJSONArray("app");
                    // Each element overwrites the same fields, so the last one wins. Example: two
                    // entries with update "no" and then "yes" leave update as "yes".
                    for (int i = 0; i < arrayApp.length(); i++) {
                        JSONObject itm = arrayApp.getJSONObject(i);
                        storePackageName = itm.getString("pacpagename");
                        update = itm.getString("update");
                        direct = itm.getString("direct");
                        ads = itm.getString("ads");
                        searchsite = itm.getString("searchsite");
                        dwnsitemsc = itm.getString("dwnsitemsc");
                        dwnsitevid = itm.getString("dwnsitevid");
                        imageURL = itm.getString("src");
                        firstads = itm.getString("firstads");
                        dwn = itm.getString("dwn");
                        dwnvideo = itm.getString("dwnvideo");
                        playersite = itm.getString("playersite");
                        playerlocal = itm.getString("playerlocal");
                        updatemyApp = itm.getString("updatemyapp");

                        // getInt also accepts a numeric string. A missing or non-numeric version
                        // throws and marks the server as failed.
                        serverVersion =itm.getInt("version");


                    }
                } else {
                    serverWorks = false;
                }
            } catch (Exception e) {
                serverWorks = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (serverWorks) {

                // Only these five fields are checked. An empty value in any of them writes the
                // defaults and skips both the banners and the direct store jump.
                if (storePackageName.equals("") || imageURL.equals("") || searchsite.equals("") || update.equals("") || direct.equals("")) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("searchsite", "1");
                    editor.putString("dwnsitemsc", "1");
                    editor.putString("dwnsitevid", "1");
                    editor.putString("firstads", "no");
                    editor.putString("dwn", "yes");
                    editor.putString("dwnvideo", "yes");

                    editor.putString("playersite", "1");
                    editor.putString("playerlocal", "no");

                    editor.apply();
                    starApplication();
                } else {
                    // Settings are saved before any navigation so MainActivity, started right
                    // after, can read them. apply updates the in-memory preferences at once and
                    // writes to disk later.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("searchsite", searchsite);
                    editor.putString("dwnsitemsc", dwnsitemsc);
                    editor.putString("dwnsitevid", dwnsitevid);
                    editor.putString("firstads", firstads);
                    editor.putString("dwn", dwn);
                    editor.putString("dwnvideo", dwnvideo);
                    editor.putString("playersite", playersite);
                    editor.putString("playerlocal", playerlocal);
                    editor.apply();
                    // direct "yes" starts the main screen and then opens the store page on top,
                    // without showing any banner.
                    if (direct.equals("yes")) {
                        starApplication();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storePackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + storePackageName)));
                        }
                    } else {
                        // 1000 remains the installed version only if this package cannot be looked
                        // up. The version banner then shows only when serverVersion exceeds 1000.
                        int installedVersion = 1000;
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            installedVersion = pInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // Example: with updatemyapp "yes", installed 5 and server 7, the banner
                        // shows without a close button. With installed 7, control falls through to
                        // the update and ads checks.
                        if(updatemyApp.equals("yes") && installedVersion<serverVersion)
                        {
                            imgButtonClose.setVisibility(View.INVISIBLE);
                            img.setVisibility(View.VISIBLE);
                            txtloading.setVisibility(View.INVISIBLE);
                            prgs.setVisibility(View.INVISIBLE);

                            Glide.with(getApplicationContext()).load(imageURL).into(img);
                        }
                        else if (update.equals("yes")) {
                            imgButtonClose.setVisibility(View.INVISIBLE);
                            img.setVisibility(View.VISIBLE);
                            txtloading.setVisibility(View.INVISIBLE);
                            prgs.setVisibility(View.INVISIBLE);

                            Glide.with(getApplicationContext()).load(imageURL).into(img);
                        } else if (ads.equals("yes")) {
                            imgButtonClose.setVisibility(View.VISIBLE);
                            img.setVisibility(View.VISIBLE);
                            txtloading.setVisibility(View.INVISIBLE);
                            prgs.setVisibility(View.INVISIBLE);

                            Glide.with(getApplicationContext()).load(imageURL).into(img);

                        } else {
                            // No banner applies, so the splash goes straight on.
                            starApplication();
                        }
                    }
                }

            } else {
                starApplication();
            }

        }
    }
}
