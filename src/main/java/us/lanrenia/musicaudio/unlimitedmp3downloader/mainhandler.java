package us.lanrenia.musicaudio.unlimitedmp3downloader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the app's HTTP calls: the settings of mainsplash, the search of MainActivity and the JSON
 * info service of adapter.
 */
public class mainhandler {

    /**
     * Returns the body of a GET on reqUrl, or null when anything fails (no connection, an error
     * status); it never throws.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // Connecting and each read may wait 15 s. After that the call ends with null instead
            // of hanging the search task.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // For an HTTP error status (400 and above) this throws, so the method returns null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
