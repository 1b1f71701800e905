package com.galrovik.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own JSON API server: a small in-memory server on
 * 127.0.0.1, seeded from /stub-seed.json, answering the calls the app makes at
 * {@code <address>/<path>} with the models' JSON keys. Parameters come in the query, a form body
 * or a multipart body. Errors answer {"error", "code", "message"} with a 4xx status.
 */
public final class StubServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SITE = "https://app.example";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private int nextId = 1000;

    /** A failed call: its status and message. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json");
        data = JsonParser.parseReader(new InputStreamReader(in, UTF8)).getAsJsonObject();
        in.close();
        // Only the hash of e-mail + password is kept, as the sign-in and the changes send it
        for (JsonObject user : all("users")) {
            user.addProperty("password_hash", sha1Hex(str(user, "email") + user.remove("password").getAsString()));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Starts a server seeded from /stub-seed.json on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** @return "http://127.0.0.1:<port>", the address the app's server setting takes */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The live data: arrays users (with password_hash and following ids), categories, sources,
     * entries and collections (with liked_by, shared_by, comments), reports and shares. Calls
     * change it while holding this server's lock.
     */
    public JsonObject getData() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getAddress());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.matches("userimages/[^/]+") && ex.getRequestMethod().equals("GET")) {
                byte[] file;
                synchronized (this) {
                    file = uploads.get(path.substring(11));
                }
                if (file == null) throw new ApiError(404, "No such file: " + path);
                send(ex, 200, URLConnection.guessContentTypeFromName(path), file);
                return;
            }
            Map<String, String> p = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, p, files);
            else parseForm(new String(body, UTF8), p);
            // The scrape fetches a page, so it runs outside the lock
            reply = path.equals("content/scrape") ? scrape(p.get("url")) : route(ex.getRequestMethod(), path.split("/"), p, files);
        } catch (ApiError e) {
            status = e.status;
            reply = obj("error", e.getMessage(), "code", e.status, "message", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = obj("error", "Bad request: " + e, "code", 400, "message", "Bad request: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JsonElement route(String method, String[] s, Map<String, String> p, Map<String, byte[]> files) {
        JsonObject me = viewer(p);
        // The call's form, ids as "*": e.g. "POST entries/*/like"
        StringBuilder form = new StringBuilder(method).append(' ').append(s[0]);
        for (int i = 1; i < s.length; i++) form.append('/').append(i % 2 == 1 ? "*" : s[i]);
        String call = form.toString();
        if (call.startsWith("GET categories")) {
            if (s.length == 2) return categoryOut(find("categories", "name", s[1]), locale(p), me);
            JsonArray list = new JsonArray();
            for (JsonObject c : all("categories")) list.add(categoryOut(c, locale(p), me));
            return obj("categories", list);
        }
        if (s[0].equals("entries") && s.length > 1) return entryCall(call, find("entries", "id", s[1]), me, p);
        if (s[0].equals("topics") && s.length > 1) return entryCall(call, find("collections", "id", s[1]), me, p);
        JsonObject user = s[0].equals("users") && s.length > 1 ? find("users", "id", s[1]) : null;
        switch (call) {
            case "POST login": return login(p);
            case "POST upload": return upload(need(me), p.get("file"), files.get("file"));
            case "GET search": return search(p);
            case "POST share": return share(need(me), p);
            case "GET content/*": if (s[1].equals("lookup")) return lookup(p.get("id")); break;
            case "GET sources/*": return sourceOut(find("sources", "id", s[1]), locale(p));
            case "GET entries": return stream(p, me);
            case "POST entries": return createEntry(need(me), p);
            case "POST topics": return createCollection(need(me), p);
            case "GET users/*": return userOut(user, me);
            case "PUT users/*": return updateUser(user, me, p);
            case "GET users/*/followers": return usersOut(followersOf(user), me);
            case "GET users/*/following": return usersOut(arr(user, "following"), me);
            case "GET users/*/following/*": return obj("is_following", has(arr(user, "following"), s[3]));
            case "POST users/*/follow": return follow(need(me), user);
            case "GET users/*/suggested": return suggested(user);
            default: break;
        }
        throw new ApiError(404, "No such call: " + method + " /" + join(s));
    }

    /** The calls on one entry (entries/{id}/...) or collection (topics/{id}/...). */
    private JsonObject entryCall(String call, JsonObject item, JsonObject me, Map<String, String> p) {
        switch (call) {
            case "GET entries/*": case "GET topics/*": return contentOut(item, me, null);
            case "POST entries/*/like": case "POST topics/*/like":
                JsonObject liked = obj("liked", toggle(arr(item, "liked_by"), str(need(me), "id")));
                liked.addProperty("like_count", String.valueOf(arr(item, "liked_by").size()));
                return liked;
            case "POST entries/*/report": case "POST topics/*/report":
                data.getAsJsonArray("reports").add(obj("id", str(item, "id"), "type", str(item, "type"),
                        "userID", str(need(me), "id"), "reason", required(p, "reason"), "timestamp", now()));
                return obj("reported", true);
            case "GET entries/*/related": return page(related(item), p, me, false);
            case "POST entries/*/comments":
                // Newest first, as the lists show comments.get(0) as the latest
                JsonArray comments = array(newComment(need(me), required(p, "comment")));
                comments.addAll(arr(item, "comments"));
                item.add("comments", comments);
                item.addProperty("last_updated", now());
                JsonObject out = contentOut(item, me, null);
                return obj("comment_count", out.get("comment_count"), "comments", out.get("comments"));
            default: throw new ApiError(404, "No such call: " + call);
        }
    }

    // ---- Users ----

    /** The signed-in caller (userID + access_token), or null when none is given. */
    private JsonObject viewer(Map<String, String> p) {
        if (p.get("userID") == null) return null;
        JsonObject user = find("users", "id", p.get("userID"));
        if (!str(user, "access_token").equals(p.get("access_token"))) throw new ApiError(401, "Invalid access token");
        return user;
    }

    private static JsonObject need(JsonObject me) {
        if (me == null) throw new ApiError(401, "Please sign in first");
        return me;
    }

    private JsonObject login(Map<String, String> p) {
        String email = decodeBase64(required(p, "email"));
        for (JsonObject user : all("users")) {
            if (str(user, "email").equalsIgnoreCase(email) && str(user, "password_hash").equals(p.get("password"))) {
                return userOut(user, user);
            }
        }
        throw new ApiError(401, "Wrong e-mail or password");
    }

    /** PUT users/{id}: as SettingsActivity sends it (the user's own access_token, no userID); e-mail and password need the old hash. */
    private JsonObject updateUser(JsonObject user, JsonObject me, Map<String, String> p) {
        if (me != null ? me != user : !str(user, "access_token").equals(p.get("access_token"))) throw new ApiError(403, "You can only change your own profile");
        me = user;
        String hash = str(user, "password_hash");
        if (p.containsKey("email")) {
            String email = decodeBase64(p.get("email"));
            if (!hash.equals(p.get("oldemailpass"))) throw new ApiError(403, "The password is wrong");
            for (JsonObject other : all("users")) {
                if (other != user && str(other, "email").equalsIgnoreCase(email)) throw new ApiError(409, "This e-mail address is taken");
            }
            hash = required(p, "newemailpass");
            user.addProperty("email", email);
        }
        if (p.containsKey("password")) {
            if (!hash.equals(p.get("oldpassword"))) throw new ApiError(403, "The old password is wrong");
            hash = p.get("password");
        }
        user.addProperty("password_hash", hash);
        for (String key : new String[] {"displayname", "firstname", "description", "icon"}) {
            if (p.containsKey(key)) user.addProperty(key, p.get(key));
        }
        if (p.containsKey("can_email")) user.add("can_email", JsonParser.parseString(p.get("can_email")));
        return userOut(user, me);
    }

    private JsonObject follow(JsonObject me, JsonObject user) {
        if (me == user) throw new ApiError(400, "You cannot follow yourself");
        return obj("is_following", toggle(arr(me, "following"), str(user, "id")));
    }

    private JsonArray followersOf(JsonObject user) {
        JsonArray ids = new JsonArray();
        for (JsonObject u : all("users")) if (has(arr(u, "following"), str(user, "id"))) ids.add(str(u, "id"));
        return ids;
    }

    /** Users to share with (SuggestedUserModel): those the user follows, then the followers. */
    private JsonObject suggested(JsonObject user) {
        JsonArray ids = arr(user, "following").deepCopy(), list = new JsonArray();
        for (JsonElement id : followersOf(user)) if (!ids.contains(id)) ids.add(id);
        for (JsonElement id : ids) list.add(copy(new JsonObject(), find("users", "id", id.getAsString()), "id", "displayname", "icon", "fbid"));
        return obj("users", list);
    }

    private JsonObject usersOut(JsonArray ids, JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) list.add(userOut(find("users", "id", id.getAsString()), me));
        return obj("users", list);
    }

    /** A user as UserModel reads it; the e-mail (base64), tokens and settings only to the user. */
    private JsonObject userOut(JsonObject user, JsonObject me) {
        String id = str(user, "id");
        JsonObject o = copy(new JsonObject(), user, "id", "displayname", "firstname", "description", "icon", "fbid");
        int shares = 0;
        for (JsonObject item : allContent()) if (has(arr(item, "shared_by"), id)) shares++;
        o.addProperty("follower_count", String.valueOf(followersOf(user).size()));
        o.addProperty("following_count", String.valueOf(arr(user, "following").size()));
        o.addProperty("share_count", String.valueOf(shares));
        o.addProperty("followed", me != null && has(arr(me, "following"), id));
        if (me == user) {
            copy(o, user, "access_token", "auth_token");
            o.addProperty("email", Base64.getEncoder().encodeToString(str(user, "email").getBytes(UTF8)));
            o.add("can_email", user.get("can_email"));
        }
        return o;
    }

    // ---- Content ----

    private List<JsonObject> allContent() {
        List<JsonObject> list = all("entries");
        list.addAll(all("collections"));
        return list;
    }

    private JsonObject lookup(String id) {
        String[][] kinds = {{"entries", "entry"}, {"collections", "topic"}, {"sources", "source"}, {"users", "profile"}};
        for (String[] kind : kinds) {
            for (JsonObject o : all(kind[0])) if (str(o, "id").equals(id)) return obj("type", kind[1]);
        }
        throw new ApiError(404, "No content with id " + id);
    }

    /** GET entries: a scope's stream (trending, category, source, topic, user), or the feed. */
    private JsonObject stream(Map<String, String> p, JsonObject me) {
        String scope = p.get("scope"), id = p.get("scopeID"), locale = locale(p);
        List<JsonObject> items = new ArrayList<JsonObject>();
        if ("topic".equals(scope)) {
            for (JsonElement e : arr(find("collections", "id", id), "entries")) items.add(find("entries", "id", e.getAsString()));
            return page(items, p, me, false);
        }
        if ("category".equals(scope)) find("categories", "name", id);
        else if ("source".equals(scope)) find("sources", "id", id);
        else if ("user".equals(scope)) find("users", "id", id);
        else if (scope != null && !scope.equals("trending")) throw new ApiError(400, "Unknown scope " + scope);
        for (JsonObject item : allContent()) {
            if ("user".equals(scope) ? has(arr(item, "shared_by"), id) : locale.equals(str(item, "locale"))
                    && ("category".equals(scope) ? has(arr(item, "categories"), id) : !"source".equals(scope) || id.equals(str(item, "source")))) {
                items.add(item);
            }
        }
        // Trending (also the signed-out feed) ranks by likes, comments and shares; the rest is newest first
        final boolean trending = "trending".equals(scope) || (scope == null && me == null);
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byScore = trending ? score(b) - score(a) : 0;
                return byScore != 0 ? byScore : str(b, "date_posted").compareTo(str(a, "date_posted"));
            }
        });
        return page(items, p, me, scope == null || trending);
    }

    private static int score(JsonObject item) {
        return 2 * arr(item, "liked_by").size() + arr(item, "comments").size() + arr(item, "shared_by").size();
    }

    /** Why an item is in someone's stream, as the adapters read "bucket"; none for a popular one (both clients' default). */
    private String bucket(JsonObject item, JsonObject me) {
        if (me != null) {
            for (JsonObject share : all("shares")) {
                if (str(item, "id").equals(str(share, "id")) && has(arr(share, "users"), str(me, "id"))) return "private";
            }
            for (JsonElement by : arr(item, "shared_by")) if (has(arr(me, "following"), by.getAsString())) return "friend";
        }
        return arr(item, "comments").size() > 0 ? "conversation" : null;
    }

    /** One page (page from 0, limit) of the items, as {"content": [...]}. */
    private JsonObject page(List<JsonObject> items, Map<String, String> p, JsonObject me, boolean buckets) {
        int limit = p.get("limit") != null ? Integer.parseInt(p.get("limit")) : 10;
        int from = (p.get("page") != null ? Integer.parseInt(p.get("page")) : 0) * limit;
        JsonArray content = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + limit); i++) {
            content.add(contentOut(items.get(i), me, buckets ? bucket(items.get(i), me) : null));
        }
        return obj("content", content);
    }

    /** Other items of the locale sharing a category, or entries of the same source. */
    private List<JsonObject> related(JsonObject item) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject other : allContent()) {
            if (other == item || !str(item, "locale").equals(str(other, "locale"))) continue;
            boolean near = str(item, "source").equals(str(other, "source"));
            for (JsonElement c : arr(item, "categories")) near |= has(arr(other, "categories"), c.getAsString());
            if (near) list.add(other);
        }
        return list;
    }

    /** An entry as TopicModel reads it, a collection as CollectionModel does. */
    private JsonObject contentOut(JsonObject item, JsonObject me, String bucket) {
        boolean entry = "entry".equals(str(item, "type"));
        String id = str(item, "id");
        JsonArray categories = arr(item, "categories"), sharedBy = new JsonArray();
        JsonObject o = copy(new JsonObject(), item, "id", "type", "title", "description", "icon", "url");
        o.add("categories", categories);
        o.add("date_posted", date(str(item, "date_posted")));
        o.add("last_updated", date(str(item, "last_updated")));
        if (item.has("featured_expiration")) o.add("featured_expiration", date(str(item, "featured_expiration")));
        o.addProperty("href", (entry ? "entries/" : "topics/") + id);
        o.addProperty("permalink", "/" + str(item, "locale") + "/" + (categories.size() > 0 ? categories.get(0).getAsString() : "uncategorized")
                + "/" + slug(str(item, "title")) + "-" + id);
        o.addProperty("like_count", String.valueOf(arr(item, "liked_by").size()));
        o.addProperty("is_liked", me != null && has(arr(item, "liked_by"), str(me, "id")));
        for (JsonElement u : arr(item, "shared_by")) sharedBy.add(userOut(find("users", "id", u.getAsString()), null));
        o.add("shared_by", sharedBy);
        if (bucket != null) o.addProperty("bucket", bucket);
        if (entry) {
            o.add("source", sourceOut(find("sources", "id", str(item, "source")), str(item, "locale")));
            JsonArray comments = new JsonArray();
            for (JsonObject c : objects(arr(item, "comments"))) {
                comments.add(obj("comment", str(c, "comment"), "poster", userOut(find("users", "id", str(c, "poster")), null),
                        "timestamp", date(str(c, "timestamp"))));
            }
            o.addProperty("comment_count", String.valueOf(comments.size()));
            o.add("comments", comments);
        } else {
            JsonArray images = new JsonArray();
            for (JsonElement e : arr(item, "entries")) {
                String icon = str(find("entries", "id", e.getAsString()), "icon");
                if (icon != null && images.size() < 4) images.add(icon);
            }
            o.addProperty("entry_count", String.valueOf(arr(item, "entries").size()));
            o.add("images", images);
        }
        return o;
    }

    private JsonObject categoryOut(JsonObject category, String locale, JsonObject me) {
        JsonObject names = category.getAsJsonObject("locales");
        JsonObject o = copy(new JsonObject(), category, "name", "icon");
        o.addProperty("locale", locale);
        copy(o, names.getAsJsonObject(names.has(locale) ? locale : "en"), "title", "locale_name", "description");
        if (category.has("manager")) o.add("manager", userOut(find("users", "id", str(category, "manager")), me));
        return o;
    }

    private static JsonObject sourceOut(JsonObject source, String locale) {
        JsonObject o = copy(new JsonObject(), source, "id", "name", "url");
        o.addProperty("permalink", "/" + locale + "/domain/" + slug(str(source, "name")) + "-" + str(source, "id"));
        return o;
    }

    private JsonObject newComment(JsonObject me, String text) {
        return obj("comment", text, "poster", str(me, "id"), "timestamp", now());
    }

    /** POST share: the item goes from the caller to the given users (and e-mail addresses). */
    private JsonObject share(JsonObject me, Map<String, String> p) {
        String id = required(p, "id");
        JsonObject item = null;
        for (JsonObject candidate : allContent()) if (str(candidate, "id").equals(id)) item = candidate;
        if (item == null) throw new ApiError(404, "No content with id " + id);
        JsonArray users = JsonParser.parseString(p.containsKey("users") ? p.get("users") : "[]").getAsJsonArray();
        JsonArray emails = JsonParser.parseString(p.containsKey("emails") ? p.get("emails") : "[]").getAsJsonArray();
        for (JsonElement u : users) find("users", "id", u.getAsString());
        if (users.size() + emails.size() == 0) throw new ApiError(400, "Nobody to share with");
        data.getAsJsonArray("shares").add(obj("id", id, "from", str(me, "id"), "users", users, "emails", emails, "timestamp", now()));
        if (!has(arr(item, "shared_by"), str(me, "id"))) arr(item, "shared_by").add(str(me, "id"));
        return obj("shared", users.size() + emails.size());
    }

    /** POST entries, from ContributeTopicFragment's fields (a scraped link or an uploaded image). */
    private JsonObject createEntry(JsonObject me, Map<String, String> p) {
        JsonObject e = newItem("entry", me, p, p.containsKey("headline") ? p.get("headline") : required(p, "title"));
        String link = p.containsKey("canonical_url") ? p.get("canonical_url") : required(p, "icon");
        e.addProperty("url", link);
        e.addProperty("source", sourceFor(p.containsKey("source_url") ? p.get("source_url") : link, p.get("source")));
        if (p.get("comment") != null && !p.get("comment").isEmpty()) arr(e, "comments").add(newComment(me, p.get("comment")));
        List<JsonObject> parents = new ArrayList<JsonObject>();
        for (String parent : list(p.get("is_part_of"))) parents.add(find("collections", "id", parent));
        for (JsonObject parent : parents) {
            arr(parent, "entries").add(str(e, "id"));
            parent.addProperty("last_updated", now());
        }
        data.getAsJsonArray("entries").add(e);
        return contentOut(e, me, null);
    }

    /** POST topics, from ContributeCollectionFragment's fields. */
    private JsonObject createCollection(JsonObject me, Map<String, String> p) {
        JsonObject c = newItem("topic", me, p, required(p, "title"));
        c.add("entries", new JsonArray());
        data.getAsJsonArray("collections").add(c);
        return contentOut(c, me, null);
    }

    private JsonObject newItem(String type, JsonObject me, Map<String, String> p, String title) {
        JsonArray categories = new JsonArray();
        for (String name : list(required(p, "categories"))) categories.add(str(find("categories", "name", name), "name"));
        return obj("id", String.valueOf(nextId++), "type", type, "locale", locale(p), "categories", categories, "title", title,
                "description", required(p, "description"), "icon", required(p, "icon"), "date_posted", now(), "last_updated", now(),
                "shared_by", array(new JsonPrimitive(str(me, "id"))), "liked_by", new JsonArray(), "comments", new JsonArray());
    }

    /** The id of the source on the link's host, added when new. */
    private String sourceFor(String link, String name) {
        String host = host(link);
        for (JsonObject s : all("sources")) if (host(str(s, "url")).equalsIgnoreCase(host)) return str(s, "id");
        String id = String.valueOf(nextId++);
        data.getAsJsonArray("sources").add(obj("id", id, "name", name != null ? name : host,
                "url", link.matches("(?i)^[a-z]+://.*") ? link.replaceAll("(?i)^([a-z]+://[^/?#]+).*$", "$1") : SITE));
        return id;
    }

    private static String host(String link) {
        return link.replaceAll("(?i)^[a-z]+://([^/?#]+).*$", "$1");
    }

    private JsonObject upload(JsonObject me, String filename, byte[] bytes) {
        if (bytes == null || bytes.length == 0) throw new ApiError(400, "No file was sent");
        String name = str(me, "id") + "-" + (nextId++) + "-" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, bytes);
        return obj("uploadFile", "/userimages/" + name);
    }

    // ---- Search ----

    /** GET search: items whose title, then text, holds q (10 a page); sources as promotions. */
    private JsonObject search(Map<String, String> p) {
        String q = required(p, "q").trim(), needle = q.toLowerCase(Locale.ROOT);
        int page = p.get("page") != null ? Integer.parseInt(p.get("page")) : 0;
        List<JsonObject> found = new ArrayList<JsonObject>(), inText = new ArrayList<JsonObject>();
        for (JsonObject item : allContent()) {
            if (str(item, "title").toLowerCase(Locale.ROOT).contains(needle)) found.add(item);
            else if (String.valueOf(str(item, "description")).toLowerCase(Locale.ROOT).contains(needle)) inText.add(item);
        }
        found.addAll(inText);
        JsonArray items = new JsonArray(), promotions = new JsonArray();
        for (JsonObject item : found.subList(Math.min(found.size(), page * 10), Math.min(found.size(), page * 10 + 10))) {
            String link = SITE + contentOut(item, null, null).get("permalink").getAsString();
            JsonObject pagemap = item.has("icon") ? obj("thumbnail", array(obj("src", str(item, "icon")))) : new JsonObject();
            items.add(obj("link", link, "htmlTitle", mark(str(item, "title"), q), "htmlSnippet", mark(String.valueOf(str(item, "description")), q),
                    "htmlFormattedUrl", mark(link, q), "pagemap", pagemap));
        }
        for (JsonObject source : page == 0 ? all("sources") : new ArrayList<JsonObject>()) {
            if (str(source, "name").toLowerCase(Locale.ROOT).contains(needle)) {
                promotions.add(obj("displayLink", host(str(source, "url")), "htmlTitle", mark(str(source, "name"), q), "link", str(source, "url")));
            }
        }
        return obj("items", items, "promotions", promotions);
    }

    /** HTML-escaped text with the query in bold. */
    private static String mark(String text, String q) {
        String escaped = q.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return Pattern.compile(Pattern.quote(escaped), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).replaceAll("<b>$0</b>");
    }

    // ---- Scrape ----

    /** GET content/scrape (ScrapeModel): fetches the page and reads its title, description and images. */
    private JsonObject scrape(String url) {
        if (url == null || !url.matches("(?i)https?://.+")) throw new ApiError(400, "Not a web address: " + url);
        String html;
        URL base;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (c.getResponseCode() >= 400) throw new ApiError(400, "The page answered " + c.getResponseCode());
            base = c.getURL();
            Matcher charset = Pattern.compile("(?i)charset=([\\w.-]+)").matcher(String.valueOf(c.getContentType()));
            html = new String(readAll(c.getInputStream()), charset.find() ? Charset.forName(charset.group(1)) : UTF8);
        } catch (IOException e) {
            throw new ApiError(400, "Could not fetch the page: " + e);
        }
        Map<String, String> meta = new HashMap<String, String>();
        for (Matcher tags = Pattern.compile("(?is)<meta\\s[^>]*>").matcher(html); tags.find(); ) {
            Map<String, String> attrs = attributes(tags.group());
            String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            if (key != null && attrs.get("content") != null && !meta.containsKey(key.toLowerCase(Locale.ROOT))) {
                meta.put(key.toLowerCase(Locale.ROOT), attrs.get("content"));
            }
        }
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        List<String> sources = new ArrayList<String>();
        if (meta.containsKey("og:image")) sources.add(meta.get("og:image"));
        for (Matcher imgs = Pattern.compile("(?is)<img\\s[^>]*>").matcher(html); imgs.find(); ) {
            String src = attributes(imgs.group()).get("src");
            if (src != null && !src.startsWith("data:")) sources.add(src);
        }
        JsonArray images = new JsonArray();
        for (String src : sources) {
            try {
                JsonPrimitive image = new JsonPrimitive(new URL(base, src.replace("&amp;", "&")).toString());
                if (!images.contains(image)) images.add(image);
            } catch (MalformedURLException e) {
                // not an image address
            }
        }
        JsonObject d = obj("title", meta.containsKey("og:title") ? meta.get("og:title") : title.find() ? title.group(1).replaceAll("\\s+", " ").trim() : null,
                "description", meta.containsKey("og:description") ? meta.get("og:description") : meta.get("description"),
                "images", images, "url", meta.containsKey("og:url") ? meta.get("og:url") : base.toString(),
                "source", obj("name", meta.containsKey("og:site_name") ? meta.get("og:site_name") : base.getHost(),
                        "url", base.getProtocol() + "://" + base.getAuthority()));
        boolean stored = false;
        synchronized (this) {
            for (JsonObject e : all("entries")) stored |= url.equals(str(e, "url"));
        }
        return obj("data", d, "onServer", stored);
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<String, String>();
        for (Matcher a = Pattern.compile("(?is)([a-z:_-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").matcher(tag); a.find(); ) {
            String v = a.group(2);
            attrs.put(a.group(1).toLowerCase(Locale.ROOT), v.matches("(?s)([\"']).*\\1") ? v.substring(1, v.length() - 1) : v);
        }
        return attrs;
    }

    // ---- Helpers ----

    private List<JsonObject> all(String kind) {
        return objects(data.getAsJsonArray(kind));
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject find(String kind, String key, String value) {
        for (JsonObject o : all(kind)) if (str(o, key).equals(value)) return o;
        throw new ApiError(404, "No such item in " + kind + ": " + value);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The array under the key, added empty when missing. */
    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static boolean has(JsonArray a, String value) {
        return a.contains(new JsonPrimitive(value));
    }

    /** Adds the value, or removes it when present; true when it is now in. */
    private static boolean toggle(JsonArray a, String value) {
        if (a.remove(new JsonPrimitive(value))) return false;
        a.add(value);
        return true;
    }

    /** An object of key, value pairs (strings, numbers, booleans or JSON). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v == null ? null : new JsonPrimitive((String) v));
        }
        return o;
    }

    private static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
        for (String key : keys) if (from.has(key)) to.add(key, from.get(key));
        return to;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray a = new JsonArray();
        a.add(element);
        return a;
    }

    /** "[a, b]" (as the app sends lists) to its items. */
    private static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        for (String item : String.valueOf(value).replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
            item = item.trim().replaceAll("^\"|\"$", "");
            if (value != null && !item.isEmpty()) items.add(item);
        }
        return items;
    }

    private static String required(Map<String, String> p, String key) {
        if (p.get(key) == null || p.get(key).trim().isEmpty()) throw new ApiError(400, "Missing " + key);
        return p.get(key);
    }

    private static String locale(Map<String, String> p) {
        return p.get("locale") != null ? p.get("locale") : "en";
    }

    /** The server's date form, as PHPDateTime parses it. */
    private static JsonObject date(String value) {
        return obj("date", value, "timezone", "+0000");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date()) + ".000000";
    }

    private static String slug(String text) {
        String slug = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "item" : slug;
    }

    private static String join(String[] parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) b.append(b.length() > 0 ? "/" : "").append(part);
        return b.toString();
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodeBase64(String value) {
        try {
            return new String(Base64.getDecoder().decode(value.trim()), UTF8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Not base64: " + value);
        }
    }

    private static void parseForm(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Form fields go to p; a file part puts its file name in p and its bytes in files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + type.replaceAll("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1")).getBytes(UTF8);
        for (int at = indexOf(body, delimiter, 0), next; at >= 0; at = next) {
            int start = at + delimiter.length + 2;
            next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            String head = new String(body, start, headEnd - start, UTF8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            boolean file = filename.find();
            if (!name.find()) continue;
            if (file) files.put(name.group(1), content);
            p.put(name.group(1), file ? filename.group(1) : new String(content, UTF8));
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
