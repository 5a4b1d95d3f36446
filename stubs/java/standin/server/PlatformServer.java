package standin.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.dorlatro.sdk.events.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixvatro.sqmk.android.lib.api.DetailInfo;
import net.ixvatro.sqmk.android.lib.api.ItemInfo;
import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;
import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;
import net.ixvatro.sqmk.android.lib.utils.DigestUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's server that the library net.ixvatro.sqmk.android.lib talks to, and
 * for the analytics server of it.dorlatro.sdk (neither is available; neither is rebuilt). One small
 * HTTP server on the host and port of assets/settings.properties. It answers from the state it
 * keeps, which a test or the start command puts into it, and from what the client sends:
 * <ul>
 * <li>app status: the status, the message, the resource key and one (name, URL) pair per file;</li>
 * <li>files: each file's bytes, served plainly at the URL its pair names;</li>
 * <li>item list: the items;</li>
 * <li>item codes (signed POST): the request signature is checked and the reply signed, as
 *     ApiRequest and ResponseTask do, from the uuid of the settings; a code gets its list, an
 *     unknown code an empty one;</li>
 * <li>events: the analytics events posted to EventDispatcher.PATH are recorded.</li>
 * </ul>
 * Path segments, query, form and JSON keys and header names are the client's hidden constants
 * (EncodedStrings, UrlBuilder) used as they stand: the string-transform stand-in passes them
 * through unchanged, so client and server share them as opaque names. Nothing is decoded.
 * The game's own requests on the same address go to {@link #game} (GameServer).
 */
public final class PlatformServer {

    /** The path of the game's requests; group 1 is the endpoint. */
    private static final Pattern GAME_PATH = Pattern.compile("^/*sp/[^/]+/([^/?]+)/sqmk/");

    /** Where files are served; the status reply hands out their full URLs. */
    static final String FILES = "/files/";

    /** Status of every API reply: 0 ok, 6 maintenance (message shown), 9 API error, 10 session error. */
    public volatile int status = 0;
    /** Message sent with the status (the text shown for 6); null sends none. */
    public volatile String message;
    /** The resource key field of the status reply, 32 hex digits. */
    public volatile String resourceKey = "00000000000000000000000000000000";
    /** The uuid of the settings without hyphens: requests are signed with its first half, replies with its second. */
    public volatile String uuid;

    /** Files by name. */
    public final Map<String, byte[]> files = new ConcurrentSkipListMap<String, byte[]>();
    public final List<ItemInfo> items = new CopyOnWriteArrayList<ItemInfo>();
    /** Item code → what it gives. */
    public final Map<String, List<DetailInfo>> codes = new ConcurrentHashMap<String, List<DetailInfo>>();
    /** Analytics events as received. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    /** The query of the last app-status request, each value decoded once. */
    public volatile Map<String, String> statusQuery;

    /** The game's server, answered on the same listener. */
    public final GameServer game = new GameServer();

    private final HttpServer server;
    /** scheme://host:port, for the file URLs. */
    private final String base;

