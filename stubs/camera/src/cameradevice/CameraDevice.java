/*
 * The camera stand-in (see README, "Stand-ins"). The camera itself is a device and is not rebuilt:
 * this small program answers as the camera does, on this machine.
 *  - its HTTP API on port 80 (SetMode, Setup, Storage, Misc), as the app calls it;
 *  - its live MJPEG stream on port 8221 (multipart/x-mixed-replace, one JPEG a part);
 *  - its Bluetooth side on port 8223, reached by the FastBle stand-in (BluetoothSide).
 * It serves a folder of real JPEG photos and MJPEG AVI videos and keeps its menu, dictionary,
 * current values and device state in camera.json in that folder, which Setup?<key>=<value>
 * changes. Everything it answers is computed from the folder, the settings and the request.
 * Run alone: java cameradevice.CameraDevice <folder> (needs gson on the class path).
 */
package cameradevice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraDevice {
    public static final int HTTP_PORT = 80;
    public static final int STREAM_PORT = 8221;
    public static final int BLE_PORT = 8223;
    private static final List<String> MODES = Arrays.asList("Camera", "Setup", "PhotoCapture", "VideoCapture", "Storage");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File folder;
    private final File settingsFile;
    private final MediaFolder media;
    private final JsonObject settings;
    private final String host;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpServer stream;
    private BluetoothSide bluetooth;
    private volatile String mode = "Setup";
    private volatile long recordingSince = -1;
    private volatile boolean accessPointOn;
    private volatile boolean otherPhoneJoined;
    private volatile boolean poweredOn;
    private final List<String> requests = new ArrayList<>();

    private CameraDevice(File folder, String host) throws IOException {
        this.folder = folder;
        this.host = host;
        folder.mkdirs();
        settingsFile = new File(folder, "camera.json");
        if (!settingsFile.exists()) {
            try (InputStream in = CameraDevice.class.getResourceAsStream("camera.json")) {
                Files.copy(in, settingsFile.toPath());
            }
        }
        settings = JsonParser.parseString(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        media = new MediaFolder(new File(folder, "DCIM"));
    }

    /** Powers the camera on: its servers listen on the given address. */
    public static CameraDevice start(File folder, String host) throws IOException {
        CameraDevice device = new CameraDevice(folder, host);
        device.powerOn();
        return device;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "camera"), args.length > 1 ? args[1] : "127.0.0.1");
        Thread.currentThread().join();
    }

    private synchronized void powerOn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 16);
        http.createContext("/", this::api);
        http.setExecutor(workers);
        http.start();
        stream = HttpServer.create(new InetSocketAddress(host, STREAM_PORT), 4);
        stream.createContext("/", this::liveStream);
        stream.setExecutor(workers);
        stream.start();
        bluetooth = new BluetoothSide(this, host, BLE_PORT);
        poweredOn = true;
    }

    /** Powers the camera off: every server stops, the Wi-Fi access point too. */
    public synchronized void stop() {
        poweredOn = false;
        accessPointOn = false;
        if (http != null) http.stop(0);
        if (stream != null) stream.stop(0);
        if (bluetooth != null) bluetooth.close();
        http = null;
        stream = null;
        bluetooth = null;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    public MediaFolder media() {
        return media;
    }

    public String mode() {
        return mode;
    }

    /** The requests the camera received, path and query, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- settings ----

    JsonObject device() {
        return settings.getAsJsonObject("device");
    }

    JsonObject values() {
        return settings.getAsJsonObject("values");
    }

    public synchronized String value(String key) {
        JsonElement v = values().get(key);
        return v == null ? null : v.getAsString();
    }

    public synchronized void setValue(String key, String value) {
        values().addProperty(key, value);
        save();
    }

    public synchronized JsonElement deviceSetting(String key) {
        return device().get(key);
    }

    public synchronized void setDeviceSetting(String key, JsonElement value) {
        device().add(key, value);
        save();
    }

    private void save() {
        try {
            Files.write(settingsFile.toPath(), GSON.toJson(settings).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Wi-Fi access point ----

    /** Bluetooth woke the Wi-Fi: the access point named by ESSID is on. */
    void accessPointOn() {
        accessPointOn = true;
    }

    /** The camera's own Wi-Fi switch: the access point comes on without Bluetooth. */
    public void switchWifiOn() {
        accessPointOn();
    }

    public boolean isAccessPointOn() {
        return accessPointOn;
    }

    /** Another phone is on the camera's access point. */
    public void setOtherPhoneJoined(boolean joined) {
        otherPhoneJoined = joined;
    }

    boolean otherPhoneJoined() {
        return otherPhoneJoined;
    }

    /** A key needs a new one when it is short or lacks upper case, lower case, a digit or a symbol. */
    static boolean weakKey(String key) {
        return key == null || key.length() < 8 || !key.matches(".*[A-Z].*") || !key.matches(".*[a-z].*")
                || !key.matches(".*[0-9].*") || !key.matches(".*[^A-Za-z0-9].*");
    }

    // ---- HTTP API ----

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(path + (query == null ? "" : "?" + query));
        }
        Map<String, String> params = params(query);
        try {
            switch (path) {
                case "/SetMode":
                    setMode(exchange, params);
                    break;
                case "/Setup":
                    setup(exchange, params);
                    break;
                case "/Storage":
                    storage(exchange, params);
                    break;
                case "/Misc":
                    misc(exchange, params);
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keys and values as they came on the wire; a key without "=" has an empty value. */
    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            params.put(decode(key), eq < 0 ? "" : part.substring(eq + 1));
        }
        return params;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", code);
        return o;
    }

    private void setMode(HttpExchange exchange, Map<String, String> params) throws IOException {
        String requested = params.isEmpty() ? "" : params.keySet().iterator().next();
        if (!MODES.contains(requested)) {
            json(exchange, result(-1));
            return;
        }
        if (recordingSince >= 0 && !requested.equals("VideoCapture")) stopRecording();
        mode = requested;
        json(exchange, result(0));
    }

    private void setup(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params.containsKey("GetMenuJson")) {
            json(exchange, settings.get("menu"));
        } else if (params.containsKey("GetDicJson")) {
            json(exchange, settings.get("dictionary"));
        } else if (params.containsKey("GetAllSettingsList")) {
            synchronized (this) {
                json(exchange, values().deepCopy());
            }
        } else if (params.containsKey("GetBatteryStatus")) {
            JsonObject o = new JsonObject();
            o.addProperty("Level", device().get("BatteryLevel").getAsInt());
            json(exchange, o);
        } else if (params.containsKey("Shutter")) {
            json(exchange, result(shutter(params.get("Shutter"))));
        } else if (recordingSince >= 0) {
            // settings wait while a video is being recorded
            json(exchange, result(-1));
        } else {
            int code = 0;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (change(e.getKey(), e.getValue()) != 0) code = -1;
            }
            json(exchange, result(params.isEmpty() ? -1 : code));
        }
    }

    private int shutter(String value) throws IOException {
        if (mode.equals("PhotoCapture") && value.equals("1")) {
            media.addPhoto();
            return 0;
        }
        if (mode.equals("VideoCapture") && value.equals("1") && recordingSince < 0) {
            recordingSince = System.currentTimeMillis();
            return 0;
        }
        if (mode.equals("VideoCapture") && value.equals("0") && recordingSince >= 0) {
            stopRecording();
            return 0;
        }
        return -1;
    }

    /** The motion sensor saw something: the camera records on its own until it is asked to stop. */
    public void motionDetected() {
        if (recordingSince < 0) recordingSince = System.currentTimeMillis();
    }

    private void stopRecording() throws IOException {
        long length = System.currentTimeMillis() - recordingSince;
        recordingSince = -1;
        media.addVideo(length);
    }

    /** The menu entry, or its item, whose get cmd is the key. */
    private JsonObject menuEntry(String key) {
        JsonArray menu = settings.getAsJsonObject("menu").getAsJsonObject("Menu Description").getAsJsonArray("Menu");
        return find(menu, key);
    }

    private static JsonObject find(JsonArray entries, String key) {
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("get cmd") && o.get("get cmd").getAsString().equals(key)) return o;
            if (o.has("item")) {
                JsonObject inner = find(o.getAsJsonArray("item"), key);
                if (inner != null) return inner;
            }
            for (String description : new String[]{"data description 2", "data description 3"}) {
                if (o.has(description) && o.getAsJsonObject(description).get("get cmd").getAsString().equals(key)) {
                    return o.getAsJsonObject(description);
                }
            }
        }
        return null;
    }

    /**
     * Applies one setting. A choice must name an item of its menu entry and a text must fit its
     * lengths; anything else is refused (-1).
     */
    private synchronized int change(String key, String wireValue) throws IOException {
        String value = decode(wireValue);
        switch (key) {
            case "Format":
                for (File f : media.files()) Files.delete(f.toPath());
                return 0;
            case "Reset":
                try (InputStream in = CameraDevice.class.getResourceAsStream("camera.json")) {
                    JsonObject factory = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : factory.getAsJsonObject("values").entrySet()) {
                        if (!e.getKey().equals("ESSID") && !e.getKey().equals("WifiKey") && !e.getKey().equals("MAC")) values().add(e.getKey(), e.getValue());
                    }
                }
                save();
                return 0;
            default:
                break;
        }
        if (!values().has(key)) return -1;
        JsonObject entry = menuEntry(key);
        if (entry != null && entry.has("item") && entry.getAsJsonArray("item").size() > 0 && !isText(key)) {
            int index;
            try {
                index = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (index < 0 || index >= entry.getAsJsonArray("item").size()) return -1;
        }
        if (entry != null && entry.has("min length") && value.length() < entry.get("min length").getAsInt()) return -1;
        if (entry != null && entry.has("max length") && value.length() > entry.get("max length").getAsInt()) return -1;
        values().addProperty(key, wireValue);
        save();
        return 0;
    }

    private static boolean isText(String key) {
        return key.equals("ESSID") || key.equals("WifiKey") || key.equals("SerialNoSet") || key.equals("Password")
                || key.endsWith("HHMM") || key.endsWith("HHMMSS") || key.equals("TimeDateYYMMDDhhmm");
    }

    private void storage(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params.containsKey("GetDirFileInfo")) {
            json(exchange, media.dirInfo());
        } else if (params.containsKey("GetFileList")) {
            json(exchange, media.fileList());
        } else if (params.containsKey("GetSD_Info")) {
            long total = device().get("SDTotalBytes").getAsLong();
            JsonObject o = new JsonObject();
            o.addProperty("TotalSize", total / 512);
            o.addProperty("FreeSize", Math.max(0, total - media.usedBytes()) / 512);
            json(exchange, o);
        } else if (params.containsKey("GetFilePage")) {
            int type = "Video".equals(params.get("type")) ? MediaFolder.VIDEO : MediaFolder.PHOTO;
            json(exchange, media.page(Integer.parseInt(params.get("GetFilePage")), type));
        } else if (params.containsKey("GetFileThumb")) {
            File file = media.find(decode(params.get("GetFileThumb")));
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/jpeg", MediaFolder.thumbnail(file));
            }
        } else if (params.containsKey("Download")) {
            File file = media.find(decode(params.get("Download")));
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (params.containsKey("Delete")) {
            File file = media.find(decode(params.get("Delete")));
            json(exchange, result(file != null && file.delete() ? 0 : -1));
        } else {
            json(exchange, result(-1));
        }
    }

    private void misc(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params.containsKey("AliveAck")) {
            json(exchange, result(0));
        } else if (params.containsKey("PowerOff")) {
            json(exchange, result(0));
            workers.execute(this::stop);
        } else if (params.containsKey("IsWifiPasswordValid")) {
            JsonObject o = result(0);
            o.addProperty("NeedReSet", weakKey(decode(value("WifiKey"))) ? 1 : 0);
            json(exchange, o);
        } else {
            json(exchange, result(-1));
        }
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- live stream ----

    /** The frames the lens sees: those of the newest video, else the newest photo, else a test card. */
    private List<byte[]> liveFrames() throws IOException {
        List<File> videos = media.files(MediaFolder.VIDEO);
        if (!videos.isEmpty()) {
            List<byte[]> frames = Avi.frames(videos.get(videos.size() - 1));
            if (!frames.isEmpty()) return frames;
        }
        List<File> photos = media.files(MediaFolder.PHOTO);
        if (!photos.isEmpty()) return Arrays.asList(Files.readAllBytes(photos.get(photos.size() - 1).toPath()));
        List<byte[]> card = new ArrayList<>();
        for (int i = 0; i < 8; i++) card.add(Avi.picture(320, 180, java.awt.Color.DARK_GRAY, i));
        return card;
    }

    private void liveStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        List<byte[]> frames = liveFrames();
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; poweredOn; i++) {
                byte[] frame = frames.get(i % frames.size());
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the viewer went away
        }
    }

    /** Stops streaming to the viewers now watching, as when the camera leaves the live view. */
    public synchronized void breakStream() throws IOException {
        if (stream == null) return;
        stream.stop(0);
        stream = HttpServer.create(new InetSocketAddress(host, STREAM_PORT), 4);
        stream.createContext("/", this::liveStream);
        stream.setExecutor(workers);
        stream.start();
    }

    public File folder() {
        return folder;
    }
}
