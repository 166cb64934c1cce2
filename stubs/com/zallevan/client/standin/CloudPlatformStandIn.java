/*
 * STAND-IN for the cloud platform's HTTP API (the maker's server that allocates and commands the
 * remote devices), which is not rebuilt. A plain HTTP server on a loopback port (the JDK's
 * com.sun.net.httpserver) that answers each path the request layer (com.zallevan.client.request
 * .IRequestV2, paths in res/values/request_strings.xml) posts to, in the shape the SDK reads:
 * {"code":1,"message":"成功","data":...} for success, another code with a message for a refusal.
 * The answers are computed from the request and a little state: devices per user, stream sessions
 * and their rooms, shares, the queue, screenshots, room rights, and the traces received.
 * Licence verification always refuses ({"result":false}); as the platform of an unpaid account it
 * gives every session (start, join, shared device) its own trial limit, whatever the request asks.
 * Devices are given this server's own host as their address. The backup and screenshot addresses
 * it hands out are served too: a zip of what it holds for the device, a small JPEG in a colour of
 * the device and number; any other such address gets 404.
 *
 * Tests: new CloudPlatformStandIn().start() and point the SDK at url() through the "cloud_api_base"
 * preference. Runs: java -cp <test classes>:<android-all jar> com.zallevan.client.standin
 * .CloudPlatformStandIn [port] (see README).
 */
