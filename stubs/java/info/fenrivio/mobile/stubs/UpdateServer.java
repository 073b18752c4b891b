// Stand-in update server for tests and local runs: serves /language.tab, /infobase.tab and /infobase.zip
// (HEAD and GET, Range resume) on 127.0.0.1, building the zips from the sample sources of a folder (stubs/data).
package info.fenrivio.mobile.stubs;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** A built zip, kept while the data folder's contents stay the same. */
    private static class Built {
        String fingerprint;
        File zip;
        int titleCount;
        long lastModified;
    }

    private final File dataDir;
    private final Map<String, Built> built = new HashMap<>();
    private HttpServer server;
    private ExecutorService pool;
    private File cacheDir;
    private int buildCount;
    private long lastStamp;

    /** @param dataDir folder of sample sources: language.tab, *.bible.txt, *.messages.txt */
    public UpdateServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1 on a free port, builds the zips of the sample sources and returns the port. */
    public synchronized int start() throws IOException {
        cacheDir = Files.createTempDirectory("update-stand-in").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        try {
            infobaseTab();  // builds every zip now, so the first requests answer within the app's short timeouts
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        FileUtils.deleteQuietly(cacheDir);
        server = null;
        built.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "method not allowed\n");
            } else if (path.equals("/language.tab")) {
                send(ex, 200, languageTab());
            } else if (path.equals("/infobase.tab")) {
                send(ex, 200, infobaseTab());
            } else if (path.equals("/infobase.zip")) {
                sendZip(ex, query(ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, "not found\n");
            }
        } catch (Exception e) {
            send(ex, 500, "stand-in error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private String languageTab() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(new File(dataDir, "language.tab").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** type, code, name, languageCode, languageName, titleCount, zipFileName, zipFileSize, revision, minAppVersion */
    private String infobaseTab() throws IOException {
        InfobaseIndexer indexer = new InfobaseIndexer(dataDir);
        List<InfobaseIndexer.Source> sources = indexer.sources();
        StringBuilder sb = new StringBuilder();
        for (InfobaseIndexer.Source s : sources) {
            Built b = build(indexer, s, sources);
            sb.append(String.join("\t", s.type, s.code(), s.get("name", s.code()), s.get("language", "en"),
                s.get("languageName", "English"), String.valueOf(b.titleCount), zipName(s),
                String.valueOf(b.zip.length()), String.valueOf(s.revision()), s.get("minAppVersion", "8"))).append('\n');
        }
        return sb.toString();
    }

    private static String zipName(InfobaseIndexer.Source s) {
        return s.code() + ".zip";
    }

    private void sendZip(HttpExchange ex, Map<String, String> query) throws IOException {
        InfobaseIndexer indexer = new InfobaseIndexer(dataDir);
        List<InfobaseIndexer.Source> sources = indexer.sources();
        InfobaseIndexer.Source source = null;
        for (InfobaseIndexer.Source s : sources) {
            if (s.type.equals(query.get("type")) && s.code().equals(query.get("code"))) source = s;
        }
        if (source == null) {
            send(ex, 404, "no such infobase\n");
            return;
        }
        Built b = build(indexer, source, sources);
        File zip = b.zip;
        long size = zip.length(), start = 0, end = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "range not satisfiable\n");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Disposition", "Attachment; Filename=" + zipName(source));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(b.lastModified)));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (RandomAccessFile in = new RandomAccessFile(zip, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /** Builds (or reuses) the zip of one source; any change in the data folder rebuilds it. */
    private synchronized Built build(InfobaseIndexer indexer, InfobaseIndexer.Source source,
                                     List<InfobaseIndexer.Source> all) throws IOException {
        String key = source.type + "_" + source.code(), fingerprint = fingerprint();
        Built b = built.get(key);
        if (b != null && b.fingerprint.equals(fingerprint)) return b;
        if (b != null) FileUtils.deleteQuietly(b.zip);
        File folder = new File(cacheDir, key + "_" + (++buildCount));
        folder.mkdirs();
        b = new Built();
        b.fingerprint = fingerprint;
        b.titleCount = indexer.buildIndex(source, all, folder);
        // Each build gets a later Last-Modified (whole seconds), so a resumed download never mixes two builds.
        b.lastModified = lastStamp = Math.max(System.currentTimeMillis() / 1000 * 1000, lastStamp + 1000);
        b.zip = new File(cacheDir, folder.getName() + ".zip");
        InfobaseIndexer.zipFlat(folder, b.zip, b.lastModified);
        FileUtils.deleteQuietly(folder);
        built.put(key, b);
        return b;
    }

    /** A digest of the data folder's file names and contents. */
    private String fingerprint() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            File[] files = dataDir.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile()) continue;
                digest.update(file.getName().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file.toPath()));
            }
            return new java.math.BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
