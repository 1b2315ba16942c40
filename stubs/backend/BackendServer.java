package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the app's own REST backend, which cannot be had here. A small HTTP server on this
 * machine (JDK HttpServer + Gson) that serves the 28 endpoints of RetrofitServiceInterfaces with
 * the JSON the client's models read, keeping users, devices, friendships, locations, alarms and
 * geozones in memory; it is not the original server and keeps nothing after it stops.
 *
 * Run it with {@code mvn -q exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args=8080} after a
 * compile, or {@code java -cp target/classes:<gson jar> backend.BackendServer [port]} (8080 by
 * default); a test starts it with {@link #start(int)}. Every instance keeps its own data. It sends
 * no pushes and no mail: friends see requests and alarms through GET user and GET friend, and a
 * password reset is only acknowledged.
 *
 * Friend flags. The pivot on the Friend entry that user U reads for friend F is U's own setting
 * toward F, since FriendDetailsFragment shows the two switches from it and sends U's changes back
 * through friend/{F}/locate and friend/{F}/shield:
 * - locate: U lets F locate U's devices;
 * - isshield: F is U's shield and gets U's alarms (the shieldiness banner follows this switch).
 * So U sees F's devices (friend_devices, their last place and alarm state, and their history) when
 * F has set locate or isshield toward U: a shield must find the alarming device among
 * friend_devices, as ResponseHandlers.handleGetFriendAlarm does. Both flags start on when a
 * request is sent, so confirmed friends share at once.
 */
public class BackendServer {

    /** Format of last_seen_timestamp, created_at and updated_at (UTC). */
    private static final String PARSE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Format the client sends DeviceData timestamps in (UTC). */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final int DEVICE_TYPE_UNKNOWN = 6;

    private final HttpServer mServer;
    /** Writes replies with null values left out, as the client's Gson does. */
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, UserRecord> mUsers = new LinkedHashMap<String, UserRecord>();
    private final Map<String, DeviceRecord> mDevices = new LinkedHashMap<String, DeviceRecord>();
    /** Friend links keyed "from>to"; a request is an unconfirmed link, a friendship two confirmed ones. */
    private final Map<String, Link> mLinks = new LinkedHashMap<String, Link>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
    /** Emails invited by friend search, with the ids of the users who invited them. */
    private final Map<String, LinkedHashSet<String>> mInvites = new HashMap<String, LinkedHashSet<String>>();
    private int mNextId = 1;

    private BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /**
     * Starts a server on the given port (0 picks a free one).
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Backend serving at " + server.getUrl());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL for the app's server_url setting, ending in '/'. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The stored user with this email as GET user shows it to that user (devices with their last
     * place and alarm state, friends with pivot and friend_devices), or null.
     */
    public synchronized JsonObject getUser(String email) {
        UserRecord user = findByEmail(email);
        return user != null ? asSent(userJson(user, true)).getAsJsonObject() : null;
    }

    /** The points stored for a device, oldest first, as device/{id}/history returns them, or null. */
    public synchronized JsonArray getHistory(String deviceId) {
        DeviceRecord device = mDevices.get(deviceId);
        return device != null ? asSent(historyJson(device)).getAsJsonArray() : null;
    }

    /** A copy of the JSON as a reply carries it, with null values left out. */
    private JsonElement asSent(JsonElement json) {
        return JsonParser.parseString(mGson.toJson(json));
    }

    /*------------------------------
     * HTTP
     -------------------------------*/

    private void serve(HttpExchange exchange) throws IOException {
        int code;
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";
        try {
            String body = readBody(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if (parts.length == 2 && parts[0].equals("pictures") && "GET".equals(exchange.getRequestMethod())) {
                bytes = picture(parts[1]);
                code = 200;
                contentType = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                        ? "image/jpeg" : "image/png";
            } else {
                Reply reply;
                synchronized (this) {
                    reply = route(exchange, parts, body);
                }
                code = reply.code;
                bytes = mGson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            code = e.code;
            bytes = mGson.toJson(errorJson(e.error, e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            bytes = mGson.toJson(errorJson("server_error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Reply route(HttpExchange exchange, String[] parts, String text) {
        String method = exchange.getRequestMethod();
        JsonObject body = parseBody(text);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + getPort();
        }
        // friend, device and geozone take an id as their second segment
        String[] pattern = parts.clone();
        String id = null;
        if (parts.length > 1 && (parts[0].equals("friend") || parts[0].equals("device") || parts[0].equals("geozone"))) {
            id = parts[1];
            pattern[1] = "{id}";
        }
        String route = method + " " + String.join("/", pattern);

        // Routes that need no token
        if (route.equals("POST register")) {
            return register(body);
        } else if (route.equals("POST authenticate")) {
            UserRecord user = findByEmail(str(body, "username"));
            if (user == null || user.password == null || !user.password.equals(str(body, "password"))) {
                throw new ApiError(401, "invalid_credentials", "The email or password is incorrect.");
            }
            return login(user, body);
        } else if (route.equals("POST authenticate/google")) {
            return login(googleUser(str(body, "access_token")), body);
        } else if (route.equals("POST authenticate/facebook")) {
            String token = str(body, "access_token");
            if (token == null || token.isEmpty()) {
                throw new ApiError(401, "invalid_token", "The Facebook access token is missing.");
            }
            // Facebook cannot be asked here, so the token itself is the Facebook identity
            UserRecord user = findByEmail(token + "@facebook.invalid");
            if (user == null) {
                user = newUser(token + "@facebook.invalid", null, "");
            }
            return login(user, body);
        } else if (route.equals("POST resetpass")) {
            String email = str(body, "email");
            if (findByEmail(email) == null) {
                throw new ApiError(403, "unknown_email", "There is no account with this email address.");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("message", "A password reset was requested for " + email + ".");
            return new Reply(200, reply);
        }

        Session session = session(exchange.getRequestHeaders().getFirst("Authorization"));
        UserRecord me = mUsers.get(session.userId);

        if (route.equals("GET user")) {
            return userReply(me);
        } else if (route.equals("PUT user")) {
            if (str(body, "first_name") != null) {
                me.firstName = str(body, "first_name");
            }
            if (str(body, "last_name") != null) {
                me.lastName = str(body, "last_name");
            }
            if (str(body, "msisdn") != null) {
                me.msisdn = str(body, "msisdn");
            }
            if (str(body, "picture") != null) {
                me.picture = storePicture(str(body, "picture"), host);
            }
            return userReply(me);
        } else if (route.equals("PUT user/password")) {
            if (me.password == null || !me.password.equals(str(body, "passwordOld"))) {
                throw new ApiError(403, "wrong_password", "The current password is incorrect.");
            }
            String password = str(body, "password");
            if (password == null || password.isEmpty()) {
                throw new ApiError(400, "invalid_request", "The new password is missing.");
            }
            me.password = password;
            return new Reply(200, new JsonObject());
        } else if (route.equals("GET logout")) {
            mSessions.remove(session.token);
            return new Reply(200, new JsonObject());
        } else if (route.equals("PUT location")) {
            storeLocations(currentDevice(session), body);
            return new Reply(200, new JsonObject());
        } else if (route.equals("GET friend")) {
            return new Reply(200, friendsJson(me, null));
        } else if (route.equals("POST friend")) {
            return searchFriends(me, body);
        } else if (route.equals("GET friend/{id}")) {
            return new Reply(200, friendsJson(me, id));
        } else if (route.equals("PUT friend/{id}")) {
            Link invitation = mLinks.get(id + ">" + me.id);
            if (invitation == null) {
                throw new ApiError(404, "not_found", "There is no friend request from this user.");
            }
            confirm(invitation);
            return new Reply(200, friendsJson(me, null));
        } else if (route.equals("DELETE friend/{id}")) {
            mLinks.remove(me.id + ">" + id);
            mLinks.remove(id + ">" + me.id);
            return new Reply(200, friendsJson(me, null));
        } else if (route.equals("PUT friend/{id}/locate") || route.equals("PUT friend/{id}/shield")) {
            Link link = mLinks.get(me.id + ">" + id);
            if (link == null || !link.confirmed) {
                throw new ApiError(404, "not_found", "This user is not your friend.");
            }
            boolean locate = route.endsWith("locate");
            JsonElement value = body.get(locate ? "locate" : "isshield");
            if (value == null || !value.isJsonPrimitive()) {
                throw new ApiError(400, "invalid_request", "The " + (locate ? "locate" : "isshield") + " value is missing.");
            }
            if (locate) {
                link.locate = value.getAsBoolean();
            } else {
                link.isshield = value.getAsBoolean();
            }
            return new Reply(200, friendsJson(me, null));
        } else if (route.equals("POST device")) {
            return addDevice(me, body, host);
        } else if (route.equals("PUT device")) {
            DeviceRecord device = currentDevice(session);
            device.token = str(body, "device_token");
            device.updatedAt = format(System.currentTimeMillis());
            return deviceReply(device);
        } else if (route.equals("PUT device/{id}")) {
            DeviceRecord device = ownDevice(me, id);
            JsonElement properties = body.get("device_properties");
            if (properties != null && properties.isJsonObject()) {
                JsonObject copy = properties.getAsJsonObject().deepCopy();
                if (!copy.has("device_imei") && device.properties.has("device_imei")) {
                    copy.add("device_imei", device.properties.get("device_imei"));
                }
                device.properties = copy;
            }
            if (str(body, "picture") != null) {
                device.picture = storePicture(str(body, "picture"), host);
            }
            device.updatedAt = format(System.currentTimeMillis());
            return deviceReply(device);
        } else if (route.equals("DELETE device/{id}")) {
            DeviceRecord device = ownDevice(me, id);
            me.devices.remove(device);
            mDevices.remove(device.id);
            return devicesReply(me);
        } else if (route.equals("GET device/{id}/history")) {
            DeviceRecord device = mDevices.get(id);
            if (device == null) {
                throw new ApiError(404, "not_found", "There is no such device.");
            }
            if (!device.owner.equals(me.id) && !canLocate(me.id, device.owner)) {
                throw new ApiError(403, "forbidden", "This device's owner does not let you locate it.");
            }
            JsonObject reply = new JsonObject();
            reply.add("device_data", historyJson(device));
            return new Reply(200, reply);
        } else if (route.equals("PUT alarm")) {
            DeviceRecord device = currentDevice(session);
            int code = device.alarm ? 208 : 200;
            device.alarm = true;
            JsonObject reply = new JsonObject();
            reply.add("alarm", alarmJson(device));
            return new Reply(code, reply);
        } else if (route.equals("DELETE alarm")) {
            DeviceRecord device = currentDevice(session);
            int code = device.alarm ? 200 : 208;
            device.alarm = false;
            return new Reply(code, new JsonArray());
        } else if (route.equals("POST geozone")) {
            JsonObject geozone = body.deepCopy();
            geozone.addProperty("id", nextId());
            me.geozones.add(geozone);
            return geozonesReply(me);
        } else if (route.equals("GET geozone")) {
            return geozonesReply(me);
        } else if (route.equals("PUT geozone/{id}")) {
            int index = me.geozones.indexOf(geozone(me, id));
            JsonObject geozone = body.deepCopy();
            geozone.addProperty("id", id);
            me.geozones.set(index, geozone);
            return geozonesReply(me);
        } else if (route.equals("DELETE geozone/{id}")) {
            me.geozones.remove(geozone(me, id));
            return geozonesReply(me);
        }
        throw new ApiError(404, "not_found", "No such endpoint: " + method + " /" + String.join("/", parts));
    }

    /*------------------------------
     * Accounts
     -------------------------------*/

    private Reply register(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "invalid_request", "Email and password are required.");
        }
        if (findByEmail(email) != null) {
            throw new ApiError(409, "email_taken", "The email has already been taken.");
        }
        UserRecord user = newUser(email, password, str(body, "first_name"));
        return new Reply(200, userJson(user, true));
    }

    /**
     * Reads the account's email back from a token of the Play services stand-in,
     * "gtok." + base64url(email) + "." + random hex, as Google's token check would.
     */
    private UserRecord googleUser(String token) {
        String[] parts = token != null ? token.split("\\.") : new String[0];
        String email = null;
        // Only the token's shape is read here, and its third part is ignored; nothing asks Google
        // about it. So any string of the form gtok.<base64url email>.<anything> signs in as that
        // email, and creates the account if it is new. Google's own token check instead rejects
        // tokens it did not issue or that have expired.
        if (parts.length == 3 && parts[0].equals("gtok")) {
            try {
                email = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                email = null;
            }
        }
        if (email == null || email.isEmpty()) {
            throw new ApiError(401, "invalid_token", "The Google token is not valid.");
        }
        UserRecord user = findByEmail(email);
        if (user == null) {
            user = newUser(email, null, email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
        }
        return user;
    }

    private UserRecord newUser(String email, String password, String firstName) {
        UserRecord user = new UserRecord();
        user.id = nextId();
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        mUsers.put(user.id, user);
        // Whoever invited this email through friend search now has a request pending with them
        LinkedHashSet<String> inviters = mInvites.remove(email.toLowerCase());
        if (inviters != null) {
            for (String inviter : inviters) {
                request(inviter, user.id);
            }
        }
        return user;
    }

    /**
     * Issues a token bound to the device in the login body, creating or updating the user's entry
     * for that device (matched by device_identifier).
     */
    private Reply login(UserRecord user, JsonObject body) {
        JsonObject descriptor = body.has("device") && body.get("device").isJsonObject()
                ? body.getAsJsonObject("device") : new JsonObject();
        String identifier = str(descriptor, "device_identifier");
        DeviceRecord device = null;
        for (DeviceRecord own : user.devices) {
            if (identifier == null ? own.identifier == null : identifier.equals(own.identifier)) {
                device = own;
            }
        }
        if (device == null) {
            device = newDevice(user, identifier);
        }
        if (descriptor.has("device_type")) {
            device.type = descriptor.get("device_type").getAsInt();
        }
        if (str(descriptor, "device_token") != null) {
            device.token = str(descriptor, "device_token");
        }
        if (descriptor.has("device_properties") && descriptor.get("device_properties").isJsonObject()) {
            device.properties = descriptor.getAsJsonObject("device_properties").deepCopy();
        }
        // A phone logging in is known by its identifier (its IMEI), which its row shows
        if (str(device.properties, "device_imei") == null && identifier != null) {
            device.properties.addProperty("device_imei", identifier);
        }
        device.updatedAt = format(System.currentTimeMillis());

        Session session = new Session();
        session.token = randomHex(20);
        session.userId = user.id;
        session.deviceId = device.id;
        mSessions.put(session.token, session);

        JsonObject token = new JsonObject();
        token.addProperty("access_token", session.token);
        JsonObject reply = new JsonObject();
        reply.add("token", token);
        reply.add("user", userJson(user, true));
        reply.add("device", deviceJson(device));
        return new Reply(200, reply);
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new ApiError(401, "unauthorized", "An access token is required.");
        }
        Session session = mSessions.get(authorization.substring(7).trim());
        if (session == null) {
            throw new ApiError(401, "invalid_token", "The access token is invalid or has expired.");
        }
        return session;
    }

    private UserRecord findByEmail(String email) {
        if (email != null) {
            for (UserRecord user : mUsers.values()) {
                if (user.email.equalsIgnoreCase(email)) {
                    return user;
                }
            }
        }
        return null;
    }

    /*------------------------------
     * Friends
     -------------------------------*/

    /**
     * Matches each contact by email, name or number among the other users; with autoadd sends each
     * match a request, with autoinvite records unmatched emails as invited.
     */
    private Reply searchFriends(UserRecord me, JsonObject body) {
        JsonArray contacts = body.has("contacts") && body.get("contacts").isJsonArray()
                ? body.getAsJsonArray("contacts") : new JsonArray();
        LinkedHashSet<UserRecord> found = new LinkedHashSet<UserRecord>();
        for (JsonElement element : contacts) {
            if (!element.isJsonObject()) {
                continue;
            }
            String email = str(element.getAsJsonObject(), "email");
            String name = str(element.getAsJsonObject(), "name");
            String msisdn = str(element.getAsJsonObject(), "msisdn");
            boolean matched = false;
            for (UserRecord user : mUsers.values()) {
                String fullName = ((user.firstName != null ? user.firstName : "") + " "
                        + (user.lastName != null ? user.lastName : "")).trim();
                if (!user.id.equals(me.id)
                        && ((email != null && !email.isEmpty() && email.equalsIgnoreCase(user.email))
                        || (name != null && !name.trim().isEmpty() && (name.trim().equalsIgnoreCase(fullName)
                        || name.trim().equalsIgnoreCase(user.firstName)))
                        || (msisdn != null && !msisdn.isEmpty() && msisdn.equals(user.msisdn)))) {
                    found.add(user);
                    matched = true;
                }
            }
            if (!matched && email != null && !email.isEmpty() && "true".equalsIgnoreCase(str(body, "autoinvite"))) {
                LinkedHashSet<String> inviters = mInvites.get(email.toLowerCase());
                if (inviters == null) {
                    inviters = new LinkedHashSet<String>();
                    mInvites.put(email.toLowerCase(), inviters);
                }
                inviters.add(me.id);
            }
        }
        if ("true".equalsIgnoreCase(str(body, "autoadd"))) {
            for (UserRecord user : found) {
                request(me.id, user.id);
            }
        }
        JsonArray search = new JsonArray();
        for (UserRecord user : found) {
            search.add(friendJson(me, user));
        }
        JsonObject reply = friendsJson(me, null);
        reply.add("search", search);
        return new Reply(200, reply);
    }

    /** Sends a friend request, or confirms the other's request when there is one. */
    private void request(String from, String to) {
        Link reverse = mLinks.get(to + ">" + from);
        if (from.equals(to) || mLinks.containsKey(from + ">" + to)) {
            return;
        }
        if (reverse != null) {
            confirm(reverse);
            return;
        }
        Link link = new Link();
        link.from = from;
        link.to = to;
        mLinks.put(from + ">" + to, link);
    }

    private void confirm(Link invitation) {
        invitation.confirmed = true;
        Link back = mLinks.get(invitation.to + ">" + invitation.from);
        if (back == null) {
            back = new Link();
            back.from = invitation.to;
            back.to = invitation.from;
            mLinks.put(back.from + ">" + back.to, back);
        }
        back.confirmed = true;
    }

    /** Whether viewer may see owner's devices: owner is a friend who lets viewer locate them or made viewer a shield. */
    private boolean canLocate(String viewerId, String ownerId) {
        Link link = mLinks.get(ownerId + ">" + viewerId);
        return link != null && link.confirmed && (link.locate || link.isshield);
    }

    /**
     * friends (confirmed), pending (requests I sent) and invitations (requests I received), all
     * of them or only the entries of one user.
     */
    private JsonObject friendsJson(UserRecord me, String onlyId) {
        JsonArray friends = new JsonArray();
        JsonArray pending = new JsonArray();
        JsonArray invitations = new JsonArray();
        for (Link link : mLinks.values()) {
            if (link.from.equals(me.id) && (onlyId == null || onlyId.equals(link.to))) {
                (link.confirmed ? friends : pending).add(friendJson(me, mUsers.get(link.to)));
            } else if (link.to.equals(me.id) && !link.confirmed && (onlyId == null || onlyId.equals(link.from))) {
                invitations.add(friendJson(me, mUsers.get(link.from)));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("friends", friends);
        reply.add("pending", pending);
        reply.add("invitations", invitations);
        return reply;
    }

    /** The Friend entry me reads for other: pivot, friend_devices and the last place among them. */
    private JsonObject friendJson(UserRecord me, UserRecord other) {
        JsonObject friend = userJson(other, false);
        Link link = mLinks.get(me.id + ">" + other.id);
        JsonObject pivot = new JsonObject();
        pivot.addProperty("user_id", me.id);
        pivot.addProperty("friend_id", other.id);
        pivot.addProperty("isshield", link != null && link.isshield);
        pivot.addProperty("locate", link != null && link.locate);
        friend.add("pivot", pivot);
        JsonArray devices = new JsonArray();
        DeviceRecord latest = null;
        if (canLocate(me.id, other.id)) {
            for (DeviceRecord device : other.devices) {
                devices.add(deviceJson(device));
                if (device.lastSeenLoc != null && (latest == null || device.lastSeenMillis > latest.lastSeenMillis)) {
                    latest = device;
                }
            }
        }
        friend.add("friend_devices", devices);
        if (latest != null) {
            friend.add("last_seen_loc", latest.lastSeenLoc.deepCopy());
            friend.addProperty("last_seen_timestamp", latest.lastSeenTimestamp);
        }
        return friend;
    }

    /*------------------------------
     * Devices, locations, geozones
     -------------------------------*/

    /** Adds a device by IMEI: 208 when this user has it already, 409 when another user owns it. */
    private Reply addDevice(UserRecord me, JsonObject body, String host) {
        String imei = str(body, "imei");
        if (imei == null || imei.isEmpty()) {
            throw new ApiError(400, "invalid_request", "The device IMEI is missing.");
        }
        for (DeviceRecord device : mDevices.values()) {
            if (imei.equals(device.identifier)) {
                if (device.owner.equals(me.id)) {
                    return new Reply(208, devicesReply(me).body);
                }
                throw new ApiError(409, "device_taken", "This device is already registered to another user.");
            }
        }
        DeviceRecord device = newDevice(me, imei);
        device.type = DEVICE_TYPE_UNKNOWN;
        if (body.has("device_properties") && body.get("device_properties").isJsonObject()) {
            device.properties = body.getAsJsonObject("device_properties").deepCopy();
        }
        device.properties.addProperty("device_imei", imei);
        if (str(body, "picture") != null) {
            device.picture = storePicture(str(body, "picture"), host);
        }
        return devicesReply(me);
    }

    private DeviceRecord newDevice(UserRecord owner, String identifier) {
        DeviceRecord device = new DeviceRecord();
        device.id = nextId();
        device.owner = owner.id;
        device.identifier = identifier;
        device.type = DEVICE_TYPE_UNKNOWN;
        device.properties = new JsonObject();
        device.createdAt = format(System.currentTimeMillis());
        device.updatedAt = device.createdAt;
        // Seen when registered, so the client can always parse a last seen time
        device.lastSeenTimestamp = device.createdAt;
        owner.devices.add(device);
        mDevices.put(device.id, device);
        return device;
    }

    private DeviceRecord currentDevice(Session session) {
        DeviceRecord device = mDevices.get(session.deviceId);
        if (device == null) {
            throw new ApiError(404, "not_found", "The device of this login has been removed.");
        }
        return device;
    }

    private DeviceRecord ownDevice(UserRecord me, String id) {
        DeviceRecord device = mDevices.get(id);
        if (device == null) {
            throw new ApiError(404, "not_found", "There is no such device.");
        }
        if (!device.owner.equals(me.id)) {
            throw new ApiError(403, "forbidden", "This device belongs to another user.");
        }
        return device;
    }

    /** Appends each point to the device's history and moves its last seen data to the newest one. */
    private void storeLocations(DeviceRecord device, JsonObject body) {
        if (!body.has("data") || !body.get("data").isJsonArray()) {
            throw new ApiError(400, "invalid_request", "The location data is missing.");
        }
        for (JsonElement element : body.getAsJsonArray("data")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject data = element.getAsJsonObject();
            HistoryPoint point = new HistoryPoint();
            point.data = data;
            point.millis = parseTime(str(data, "timestamp"));
            device.history.add(point);
            if (point.millis >= device.lastSeenMillis) {
                device.lastSeenMillis = point.millis;
                device.lastSeenData = data;
                device.lastSeenTimestamp = format(point.millis);
                JsonElement location = data.get("location");
                if (location != null && location.isJsonObject() && location.getAsJsonObject().has("lat")
                        && location.getAsJsonObject().has("lng")) {
                    JsonObject loc = new JsonObject();
                    loc.add("lat", location.getAsJsonObject().get("lat"));
                    loc.add("lng", location.getAsJsonObject().get("lng"));
                    device.lastSeenLoc = loc;
                }
            }
        }
        device.updatedAt = format(System.currentTimeMillis());
    }

    private JsonObject geozone(UserRecord me, String id) {
        for (JsonObject geozone : me.geozones) {
            if (id.equals(str(geozone, "id"))) {
                return geozone;
            }
        }
        throw new ApiError(404, "not_found", "There is no such geozone.");
    }

    /*------------------------------
     * Pictures
     -------------------------------*/

    /** Decodes a Base64 image, keeps it and returns its absolute URL on this server. */
    private String storePicture(String base64, String host) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "invalid_request", "The picture is not valid Base64.");
        }
        String id = nextId();
        mPictures.put(id, bytes);
        return "http://" + host + "/pictures/" + id + ".png";
    }

    private synchronized byte[] picture(String name) {
        byte[] bytes = mPictures.get(name.replaceAll("\\.png$", ""));
        if (bytes == null) {
            throw new ApiError(404, "not_found", "There is no such picture.");
        }
        return bytes;
    }

    /*------------------------------
     * JSON
     -------------------------------*/

    private JsonObject userJson(UserRecord user, boolean full) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        json.addProperty("email", user.email);
        json.addProperty("msisdn", user.msisdn);
        json.addProperty("picture", user.picture);
        if (full) {
            json.add("devices", devicesJson(user));
            json.add("friends", friendsJson(user, null).get("friends"));
        }
        return json;
    }

    private JsonArray devicesJson(UserRecord user) {
        JsonArray devices = new JsonArray();
        for (DeviceRecord device : user.devices) {
            devices.add(deviceJson(device));
        }
        return devices;
    }

    private JsonObject deviceJson(DeviceRecord device) {
        JsonObject json = new JsonObject();
        json.addProperty("id", device.id);
        json.addProperty("owner", device.owner);
        json.addProperty("picture", device.picture);
        json.addProperty("device_type", device.type);
        json.addProperty("device_identifier", device.identifier);
        json.addProperty("device_token", device.token);
        json.add("device_properties", device.properties.deepCopy());
        if (device.lastSeenData != null) {
            json.add("last_seen_data", device.lastSeenData.deepCopy());
        }
        if (device.lastSeenLoc != null) {
            json.add("last_seen_loc", device.lastSeenLoc.deepCopy());
        }
        json.addProperty("last_seen_timestamp", device.lastSeenTimestamp);
        json.addProperty("created_at", device.createdAt);
        json.addProperty("updated_at", device.updatedAt);
        json.add("alarm", alarmJson(device));
        return json;
    }

    private JsonObject alarmJson(DeviceRecord device) {
        JsonObject alarm = new JsonObject();
        alarm.addProperty("triggered", device.alarm);
        return alarm;
    }

    private JsonArray historyJson(DeviceRecord device) {
        List<HistoryPoint> points = new ArrayList<HistoryPoint>(device.history);
        Collections.sort(points, new Comparator<HistoryPoint>() {
            @Override
            public int compare(HistoryPoint a, HistoryPoint b) {
                return Long.compare(a.millis, b.millis);
            }
        });
        JsonArray history = new JsonArray();
        for (HistoryPoint point : points) {
            JsonObject entry = new JsonObject();
            entry.addProperty("device", device.id);
            entry.add("data", point.data.deepCopy());
            history.add(entry);
        }
        return history;
    }

    private Reply userReply(UserRecord user) {
        JsonObject reply = new JsonObject();
        reply.add("user", userJson(user, true));
        return new Reply(200, reply);
    }

    private Reply deviceReply(DeviceRecord device) {
        JsonObject reply = new JsonObject();
        reply.add("device", deviceJson(device));
        return new Reply(200, reply);
    }

    private Reply devicesReply(UserRecord user) {
        JsonObject reply = new JsonObject();
        reply.add("devices", devicesJson(user));
        return new Reply(200, reply);
    }

    private Reply geozonesReply(UserRecord user) {
        JsonArray geozones = new JsonArray();
        for (JsonObject geozone : user.geozones) {
            geozones.add(geozone.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("geozones", geozones);
        return new Reply(200, reply);
    }

    private static JsonObject errorJson(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description != null ? description : error);
        return json;
    }

    private static JsonObject parseBody(String text) {
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // reported below
        }
        throw new ApiError(400, "invalid_request", "The request body is not a JSON object.");
    }

    /** A string value of the object, or null when the key is absent or null. */
    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /*------------------------------
     * Ids and times
     -------------------------------*/

    private String nextId() {
        return String.valueOf(mNextId++);
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(PARSE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Parses a point's timestamp (ISO-8601 UTC, or the server format); the receive time if neither fits. */
    private static long parseTime(String timestamp) {
        if (timestamp != null) {
            for (String pattern : new String[]{ISO_FORMAT, PARSE_FORMAT}) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse(timestamp).getTime();
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return System.currentTimeMillis();
    }

    /*------------------------------
     * Records
     -------------------------------*/

    private static class UserRecord {
        String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String msisdn;
        String picture;
        List<DeviceRecord> devices = new ArrayList<DeviceRecord>();
        List<JsonObject> geozones = new ArrayList<JsonObject>();
    }

    private static class DeviceRecord {
        String id;
        String owner;
        String picture;
        int type;
        String identifier;
        String token;
        JsonObject properties;
        JsonObject lastSeenData;
        JsonObject lastSeenLoc;
        String lastSeenTimestamp;
        long lastSeenMillis;
        String createdAt;
        String updatedAt;
        boolean alarm;
        List<HistoryPoint> history = new ArrayList<HistoryPoint>();
    }

    private static class HistoryPoint {
        long millis;
        JsonObject data;
    }

    /** One direction of a friendship; the flags are the settings of "from" toward "to". */
    private static class Link {
        String from;
        String to;
        boolean confirmed;
        boolean locate = true;
        boolean isshield = true;
    }

    private static class Session {
        String token;
        String userId;
        String deviceId;
    }

    private static class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    /** An error answered with its status and {"error","error_description"}. */
    private static class ApiError extends RuntimeException {
        final int code;
        final String error;

        ApiError(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }
}
