/*
 * Stand-in for the game store's API server, for local runs and tests only; it is NOT the real
 * server and only answers the requests the app makes, from files in a data folder:
 *   /app/shenyou/new.htm (POST form body or GET query "page=N", default 1): {"data":{"apps":[...]}}
 *       with apps (N-1)*10 .. N*10-1 of <dataDir>/catalogue.json, relative links (picurl, features,
 *       apkPath, picintro, picthumb) made absolute against url(); an empty "apps" past the end.
 *   any other path: that file under <dataDir> (e.g. /files/game01.apk); "Range: bytes=N-" gets 206.
 * Start it on its own (org.json comes from the Android platform jar, on the compile class path):
 *   mvn -q compile exec:java -Dexec.mainClass=storeserver.StoreServer -Dexec.classpathScope=compile \
 *       [-Dexec.args="8765 stubs/storeserver/data"]
 * or in-process, as the tests and the start command do: new StoreServer(dataDir, 0), url(), stop().
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {

    private static final String PAGE_PATH = "/app/shenyou/new.htm";
    private static final int PAGE_SIZE = 10;
    private static final Pattern PAGE = Pattern.compile("(?:^|&)page=([^&]*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:.*");

    private final File dataDir;
    private final JSONArray catalogue;
    private final HttpServer server;
    private final ExecutorService executor;

    public StoreServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        byte[] json = Files.readAllBytes(new File(this.dataDir, "catalogue.json").toPath());
        try {
            catalogue = new JSONArray(new String(json, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad catalogue.json in " + this.dataDir, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            try {
                if (PAGE_PATH.equals(exchange.getRequestURI().getPath())) {
                    servePage(exchange);
                } else {
                    serveFile(exchange);
                }
            } catch (IOException e) {
                // e.g. a paused download closed the connection
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void servePage(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Matcher m = PAGE.matcher(body + "&" + (query == null ? "" : query)); // the body's page wins
        int n = 1;
        try {
            String page = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "1";
            n = Math.max(1, Integer.parseInt(page.trim()));
        } catch (IllegalArgumentException e) {
            // not a number (or a bad %-escape): page 1
        }
        JSONArray apps = new JSONArray();
        long first = (n - 1L) * PAGE_SIZE;
        for (long i = first; i < first + PAGE_SIZE && i < catalogue.length(); i++) {
            JSONObject app = new JSONObject(catalogue.getJSONObject((int) i).toString());
            for (String key : new String[] {"picurl", "features", "apkPath"}) {
                if (app.has(key)) {
                    app.put(key, absolute(app.getString(key)));
                }
            }
            for (String key : new String[] {"picintro", "picthumb"}) {
                JSONArray links = app.optJSONArray(key);
                for (int j = 0; links != null && j < links.length(); j++) {
                    links.put(j, absolute(links.getString(j)));
                }
            }
            apps.put(app);
        }
        byte[] answer = new JSONObject().put("data", new JSONObject().put("apps", apps)).toString()
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    private String absolute(String link) {
        if (link.isEmpty() || SCHEME.matcher(link).matches()) {
            return link;
        }
        return url() + (link.startsWith("/") ? "" : "/") + link;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = RANGE.matcher(range == null ? "" : range.trim());
            // a Range past the end is ignored: the whole file
            boolean partial = m.matches() && Long.parseLong(m.group(1)) < length;
            long start = partial ? Long.parseLong(m.group(1)) : 0;
            String name = file.getName().toLowerCase();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "application/octet-stream");
            if (partial) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - start);
            } else {
                exchange.sendResponseHeaders(200, length == 0 ? -1 : length); // 0 would mean chunked
            }
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/storeserver/data");
        StoreServer storeServer = new StoreServer(dir, port);
        Runtime.getRuntime().addShutdownHook(new Thread(storeServer::stop));
        System.out.println("Store stand-in serving " + dir + " at " + storeServer.url());
    }
}
