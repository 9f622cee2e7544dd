package us.lanrenia.musicaudio.unlimitedmp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sets what the stand-in config server answers, and waits for the app's background tasks.
 */
final class testhelper {

    /** Serves stubs/settings.json with the given key and value pairs changed. */
    static void settings(String... pairs) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/settings.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            // Only "version" is written bare, as a number; every other value is quoted, so
            // settings("version", "7") gives "version":7.
            String value = pairs[i].equals("version") ? pairs[i + 1] : "\"" + pairs[i + 1] + "\"";
            // Only the first match changes, and only a quoted or all-digit value; a key with
            // another value form stays as it is. An odd count of pairs throws on the last key.
            json = json.replaceFirst("\"" + pairs[i] + "\":(\"[^\"]*\"|\\d+)", "\"" + pairs[i] + "\":" + value);
        }
        post(json);
    }

    /** Serves body as the settings; an empty body makes the config server answer 404. */
    static void post(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://config-server.example/siteytbv7.php").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code makes the request go out and waits for the answer before
        // disconnect.
        conn.getResponseCode();
        conn.disconnect();
    }

    /**
     * Stores the given preference pairs, as mainsplash does, then opens the main screen, searches
     * words with its Search button and waits for the results (or the dialog of no network).
     */
    static MainActivity search(String words, String... preferences) throws InterruptedException {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Mysharedprefences", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < preferences.length; i += 2) {
            editor.putString(preferences[i], preferences[i + 1]);
        }
        editor.apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.edtSearch.setText(words);
        main.btnSearch.performClick();
        // A timeout returns without failing, so callers must check which case came about.
        await(() -> main.songAdapter != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** Runs the main looper until done holds or ten seconds have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with 20 ms sleeps give about ten seconds, plus the time idle takes.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
