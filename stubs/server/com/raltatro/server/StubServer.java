/*
 * Stand-in for the app's backend and for the geocoding and nearby places services, which cannot be
 * had here. A small in-memory HTTP server on loopback (the URL resources in res/values point at
 * it). Every answer is computed from what the app sent and what it holds; nothing is canned.
 * Start it by hand with the README's command.
 *
 * JSON contract
 * -------------
 * Requests: POST {server_url}{endpoint}, body a JSON object. T is the session token that sign-up
 * and log-in hand out; every endpoint but registration, login, check_username, check_email and
 * password_restore needs a known T.
 * Answers: HTTP 200 with {"status": {"code": "<code>", "message": "..."}, ...fields}. Codes:
 *   200 ok, 203 access forbidden (message "ERROR_FORBIDDEN: " + reason), 210 no check-in,
 *   301 session expired (unknown T), 409 user name or email taken, 500 bad request.
 * password_restore alone answers by HTTP status: 200 for a known email, 404 otherwise.
 *
 * A profile: {PI, username, email, birthday "yyyy-MM-dd", ethnicity, country, city, looking, about,
 *   distance (meters from the asking user's last location, 0 when either is unknown),
 *   lastactivity "yyyy-MM-dd HH:mm:ss" UTC, pictures [6 paths, "" for an empty slot], hidden 0/1}
 * A place: {LI, title, address, lat, lon, distance (meters), inside}
 *
 * registration {username, password, email, birthday, ethnicity, country, city, looking, about,
 *   deviceId, pushId} -> {token}                     409 when the user name or email is taken
 * login {username, password, deviceId, pushId} -> {token}                203 on a wrong password
 * check_username {username}, check_email {email} -> 200 when free, 409 when taken
 * logout {T} -> the token is dropped
 * password_restore {email} -> HTTP 200 or 404
 * profile_update {T, username, email, password, birthday, ethnicity, country, city, looking, about}
 * geo_location {T, lon, lat} -> stored as my last location
 * my_profile_details {T}, profile_details {T, PI} -> a profile
 * search_profiles {T, offset, rows, onlineonly, keyword, agefrom, ageto, ethnicity, distance (km)}
 *   -> {profiles: [profile...], count: all matches}; others that are not hidden, in sign-up order;
 *   online means logged in
 * upload_picture {T, pos, contentType, picture (base64)}, delete_picture {T, pos}
 * favorite_add / favorite_remove {T, PI}, favorite_list {T} -> {favourites: [{PI}], profiles:
 *   [profile...], count}: the same favourites as ids and as profiles
 * blacklist_add / blacklist_remove {T, PI}, blacklist {T} -> {profiles: [profile...], count}
 * set_hidden {T, hidden}
 * send_message {T, PI, text} -> {MI}; newest_messages {T, MI} -> {messages: [{MI, senderPI,
 *   receiverPI, text}]} mine with MI greater than the one given; messages_with_contact {T, PI}
 * nearest_locations {T, lon, lat, offset, rows} -> {locations: [place with inside = [PI...]]},
 *   nearest first
 * checkin_by_profile {T, PI} -> a place with inside = count of people there, or 210
 * create_location {T, lon, lat, title, address} -> {LI}; the creator is checked in there
 * checkin {T, LI}
 *
 * GET {base}/images/resize/?src=PATH&w=N and GET {base}PATH serve a stored picture.
 * GET /maps/api/geocode/json?latlng=LAT,LON -> {status, results: [{formatted_address}]}: the
 *   address of the nearest map place.
 * GET /maps/api/place/nearbysearch/json?location=LAT,LON&radius=R -> {status, results: [{name,
 *   vicinity, geometry: {location: {lat, lng}}}]}: the map places within R meters, nearest first.
 * Map places are the places these services know; addMapPlace adds one.
 *
 * A test may name endpoints in refusals (answered with that status code instead) or in unanswered
 * (the connection is closed with no answer); calls lists the endpoints asked, in order.
 */