    /** Reads the settings from the app's assets, as DeviceInfo does, and starts listening. */
    public static PlatformServer start(Context context) throws IOException {
        Properties settings = new Properties();
        InputStream in = context.getAssets().open("settings.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return new PlatformServer(settings);
    }

    private PlatformServer(Properties settings) throws IOException {
        String host = settings.getProperty("host");
        String port = settings.getProperty("port");
        // AppConfig keeps the uuid without hyphens too.
        uuid = settings.getProperty("uuid").replace("-", "");
        base = settings.getProperty("scheme") + "://" + host + ":" + port;
        server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(port)), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves every file of dir under its own name. */
    public void load(File dir) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                files.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The game's own requests (base + "/sp/K/endpoint/sqmk/K/N", the base's own '/' kept).
        Matcher request = GAME_PATH.matcher(exchange.getRequestURI().toString());
        if (request.find()) {
            game.handle(exchange, request.group(1));
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange.getRequestBody());
            if (path.startsWith(FILES)) {
                byte[] file = files.get(path.substring(FILES.length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            if (path.equals(EventDispatcher.PATH)) {
                JSONArray received = new JSONArray(new String(body, "UTF-8"));
                for (int i = 0; i < received.length(); i++) {
                    events.add(received.getJSONObject(i));
                }
                send(exchange, 200, new byte[0]);
                return;
            }
            // The path is the endpoint's segment, then the app name and channel, joined by the
            // client's path separator.
            String segment = path.substring(1).split(Pattern.quote(UrlBuilder.pathSeparator))[0];
            JSONObject reply;
            if (segment.equals(UrlBuilder.encodedValue06)) {
                statusQuery = parse(exchange.getRequestURI().getRawQuery());
                reply = appStatus();
            } else if (segment.equals(UrlBuilder.encodedValue09)) {
                reply = itemList();
            } else if (segment.equals(UrlBuilder.encodedValue07) && exchange.getRequestMethod().equals("POST")) {
                itemCodes(exchange, path, new String(body, "ISO-8859-1"));
                return;
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, reply.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** The status and message every API reply starts with. */
    private JSONObject head() throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put(EncodedStrings.encodedText26, status);
        if (message != null) {
            reply.put(EncodedStrings.encodedText50, message);
        }
        return reply;
    }

    private JSONObject appStatus() throws JSONException {
        JSONObject reply = head();
        reply.put(EncodedStrings.encodedText71, resourceKey);
        JSONArray pairs = new JSONArray();
        for (String name : files.keySet()) {
            JSONObject pair = new JSONObject();
            pair.put(EncodedStrings.encodedText72, name);
            pair.put(EncodedStrings.encodedText73, base + FILES + name);
            pairs.put(pair);
        }
        reply.put(EncodedStrings.encodedText69, pairs);
        return reply;
    }

    private JSONObject itemList() throws JSONException {
        JSONObject reply = head();
        JSONArray list = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (ItemInfo item : items) {
            JSONObject entry = new JSONObject();
            entry.put(EncodedStrings.encodedText77, item.title);
            entry.put(EncodedStrings.encodedText78, item.subtitle);
            entry.put(EncodedStrings.encodedText54, item.priority);
            entry.put(EncodedStrings.encodedText87, item.count);
            entry.put(EncodedStrings.encodedText88, item.status);
            entry.put(EncodedStrings.encodedText89, date(format, item.startDate));
            entry.put(EncodedStrings.encodedText90, date(format, item.endDate));
            entry.put(EncodedStrings.encodedText91, item.label);
            entry.put(EncodedStrings.encodedText92, item.detail);
            entry.put(EncodedStrings.encodedText93, item.imageUrl);
            list.put(entry);
        }
        reply.put(EncodedStrings.encodedText75, list);
        return reply;
    }

    /**
     * The request must carry SHA-256 hex of "path|query|body|first half of the uuid" (query "null"
     * when there is none), or the reply is status 9. The reply carries SHA-256 hex of
     * "requestId|reply|second half of the uuid".
     */
    private void itemCodes(HttpExchange exchange, String path, String body) throws Exception {
        String key = uuid;
        String signed = DigestUtils.sha256Hex(String.format("%s|%s|%s|%s", path,
                exchange.getRequestURI().getQuery(), body, key.substring(0, key.length() / 2)));
        List<String> signature = exchange.getRequestHeaders().get(UrlBuilder.encodedValue19);
        Map<String, String> form = parse(body);

        JSONObject reply = head();
        JSONArray list = new JSONArray();
        if (signature == null || !signature.get(0).equals(signed)) {
            reply.put(EncodedStrings.encodedText26, 9);
        } else if (codes.containsKey(form.get(EncodedStrings.encodedText20))) {
            for (DetailInfo detail : codes.get(form.get(EncodedStrings.encodedText20))) {
                JSONObject entry = new JSONObject();
                entry.put(EncodedStrings.encodedText77, detail.title);
                entry.put(EncodedStrings.encodedText79, detail.subtitle);
                entry.put(EncodedStrings.encodedText54, detail.priority);
                entry.put(EncodedStrings.encodedText81, detail.category);
                entry.put(EncodedStrings.encodedText82, detail.body);
                entry.put(EncodedStrings.encodedText83, detail.note);
                entry.put(EncodedStrings.encodedText84, detail.linkUrl);
                entry.put(EncodedStrings.encodedText85, detail.imageUrl);
                entry.put(EncodedStrings.encodedText86, detail.detail);
                list.put(entry);
            }
        }
        reply.put(EncodedStrings.encodedText75, list);

        String text = reply.toString();
        exchange.getResponseHeaders().add(UrlBuilder.encodedValue20, DigestUtils.sha256Hex(String.format("%s|%s|%s",
                form.get(EncodedStrings.encodedText21), text, key.substring(key.length() / 2))));
        send(exchange, 200, text.getBytes("UTF-8"));
    }

    private static Object date(SimpleDateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }

    /** name=value pairs joined by '&', each part decoded once. */
    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                String name = at < 0 ? pair : pair.substring(0, at);
                String value = at < 0 ? "" : pair.substring(at + 1);
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The length is always sent (-1 is HttpServer's way of saying "no body").
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
