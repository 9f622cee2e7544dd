// Stand-in for the outside servers that the app calls, which can't be reached here: its config
// server (settings, search, image) and the four converter sites. It is none of their code: it
// answers from stubs/settings.json and stubs/songs.tsv in the forms that the app reads.
// Listens on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS with the keystore given as the first
// argument); stubs/hosts points the sites' names at it. Run by stubs/run from the project folder.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    static final String IMAGE = "http://config-server.example/image.png";
    /** Settings posted by a test (empty: answer 404, as a server down); while null, stubs/settings.json is served. */
    static volatile String settings;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", Stubs::answer);
        https.createContext("/", Stubs::answer);
        http.start();
        https.start();
    }

    static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String type = "text/html";
        String text = null;
        byte[] body = null;
        String[] song;
        switch (host + path.replaceFirst("^(/[^/]*/).*", "$1")) {
            case "config-server.example/siteytbv7.php":
                if (exchange.getRequestMethod().equals("POST")) {
                    settings = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                }
                text = settings == null ? Files.readString(Path.of("stubs/settings.json")) : settings.isEmpty() ? null : settings;
                type = "application/json";
                break;
            case "config-server.example/search.php":
                text = search(URLDecoder.decode(query == null ? "" : query.replaceFirst("^q=", ""), StandardCharsets.UTF_8));
                type = "application/json";
                break;
            case "config-server.example/image.png":
                body = Files.readAllBytes(Path.of("stubs/image.png"));
                type = "image/png";
                break;
            case "www.320youtube.com/watch":
                song = song(query, "1");
                if (song != null) {
                    text = "<html><head><title>" + song[1] + " | 320YouTube</title></head><body>"
                            + "<a class=\"btn btn-success\" href=\"https://www.320youtube.com/file/" + song[0] + ".mp3\">Download MP3</a></body></html>";
                }
                break;
            case "ytgrabber.glitch.me/info":
                song = song(query, "4");
                if (song != null) {
                    text = "{\"formats\":[{\"itag\":\"18\",\"url\":\"https://ytgrabber.glitch.me/file/" + song[0] + ".mp4\"},"
                            + "{\"itag\":\"140\",\"url\":\"https://ytgrabber.glitch.me/file/" + song[0] + ".m4a\"}]}";
                    type = "application/json";
                }
                break;
            case "youtube2convert.com/Converted/":
                song = song(path, "5");
                if (song != null) {
                    text = "<html><head><title>" + song[1] + "</title></head><body>"
                            + "<a id=\"toConvert\" href=\"/file/" + song[0] + ".mp3\">Download</a></body></html>";
                }
                break;
            default:
                song = host.equals("youtube-mp3.site") ? song(path, "3") : null;
                if (song != null) {
                    text = "<html><head><title>" + song[1] + " - Youtube Mp3</title></head><body><div id=\"txt\">"
                            + "<a id=\"buttons\" onclick=\"o('http://youtube-mp3.site/file/" + song[0] + ".mp3')\">Download</a></div></body></html>";
                }
        }
        if (text != null) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The row of songs.tsv whose id ends the request text, when the site numbered site carries it. */
    static String[] song(String request, String site) throws IOException {
        for (String[] row : songs()) {
            if (request != null && (request.endsWith("=" + row[0]) || request.endsWith("/" + row[0]))) {
                return Arrays.asList(row[4].split(",")).contains(site) ? row : null;
            }
        }
        return null;
    }

    /** The songs whose titles hold every word, without regard to case. */
    static String search(String words) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String[] row : songs()) {
            boolean match = true;
            for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
                match &= row[1].toLowerCase(Locale.ROOT).contains(word);
            }
            if (match) {
                items.append(items.length() == 0 ? "" : ",")
                        .append("{\"title\":\"").append(row[1]).append("\",\"tbdy\":\"").append(row[2])
                        .append("\",\"id\":\"").append(row[0]).append("\",\"img\":\"").append(IMAGE)
                        .append("\",\"drc\":\"").append(row[3]).append("\"}");
            }
        }
        return "{\"items\":[" + items + "]}";
    }

    static String[][] songs() throws IOException {
        return Files.readAllLines(Path.of("stubs/songs.tsv")).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.split("\t")).toArray(String[][]::new);
    }
}