package com.zallevan.client.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class CloudPlatformStandIn {
    /** A refusal: answered with its code and message instead of code 1. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Route {
        Object answer(JSONObject request) throws Exception;
    }

    static final class Device {
        String userPhoneId, owner, boxid, hangUpTime = "";
        int aport;
        boolean frozen;
        long expireTime;
        int shots;
        boolean shotReady;
    }

    static final class Share {
        String token, userPhoneId, owner, guest;
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    /** roomSession -> userPhoneId, and the visitors' rights per room. */
    private final Map<String, String> rooms = new HashMap<>();
    private final Map<String, Map<String, JSONArray>> rights = new HashMap<>();
    private final List<String> queue = new ArrayList<>();
    private final Map<String, String> pending = new HashMap<>();
    private final Map<String, JSONObject> alerts = new HashMap<>();
    private final Map<String, JSONObject> installLists = new HashMap<>();
    private final List<JSONObject> traces = new ArrayList<>();
    private final Map<String, String> codecs = new HashMap<>();
    private final Map<String, Integer> backups = new HashMap<>();
    /** The backup and screenshot paths handed out, which are served. */
    private final Set<String> files = new HashSet<>();
    /** Streams the platform serves at once (no limit unless set); the queue waits for a free one. */
    private int capacity = Integer.MAX_VALUE;
    /** The port devices allocated from now on are given (a device stand-in's), 0 for a port of their own. */
    private int devicePort;
    /** The trial limit in seconds that every session is given (a negative value: none). */
    private int maxTrialTime = 600;
    private int streams;
    private int counter;
    private HttpServer server;
    private String host;

    public CloudPlatformStandIn() {
        stream("/acs/stream/start", false);
        stream("/rtsa/stream/start", true);
        routes.put("/acs/stream/async_result", this::asyncResult);
        routes.put("/rtsa/stream/async_result", this::asyncResult);
        routes.put("/acs/stream/join", r -> join(r, false));
        routes.put("/rtsa/stream/join", r -> join(r, true));
        routes.put("/acs/stream/share", this::openShare);
        routes.put("/queue/join", this::queueJoin);
        routes.put("/queue/get", r -> queueState(r.optString("queueToken")));
        routes.put("/queue/check_token", r -> new JSONObject().put("valid", queue.contains(r.optString("queueToken"))));
        routes.put("/queue/refuse", r -> leaveQueue(r));
        routes.put("/queue/quit", r -> leaveQueue(r));
        for (String path : new String[]{"/room/ctrl/grant", "/room/ctrl/acquire", "/room/ctrl/audit", "/room/ctrl/countermand", "/room/kick"}) {
            routes.put(path, r -> room(r).put("token", r.optString("token", r.optString("auditToken", r.optString("applyToken")))));
        }
        routes.put("/room/right/grant", this::rightGrant);
        routes.put("/room/right/refresh", r -> rightsOf(r));
        routes.put("/token/renewal", r -> new JSONObject().put("accessToken", token("renewed")));
        routes.put("/token/auth", r -> new JSONObject().put("accessToken", "session-" + Integer.toHexString(need(r, "accessToken").hashCode())));
        routes.put("/license/verify", r -> new JSONObject().put("result", false));
        routes.put("/device/reboot", r -> new JSONObject().put("userPhoneId", device(r).userPhoneId));
        routes.put("/device/list", this::deviceList);
        routes.put("/device/distribute", r -> describe(allocate(need(r, "userId"))));
        routes.put("/device/freeze", r -> {
            Device d = device(r);
            d.frozen = true;
            return describe(d);
        });
        routes.put("/device/recycle", r -> describe(devices.remove(device(r).userPhoneId)));
        routes.put("/device/renewal", r -> {
            Device d = device(r);
            d.expireTime += r.optInt("days", 1) * 86400000L;
            return describe(d);
        });
        routes.put("/device/ip", r -> describe(device(r)));
        routes.put("/acs/device/afk_time", this::afk);
        routes.put("/rtsa/device/afk_time", this::afk);
        routes.put("/acs/screenshot/notify", this::notifyShot);
        routes.put("/rtsa/screenshot/notify", this::notifyShot);
        routes.put("/screenshot/notify_device", this::notifyShot);
        routes.put("/screenshot/get", this::getShot);
        routes.put("/share/create", this::createShare);
        routes.put("/share/finish", r -> {
            Share s = shares.remove(need(r, "shareToken"));
            if (s == null) {
                throw new Refusal(40404, "no such share");
            }
            return new JSONObject().put("shareToken", s.token);
        });
        routes.put("/share/available_devices", r -> list(r, d -> d.owner.equals(r.optString("userId")) && !isShared(d.userPhoneId)));
        routes.put("/share/sharing_list", r -> shareList(s -> s.owner.equals(r.optString("userId"))));
        routes.put("/share/be_shared", r -> shareList(s -> s.guest.equals(r.optString("userId"))));
        routes.put("/share/device_sharing_list", r -> shareList(s -> s.userPhoneId.equals(r.optString("userPhoneId"))));
        routes.put("/share/reconnect", r -> new JSONObject().put("reconnect", shares.containsKey(r.optString("sharedToken"))));
        routes.put("/config/query", r -> new JSONObject().put("streams", capacity).put("queueLength", queue.size()).put("queuePollSeconds", 10));
        routes.put("/config/service_alert", r -> alerts.get(r.optString("pkgName")));
        routes.put("/config/install_black_list", r -> installLists.get(need(r, "appGroupCode")));
        routes.put("/config/i18n", r -> new JSONObject().put("language", need(r, "language")));
        for (String flavour : new String[]{"/acs", "/rtsa"}) {
            routes.put(flavour + "/codec/record", r -> {
                codecs.put(r.optString("pkgName"), need(r, "codec"));
                return null;
            });
            routes.put(flavour + "/codec/last", r -> new JSONObject().put("codec", codecs.getOrDefault(r.optString("pkgName"), "")));
            routes.put(flavour + "/profile/get", r -> new JSONObject().put("codec", need(r, "codec")).put("model", r.optString("model")));
            routes.put(flavour + "/device/dec_optimization", r -> new JSONObject().put("support", !need(r, "model").isEmpty()));
            routes.put(flavour + "/device/install_apk", r -> new JSONObject().put("userPhoneId", device(r).userPhoneId).put("filePath", need(r, "filePath")));
            routes.put(flavour + "/stream/open", r -> room(r).put("bitrate", r.optString("bitrate")));
            routes.put(flavour + "/backup/batch_storage", r -> {
                backups.put(device(r).userPhoneId, 0);
                return null;
            });
            // A backup is done from its second query on.
            routes.put(flavour + "/backup/state", r -> {
                Integer polls = backups.get(device(r).userPhoneId);
                if (polls == null) {
                    throw new Refusal(40404, "no backup");
                }
                backups.put(r.getString("userPhoneId"), polls + 1);
                return new JSONObject().put("state", polls > 0 ? 1 : 0);
            });
            routes.put(flavour + "/backup/download", r -> new JSONObject().put("url", url() + handOut("/backups/" + device(r).userPhoneId + ".zip")));
            routes.put(flavour + "/obs/tmp_url", r -> new JSONObject().put("url", url() + "/obs/" + need(r, "path")));
        }
        for (String path : new String[]{"/trace/session", "/trace/behavior", "/trace/profile", "/trace/status"}) {
            routes.put(path, r -> {
                synchronized (traces) {
                    traces.add(r.put("path", path));
                }
                return null;
            });
        }
    }

    // ------------------------------------------------------------------ state set by a test or run

    public void setCapacity(int streams) {
        capacity = streams;
    }

    public void setDevicePort(int aport) {
        devicePort = aport;
    }

    public void setMaxTrialTime(int seconds) {
        maxTrialTime = seconds;
    }

    public void announce(String pkgName, int warnType, String title, String content) throws Exception {
        alerts.put(pkgName, new JSONObject().put("id", ++counter).put("warnType", warnType).put("title", title).put("content", content));
    }

    public void setInstallLists(String appGroupCode, JSONArray black, JSONArray white) throws Exception {
        installLists.put(appGroupCode, new JSONObject().put("installBlacklist", black).put("installWhitelist", white));
    }

    public List<JSONObject> traces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }

    // ------------------------------------------------------------------ routes

    private void stream(String path, boolean rtsa) {
        routes.put(path, r -> {
            String token = r.optString("queueToken");
            if (!token.isEmpty()) {
                if (!queue.contains(token) || !queueState(token).optBoolean("turn")) {
                    throw new Refusal(40301, "not your turn");
                }
                queue.remove(token);
            } else if (streams >= capacity) {
                throw new Refusal(40302, "no free device");
            }
            Device d = devices.containsKey(r.optString("userPhoneId")) ? devices.get(r.optString("userPhoneId")) : allocate(need(r, "userId"));
            streams++;
            JSONObject session = session(d, r, rtsa);
            if (r.optBoolean("async")) {
                String id = token("instance");
                pending.put(id, session.toString());
                return new JSONObject().put("instanceId", id);
            }
            return session;
        });
    }

    private Object asyncResult(JSONObject r) throws Exception {
        String session = pending.remove(need(r, "instanceId"));
        if (session == null) {
            throw new Refusal(40404, "no such instance");
        }
        return new JSONObject(session);
    }

    /** The device, a new room and the trial limit; idleTime goes back exactly as given. */
    private JSONObject session(Device d, JSONObject r, boolean rtsa) throws Exception {
        String room = token("room");
        rooms.put(room, d.userPhoneId);
        JSONObject s = describe(d).put("roomSession", room).put("optimalType", "1").put("maxTrialTime", maxTrialTime);
        if (r.has("idleTime")) {
            s.put("idleTime", r.get("idleTime"));
        }
        if (rtsa) {
            s.put("rtsaSignature", new JSONObject().put("rtsaAppid", "app-" + d.boxid).put("rtsaRoomId", room)
                    .put("rtsaUserId", r.optString("userId")).put("rtsaCTime", System.currentTimeMillis() / 1000).put("rtsaToken", token("rtsa")));
        }
        return s;
    }

    private Object join(JSONObject r, boolean rtsa) throws Exception {
        String phone = rooms.get(need(r, "roomSession"));
        if (phone == null || !devices.containsKey(phone)) {
            throw new Refusal(40404, "no such room");
        }
        JSONObject s = describe(devices.get(phone)).put("roomSession", r.getString("roomSession")).put("maxTrialTime", maxTrialTime);
        if (rtsa) {
            s.put("rtsaSignature", new JSONObject().put("rtsaAppid", "app-" + devices.get(phone).boxid).put("rtsaRoomId", r.getString("roomSession"))
                    .put("rtsaUserId", r.optString("userId")).put("rtsaCTime", System.currentTimeMillis() / 1000).put("rtsaToken", token("rtsa")));
        }
        return s;
    }

    private Object openShare(JSONObject r) throws Exception {
        Share s = shares.get(need(r, "sharedToken"));
        if (s == null || !devices.containsKey(s.userPhoneId)) {
            throw new Refusal(40404, "share ended");
        }
        return session(devices.get(s.userPhoneId), r, false);
    }

    private Object queueJoin(JSONObject r) throws Exception {
        need(r, "pkgName");
        String token = token("queue");
        queue.add(token);
        return queueState(token);
    }

    /** Index is 1-based; the head has its turn while a stream is free. */
    private JSONObject queueState(String token) throws Exception {
        int index = queue.indexOf(token);
        if (index < 0) {
            throw new Refusal(40405, "not in the queue");
        }
        boolean turn = index == 0 && streams < capacity;
        return new JSONObject().put("queueToken", token).put("index", index + 1).put("turn", turn).put("optimalType", "1");
    }

    private Object leaveQueue(JSONObject r) throws Exception {
        if (!queue.remove(need(r, "queueToken"))) {
            throw new Refusal(40405, "not in the queue");
        }
        return new JSONObject().put("queueLength", queue.size());
    }

    private JSONObject room(JSONObject r) throws Exception {
        if (!rooms.containsKey(need(r, "roomSession"))) {
            throw new Refusal(40404, "no such room");
        }
        return new JSONObject().put("roomSession", r.getString("roomSession"));
    }

    private Object rightGrant(JSONObject r) throws Exception {
        room(r);
        Map<String, JSONArray> room = rights.computeIfAbsent(r.getString("roomSession"), k -> new HashMap<>());
        room.computeIfAbsent(need(r, "visitorUid"), k -> new JSONArray()).put(need(r, "rights"));
        return rightsOf(r);
    }

    private Object rightsOf(JSONObject r) throws Exception {
        room(r);
        JSONArray granted = rights.getOrDefault(r.getString("roomSession"), new HashMap<>()).get(need(r, "visitorUid"));
        return new JSONObject().put("visitorUid", r.getString("visitorUid")).put("rights", granted == null ? new JSONArray() : granted);
    }

    private Object deviceList(JSONObject r) throws Exception {
        String user = need(r, "userId");
        return list(r, d -> d.owner.equals(user));
    }

    private Object afk(JSONObject r) throws Exception {
        Device d = device(r);
        d.hangUpTime = need(r, "hangUpTime");
        return new JSONObject().put("userPhoneId", d.userPhoneId).put("hangUpTime", d.hangUpTime);
    }

    /** A screenshot is taken on notice and is ready from the second poll on. */
    private Object notifyShot(JSONObject r) throws Exception {
        Device d = devices.get(r.optString("userPhoneId", r.optString("deviceId")));
        if (d == null) {
            throw new Refusal(40404, "no such device");
        }
        d.shots++;
        d.shotReady = false;
        return new JSONObject().put("userPhoneId", d.userPhoneId).put("shot", d.shots);
    }

    private Object getShot(JSONObject r) throws Exception {
        Device d = device(r);
        if (d.shots == 0 || !d.shotReady) {
            d.shotReady = d.shots > 0;
            return null;
        }
        return new JSONObject().put("userPhoneId", d.userPhoneId).put("url", url() + handOut("/shots/" + d.userPhoneId + "/" + d.shots + ".jpg"));
    }

    private Object createShare(JSONObject r) throws Exception {
        Device d = device(r);
        if (!d.owner.equals(r.optString("userId"))) {
            throw new Refusal(40300, "not the owner");
        }
        Share s = new Share();
        s.token = token("share");
        s.userPhoneId = d.userPhoneId;
        s.owner = d.owner;
        s.guest = need(r, "guestUserId");
        shares.put(s.token, s);
        return describe(s);
    }

    // ------------------------------------------------------------------ helpers

    interface Filter<T> {
        boolean accept(T t);
    }

    private JSONObject list(JSONObject r, Filter<Device> filter) throws Exception {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            if (filter.accept(d)) {
                list.put(describe(d));
            }
        }
        return new JSONObject().put("list", list).put("total", list.length());
    }

    private JSONObject shareList(Filter<Share> filter) throws Exception {
        JSONArray list = new JSONArray();
        for (Share s : shares.values()) {
            if (filter.accept(s)) {
                list.put(describe(s));
            }
        }
        return new JSONObject().put("list", list).put("total", list.length());
    }

    private boolean isShared(String userPhoneId) {
        for (Share s : shares.values()) {
            if (s.userPhoneId.equals(userPhoneId)) {
                return true;
            }
        }
        return false;
    }

    private Device allocate(String owner) {
        Device d = new Device();
        d.userPhoneId = "phone-" + (++counter);
        d.owner = owner;
        d.boxid = "box-" + counter;
        d.aport = devicePort > 0 ? devicePort : 20000 + counter;
        d.expireTime = System.currentTimeMillis() + 86400000L;
        devices.put(d.userPhoneId, d);
        return d;
    }

    private Device device(JSONObject r) throws Exception {
        Device d = devices.get(need(r, "userPhoneId"));
        if (d == null) {
            throw new Refusal(40404, "no such device");
        }
        return d;
    }

    private JSONObject describe(Device d) throws Exception {
        return new JSONObject().put("userPhoneId", d.userPhoneId).put("address", host).put("aport", d.aport).put("boxid", d.boxid)
                .put("frozen", d.frozen).put("expireTime", d.expireTime).put("owner", d.owner);
    }

    private JSONObject describe(Share s) throws Exception {
        return new JSONObject().put("shareToken", s.token).put("userPhoneId", s.userPhoneId).put("owner", s.owner).put("guestUserId", s.guest);
    }

    private static String need(JSONObject r, String key) throws Refusal {
        String value = r.optString(key);
        if (value.isEmpty()) {
            throw new Refusal(40001, key + " is required");
        }
        return value;
    }

    private String handOut(String path) {
        files.add(path);
        return path;
    }

    /** A handed-out file of a device still held: /backups/<phone>.zip or /shots/<phone>/<n>.jpg; else null. */
    private synchronized byte[] file(String path) throws IOException {
        String[] parts = path.split("[/.]");
        Device d = files.contains(path) ? devices.get(parts[2]) : null;
        if (d == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (parts[1].equals("backups")) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("device.txt"));
                zip.write(String.format("userPhoneId=%s\nowner=%s\nboxid=%s\nhangUpTime=%s\nshots=%d\n",
                        d.userPhoneId, d.owner, d.boxid, d.hangUpTime, d.shots).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            int colour = (d.userPhoneId + "/" + parts[3]).hashCode() & 0xffffff;
            for (int i = 0; i < 64; i++) {
                image.setRGB(i % 8, i / 8, colour);
            }
            ImageIO.write(image, "jpg", out);
        }
        return out.toByteArray();
    }

    private String token(String kind) {
        return kind + "-" + (++counter) + "-" + Long.toHexString(System.nanoTime());
    }

    // ------------------------------------------------------------------ server

    public synchronized String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        host = server.getAddress().getAddress().getHostAddress();
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/backups/") || path.startsWith("/shots/")) {
            byte[] file = file(path);
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file == null ? new byte[0] : file);
            }
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            Route route = routes.get(path);
            if (route == null) {
                throw new Refusal(40400, "unknown path " + path);
            }
            String text = read(exchange.getRequestBody());
            JSONObject request = new JSONObject(text.isEmpty() ? "{}" : text);
            Object data;
            synchronized (this) {
                data = route.answer(request);
            }
            reply.put("code", 1).put("message", "成功").put("data", data == null ? JSONObject.NULL : data);
        } catch (Refusal r) {
            put(reply, r.code, r.getMessage());
        } catch (Exception e) {
            put(reply, 50000, String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void put(JSONObject reply, int code, String message) {
        try {
            reply.put("code", code).put("message", message);
        } catch (Exception ignored) {
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        CloudPlatformStandIn standIn = new CloudPlatformStandIn();
        System.out.println("cloud platform stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