package com.raltatro.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class StubServer {

    public static final int PORT = 18080;
    private static final String API = "/api/";
    private static final int PICTURE_SLOTS = 6;
    private static final Gson GSON = new Gson();

    public static final class User {
        public String PI;
        public String username;
        public String password;
        public String email;
        public String birthday;
        public int ethnicity;
        public String country;
        public String city;
        public String looking;
        public String about;
        public String pushId;
        public final String[] pictures = {"", "", "", "", "", ""};
        public int hidden;
        public Double lat;
        public Double lon;
        public Date lastActivity = new Date();
        public final Set<String> favourites = new LinkedHashSet<String>();
        public final Set<String> blacklist = new LinkedHashSet<String>();
        public Integer checkedIn;
    }

    public static final class Place {
        public int LI;
        public String title;
        public String address;
        public double lat;
        public double lon;
    }

    public static final class Message {
        public int MI;
        public String senderPI;
        public String receiverPI;
        public String text;
    }

    private static StubServer instance;

    private final HttpServer server;
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, String> tokens = new HashMap<String, String>();
    public final List<Message> messages = new ArrayList<Message>();
    public final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
    public final List<Place> mapPlaces = new ArrayList<Place>();
    public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    public final Map<String, String> refusals = new HashMap<String, String>();
    public final Set<String> unanswered = new HashSet<String>();
    public final List<String> calls = new ArrayList<String>();
    private int nextProfileId = 1;
    private int nextMessageId = 1;
    private int nextPlaceId = 1;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process and empties it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
        }
        instance.clear();
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on http://127.0.0.1:" + PORT);
    }

    public synchronized void clear() {
        users.clear();
        tokens.clear();
        messages.clear();
        places.clear();
        mapPlaces.clear();
        pictures.clear();
        refusals.clear();
        unanswered.clear();
        calls.clear();
    }

    public synchronized User user(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Place addMapPlace(String name, String vicinity, double lat, double lon) {
        Place place = new Place();
        place.title = name;
        place.address = vicinity;
        place.lat = lat;
        place.lon = lon;
        mapPlaces.add(place);
        return place;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int httpStatus = 200;
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                if (path.startsWith(API) && unanswered.contains(path.substring(API.length()))) {
                    exchange.close();
                    return;
                }
                if (path.startsWith(API)) {
                    JsonObject request = JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();
                    String endpoint = path.substring(API.length());
                    JsonObject response = api(endpoint, request);
                    if (endpoint.equals("password_restore") && !"200".equals(code(response))) {
                        httpStatus = 404;
                    }
                    answer = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/maps/api/")) {
                    answer = GSON.toJson(maps(path, query(exchange))).getBytes(StandardCharsets.UTF_8);
                } else {
                    String src = path.equals("/images/resize/") ? query(exchange).get("src") : path;
                    answer = pictures.get(src);
                    contentType = "image/jpeg";
                    if (answer == null) {
                        httpStatus = 404;
                        answer = new byte[0];
                    }
                }
            }
        } catch (RuntimeException e) {
            httpStatus = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(httpStatus, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonObject api(String endpoint, JsonObject request) {
        calls.add(endpoint);
        if (refusals.containsKey(endpoint)) {
            return status(refusals.get(endpoint), "Refused: " + endpoint);
        }
        switch (endpoint) {
            case "registration":
                return register(request);
            case "login":
                return login(request);
            case "check_username":
                return userByField("username", string(request, "username")) == null ? ok() : status("409", "This user name is already taken");
            case "check_email":
                return userByField("email", string(request, "email")) == null ? ok() : status("409", "This email is already registered");
            case "password_restore":
                return userByField("email", string(request, "email")) == null ? status("404", "Unknown email") : ok();
            default:
                break;
        }
        String token = string(request, "T");
        User me = token == null ? null : users.get(tokens.get(token));
        if (me == null) {
            return status("301", "Your session has expired, please log in again");
        }
        me.lastActivity = new Date();
        switch (endpoint) {
            case "logout":
                tokens.remove(token);
                return ok();
            case "profile_update":
                return updateProfile(me, request);
            case "geo_location":
                me.lat = request.get("lat").getAsDouble();
                me.lon = request.get("lon").getAsDouble();
                return ok();
            case "my_profile_details":
                return profile(me, me, ok());
            case "profile_details":
                return profile(users.get(string(request, "PI")), me, ok());
            case "search_profiles":
                return search(me, request);
            case "upload_picture":
                return uploadPicture(me, request);
            case "delete_picture":
                me.pictures[request.get("pos").getAsInt()] = "";
                return ok();
            case "favorite_add":
                me.favourites.add(string(request, "PI"));
                return ok();
            case "favorite_remove":
                me.favourites.remove(string(request, "PI"));
                return ok();
            case "favorite_list":
                return favourites(me);
            case "blacklist_add":
                me.blacklist.add(string(request, "PI"));
                return ok();
            case "blacklist_remove":
                me.blacklist.remove(string(request, "PI"));
                return ok();
            case "blacklist":
                return profiles(me, new ArrayList<User>(usersById(me.blacklist)), 0, Integer.MAX_VALUE);
            case "set_hidden":
                me.hidden = request.get("hidden").getAsInt();
                return ok();
            case "send_message":
                return sendMessage(me, request);
            case "newest_messages":
                return messages(me, null, request.get("MI").getAsInt());
            case "messages_with_contact":
                return messages(me, string(request, "PI"), 0);
            case "nearest_locations":
                return nearestLocations(me, request);
            case "checkin_by_profile":
                return checkInByProfile(me, users.get(string(request, "PI")));
            case "create_location":
                return createLocation(me, request);
            case "checkin":
                me.checkedIn = request.get("LI").getAsInt();
                return ok();
            default:
                return status("500", "Unknown endpoint " + endpoint);
        }
    }

    private JsonObject register(JsonObject request) {
        String username = string(request, "username");
        String email = string(request, "email");
        if (isEmpty(username) || isEmpty(email) || isEmpty(string(request, "password"))) {
            return status("500", "User name, email and password are required");
        }
        if (userByField("username", username) != null || userByField("email", email) != null) {
            return status("409", "This user name or email is already taken");
        }
        User user = new User();
        user.PI = String.valueOf(nextProfileId++);
        user.username = username;
        user.email = email;
        user.password = string(request, "password");
        copyProfileFields(user, request);
        user.pushId = string(request, "pushId");
        users.put(user.PI, user);
        return signIn(user);
    }

    private JsonObject login(JsonObject request) {
        User user = userByField("username", string(request, "username"));
        if (user == null || !user.password.equals(string(request, "password"))) {
            return status("203", "ERROR_FORBIDDEN: Wrong user name or password");
        }
        user.pushId = string(request, "pushId");
        user.lastActivity = new Date();
        return signIn(user);
    }

    private JsonObject signIn(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.PI);
        JsonObject response = ok();
        response.addProperty("token", token);
        return response;
    }

    private JsonObject updateProfile(User me, JsonObject request) {
        for (String field : new String[] {"username", "email"}) {
            User owner = userByField(field, string(request, field));
            if (owner != null && owner != me) {
                return status("409", "This " + field + " is already taken");
            }
        }
        if (!isEmpty(string(request, "username"))) {
            me.username = string(request, "username");
        }
        if (!isEmpty(string(request, "email"))) {
            me.email = string(request, "email");
        }
        if (!isEmpty(string(request, "password"))) {
            me.password = string(request, "password");
        }
        copyProfileFields(me, request);
        return ok();
    }

    private void copyProfileFields(User user, JsonObject request) {
        if (request.has("birthday")) {
            user.birthday = string(request, "birthday");
        }
        if (request.has("ethnicity")) {
            user.ethnicity = request.get("ethnicity").getAsInt();
        }
        if (request.has("country")) {
            user.country = string(request, "country");
        }
        if (request.has("city")) {
            user.city = string(request, "city");
        }
        if (request.has("looking")) {
            user.looking = string(request, "looking");
        }
        if (request.has("about")) {
            user.about = string(request, "about");
        }
    }

    private JsonObject search(User me, JsonObject request) {
        String keyword = lower(string(request, "keyword"));
        List<User> found = new ArrayList<User>();
        for (User user : users.values()) {
            if (user == me || user.hidden == 1) {
                continue;
            }
            int age = age(user.birthday);
            boolean matches = (!request.has("onlineonly") || request.get("onlineonly").getAsInt() == 0 || tokens.containsValue(user.PI))
                    && (keyword == null || contains(user.username, keyword) || contains(user.city, keyword)
                        || contains(user.looking, keyword) || contains(user.about, keyword))
                    && (!request.has("agefrom") || age >= request.get("agefrom").getAsInt())
                    && (!request.has("ageto") || age <= request.get("ageto").getAsInt())
                    && (!request.has("ethnicity") || user.ethnicity == request.get("ethnicity").getAsInt())
                    && (!request.has("distance") || distance(me, user) <= request.get("distance").getAsDouble() * 1000);
            if (matches) {
                found.add(user);
            }
        }
        return profiles(me, found, request.get("offset").getAsInt(), request.get("rows").getAsInt());
    }

    private JsonObject profiles(User me, List<User> found, int offset, int rows) {
        JsonArray list = new JsonArray();
        for (int i = offset; i < found.size() && i < (long) offset + rows; i++) {
            list.add(profile(found.get(i), me, new JsonObject()));
        }
        JsonObject response = ok();
        response.add("profiles", list);
        response.addProperty("count", found.size());
        return response;
    }

    private JsonObject profile(User user, User me, JsonObject into) {
        if (user == null) {
            return status("500", "Unknown profile");
        }
        into.addProperty("PI", user.PI);
        into.addProperty("username", user.username);
        into.addProperty("email", user.email);
        into.addProperty("birthday", user.birthday);
        into.addProperty("ethnicity", user.ethnicity);
        into.addProperty("country", user.country);
        into.addProperty("city", user.city);
        into.addProperty("looking", user.looking);
        into.addProperty("about", user.about);
        into.addProperty("distance", distance(me, user));
        into.addProperty("lastactivity", utc(user.lastActivity));
        into.add("pictures", GSON.toJsonTree(user.pictures));
        into.addProperty("hidden", user.hidden);
        return into;
    }

    private JsonObject uploadPicture(User me, JsonObject request) {
        int pos = request.get("pos").getAsInt();
        if (pos < 0 || pos >= PICTURE_SLOTS) {
            return status("500", "No picture slot " + pos);
        }
        String path = "/pictures/" + me.PI + "_" + pos + "_" + UUID.randomUUID() + "." + string(request, "contentType");
        pictures.put(path, Base64.getMimeDecoder().decode(string(request, "picture")));
        me.pictures[pos] = path;
        return ok();
    }

    private JsonObject favourites(User me) {
        JsonArray list = new JsonArray();
        for (String pi : me.favourites) {
            JsonObject favourite = new JsonObject();
            favourite.addProperty("PI", pi);
            list.add(favourite);
        }
        JsonObject response = profiles(me, new ArrayList<User>(usersById(me.favourites)), 0, Integer.MAX_VALUE);
        response.add("favourites", list);
        return response;
    }

    private JsonObject sendMessage(User me, JsonObject request) {
        User receiver = users.get(string(request, "PI"));
        if (receiver == null) {
            return status("500", "Unknown profile");
        }
        Message message = new Message();
        message.MI = nextMessageId++;
        message.senderPI = me.PI;
        message.receiverPI = receiver.PI;
        message.text = string(request, "text");
        messages.add(message);
        JsonObject response = ok();
        response.addProperty("MI", message.MI);
        return response;
    }

    private JsonObject messages(User me, String partner, int afterId) {
        List<Message> found = new ArrayList<Message>();
        for (Message message : messages) {
            boolean mine = message.senderPI.equals(me.PI) || message.receiverPI.equals(me.PI);
            boolean withPartner = partner == null || message.senderPI.equals(partner) || message.receiverPI.equals(partner);
            if (mine && withPartner && message.MI > afterId) {
                found.add(message);
            }
        }
        JsonObject response = ok();
        response.add("messages", GSON.toJsonTree(found));
        return response;
    }

    private JsonObject nearestLocations(User me, JsonObject request) {
        final double lat = request.get("lat").getAsDouble();
        final double lon = request.get("lon").getAsDouble();
        List<Place> sorted = new ArrayList<Place>(places.values());
        sorted.sort(Comparator.comparingDouble(place -> meters(lat, lon, place.lat, place.lon)));
        int offset = request.get("offset").getAsInt();
        JsonArray list = new JsonArray();
        for (int i = offset; i < sorted.size() && i < offset + request.get("rows").getAsInt(); i++) {
            Place place = sorted.get(i);
            JsonObject item = place(place, meters(lat, lon, place.lat, place.lon));
            JsonArray inside = new JsonArray();
            for (User user : users.values()) {
                if (Integer.valueOf(place.LI).equals(user.checkedIn)) {
                    inside.add(user.PI);
                }
            }
            item.add("inside", inside);
            list.add(item);
        }
        JsonObject response = ok();
        response.add("locations", list);
        return response;
    }

    private JsonObject checkInByProfile(User me, User user) {
        Place place = user == null || user.checkedIn == null ? null : places.get(user.checkedIn);
        if (place == null) {
            return status("210", "No check-in");
        }
        JsonObject response = place(place, me.lat == null ? 0 : meters(me.lat, me.lon, place.lat, place.lon));
        int inside = 0;
        for (User other : users.values()) {
            if (user.checkedIn.equals(other.checkedIn)) {
                inside++;
            }
        }
        response.addProperty("inside", inside);
        response.add("status", ok().get("status"));
        return response;
    }

    private JsonObject createLocation(User me, JsonObject request) {
        if (isEmpty(string(request, "title"))) {
            return status("500", "A place needs a title");
        }
        Place place = new Place();
        place.LI = nextPlaceId++;
        place.title = string(request, "title");
        place.address = string(request, "address");
        place.lat = request.get("lat").getAsDouble();
        place.lon = request.get("lon").getAsDouble();
        places.put(place.LI, place);
        me.checkedIn = place.LI;
        JsonObject response = ok();
        response.addProperty("LI", place.LI);
        return response;
    }

    private JsonObject place(Place place, double distance) {
        JsonObject item = new JsonObject();
        item.addProperty("LI", place.LI);
        item.addProperty("title", place.title);
        item.addProperty("address", place.address);
        item.addProperty("lat", place.lat);
        item.addProperty("lon", place.lon);
        item.addProperty("distance", distance);
        return item;
    }

    /**
     * Both map services are answered from mapPlaces alone, and any key parameter is ignored. The
     * public Geocoding and Places web services require an API key and return richer results, such
     * as address components and place ids. Nearby search there also pages results twenty at a time
     * with a next-page token, while this answer lists every place within the radius.
     */
    private JsonObject maps(String path, Map<String, String> query) {
        boolean geocode = path.endsWith("/geocode/json");
        // A missing or malformed point throws, which handle turns into HTTP 500 with the exception
        // text; the public services answer HTTP 200 with status INVALID_REQUEST.
        String[] point = query.get(geocode ? "latlng" : "location").split(",");
        final double lat = Double.parseDouble(point[0]);
        final double lon = Double.parseDouble(point[1]);
        List<Place> sorted = new ArrayList<Place>(mapPlaces);
        // Nearby results come out nearest first; the public Places service ranks by prominence
        // unless rankby=distance is asked for.
        sorted.sort(Comparator.comparingDouble(place -> meters(lat, lon, place.lat, place.lon)));
        JsonArray results = new JsonArray();
        for (Place place : sorted) {
            JsonObject result = new JsonObject();
            // Geocoding gives only the single nearest map place's address, however far away it is;
            // the public service returns a list of addresses for the point itself.
            if (geocode) {
                result.addProperty("formatted_address", place.address);
                results.add(result);
                break;
            }
            if (meters(lat, lon, place.lat, place.lon) <= Double.parseDouble(query.get("radius"))) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", place.lat);
                location.addProperty("lng", place.lon);
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                result.addProperty("name", place.title);
                result.addProperty("vicinity", place.address);
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        response.add("results", results);
        return response;
    }

    private User userByField(String field, String value) {
        for (User user : users.values()) {
            if (value != null && value.equalsIgnoreCase(field.equals("email") ? user.email : user.username)) {
                return user;
            }
        }
        return null;
    }

    private List<User> usersById(Set<String> ids) {
        List<User> found = new ArrayList<User>();
        for (String id : ids) {
            if (users.containsKey(id)) {
                found.add(users.get(id));
            }
        }
        return found;
    }

    /** Meters between the two users' last locations; 0 when either is unknown. */
    private static double distance(User from, User to) {
        if (from.lat == null || to.lat == null) {
            return 0;
        }
        return meters(from.lat, from.lon, to.lat, to.lon);
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JsonObject ok() {
        return status("200", "OK");
    }

    private static JsonObject status(String code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("status", status);
        return response;
    }

    private static String code(JsonObject response) {
        return response.getAsJsonObject("status").get("code").getAsString();
    }

    private static String string(JsonObject request, String field) {
        JsonElement value = request.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String lower(String text) {
        return isEmpty(text) ? null : text.toLowerCase(Locale.ENGLISH);
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(keyword);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String body = out.toString(StandardCharsets.UTF_8.name());
        return body.isEmpty() ? "{}" : body;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
