// Stand-in for Instagram's web and mobile servers, which cannot be reached here: an HTTPS server
// on 127.0.0.1:443 with its own certificate for i.instagram.com and www.instagram.com
// (stubs/server.p12; the app's JVM trusts stubs/trust.p12 and resolves both names through
// stubs/hosts). Its state lives in memory, seeded from stubs/instagram-data.json, and every
// answer is computed from that state; actions change it. Signed bodies are read, not verified.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers both the web pages and the mobile API from the same in-memory tables; every request is
 * handled under the instance lock, the same lock the public test methods take, so a test never
 * sees a half-applied change.
 */
public class InstagramServer {

    /**
     * Query ids the app sends to graphql; graphql() picks the reply shape by comparing against
     * them, and any id matching none of the follow, user media or location ids is handled as a
     * hashtag query.
     */
    static final String FOLLOWS_QUERY = "17874545323001329";
    static final String FOLLOWERS_QUERY = "17851374694183129";
    static final String LOCATION_QUERY = "17865274345132052";
    static final String HASHTAG_QUERY = "17875800862117404";
    static final String USER_MEDIA_QUERY = "17888483320059182";
    /**
     * Comments per page on the mobile comments endpoint, fixed and not limited by maxPageSize.
     */
    static final int COMMENTS_PAGE = 2;

    /**
     * Accounts by pk in seed order; search walks this order, so it decides which matches fill a
     * page first.
     */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /**
     * Each relation is one "from>to" string of pks, so the two directions are separate entries;
     * readers split on '>', so pks must not contain it.
     */
    private final Set<String> follows = new HashSet<>();
    private final Set<String> blocks = new HashSet<>();
    /**
     * Pending follow requests, same encoding; friendship create adds here instead of to follows
     * when the target account is private.
     */
    private final Set<String> requests = new HashSet<>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<>();
    private final Map<String, JSONObject> places = new LinkedHashMap<>();
    private final Map<String, JSONObject> hashtags = new LinkedHashMap<>();
    /**
     * Session cookie value to viewer pk; filled only by login and never removed.
     */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private int requestsPerMinute;
    private int maxPageSize;
    /**
     * Start of the current 60 s rate window and the requests counted in it; the first request ever
     * opens a window because the start is 0.
     */
    private long windowStart;
    private int windowRequests;
    private HttpsServer server;

    /** Loads the seed and serves it on 127.0.0.1:443. */
    public static InstagramServer start() throws Exception {
        // The seed is loaded before the socket opens, so no request can see empty tables.
        InstagramServer standIn = new InstagramServer();
        standIn.load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/instagram-data.json")), StandardCharsets.UTF_8)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and asks clients for
        // none.
        tls.init(kmf.getKeyManagers(), null, null);
        // A backlog of 0 leaves the system default.
        standIn.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One context covers every path; handle() does all routing.
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Any missing required key throws JSONException and start() fails; a later seed entry with the
     * same pk, id or name replaces the earlier one in its map.
     */
    private void load(JSONObject seed) throws JSONException {
        requestsPerMinute = seed.getInt("requestsPerMinute");
        maxPageSize = seed.getInt("maxPageSize");
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("pk"), list.getJSONObject(i));
        }
        readEdges(seed.getJSONArray("follows"), follows);
        readEdges(seed.getJSONArray("blocks"), blocks);
        readEdges(seed.getJSONArray("requests"), requests);
        readById(seed.getJSONArray("posts"), "id", posts);
        readById(seed.getJSONArray("places"), "pk", places);
        readById(seed.getJSONArray("hashtags"), "name", hashtags);
    }

    /**
     * Each edge is a two-element array [from, to]; for example ["1","2"] is stored as "1>2".
     */
    private static void readEdges(JSONArray edges, Set<String> into) throws JSONException {
        for (int i = 0; i < edges.length(); i++) {
            into.add(edges.getJSONArray(i).getString(0) + ">" + edges.getJSONArray(i).getString(1));
        }
    }

    private static void readById(JSONArray items, String key, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            into.put(items.getJSONObject(i).getString(key), items.getJSONObject(i));
        }
    }

    // State, for the tests that check what the app did on the server.

    public synchronized boolean follows(String from, String to) {
        // Direction matters: follows("1","2") and follows("2","1") test different entries.
        return follows.contains(from + ">" + to);
    }

    public synchronized void setFollows(String from, String to, boolean following) {
        if (following) {
            follows.add(from + ">" + to);
        } else {
            follows.remove(from + ">" + to);
        }
    }

    /** An account blocks another, which ends the follows between them. */
    public synchronized void block(String from, String to) {
        // Pending requests between the two accounts are left as they are.
        blocks.add(from + ">" + to);
        follows.remove(from + ">" + to);
        follows.remove(to + ">" + from);
    }

    public synchronized void setRequestsPerMinute(int budget) {
        // Resetting the count lets a test change the budget mid-run without earlier requests
        // counting against it; the window start is kept.
        requestsPerMinute = budget;
        windowRequests = 0;
    }

    /** The direct messages sent, each as {from, to, text}. */
    public synchronized List<String[]> getMessages() {
        // A copy, so a test can iterate it while the server keeps adding messages.
        return new ArrayList<>(messages);
    }

    // Routing: the mobile API lives under /api/v1/ (i.instagram.com), the rest is the web site.

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            // The body is read before taking the lock, so a slow upload does not hold up other
            // requests.
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                // Both login paths come before the budget check, so signing in is never answered
                // with 429 and does not use up the budget.
                if (path.equals("/accounts/login/")) {
                    sendHtml(exchange, 200, loginPage(""));
                } else if (path.equals("/accounts/login/ajax/")) {
                    login(exchange, parseForm(body));
                } else if (overBudget()) {
                    sendJson(exchange, 429, fail("Please wait a few minutes before you try again."));
                } else if (path.startsWith("/api/v1/")) {
                    api(exchange, path.substring("/api/v1/".length()), query, body);
                } else {
                    web(exchange, path, query);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an unknown pk or a missing numeric parameter, becomes a 500
            // whose message is the exception text.
            e.printStackTrace();
            sendJson(exchange, 500, "{\"status\":\"fail\",\"message\":\"" + e + "\"}");
        } finally {
            // Closing in finally ends the exchange on every path, including the bodiless 302 from
            // login.
            exchange.close();
        }
    }

    /**
     * Fixed window: the first call 60 s or more after the window start opens a new one. With a
     * budget of 3, calls 1 to 3 in a window pass, call 4 is refused, and each later call in that
     * window is counted too and stays refused.
     */
    private boolean overBudget() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 60000) {
            windowStart = now;
            windowRequests = 0;
        }
        return ++windowRequests > requestsPerMinute;
    }

    /**
     * Only the first sessionid pair is looked at; a missing cookie or an unknown id gives null,
     * which the handlers treat as not logged in.
     */
    private String viewer(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("sessionid")) {
                return sessions.get(pair[1]);
            }
        }
        return null;
    }

    // The web site: the login page and form, the home page, profiles and graphql pages.

    private String loginPage(String error) {
        return "<html><head><title>Login</title></head><body><form method=\"post\" action=\"/accounts/login/ajax/\">"
                + "<p>" + error + "</p><input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Log in</button></form></body></html>";
    }

    /**
     * A missing username or wrong password gives the login page again with status 200, so failure
     * shows only in the body and the missing redirect.
     */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        JSONObject account = findByUsername(form.get("username"));
        if (account == null || !account.optString("password").equals(form.get("password"))) {
            sendHtml(exchange, 200, loginPage("The password you entered is incorrect."));
            return;
        }
        // A fresh random session each login; earlier sessions of the same account stay valid.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account.getString("pk"));
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        // csrftoken and mid are random and are not read anywhere in this server.
        exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "mid=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        exchange.getResponseHeaders().add("Location", "https://www.instagram.com/");
        // Length -1 sends the 302 with no body.
        exchange.sendResponseHeaders(302, -1);
    }

    private void web(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        String viewer = viewer(exchange);
        // Without a session the home page is the login form; with one it embeds window._sharedData
        // holding the viewer's username and picture URL.
        if (path.equals("/")) {
            if (viewer == null) {
                sendHtml(exchange, 200, loginPage(""));
                return;
            }
            JSONObject user = accounts.get(viewer);
            JSONObject shared = new JSONObject().put("config", new JSONObject().put("viewer",
                    new JSONObject().put("username", user.getString("username")).put("profile_pic_url", picture(viewer))));
            sendHtml(exchange, 200, "<html><head><title>Instagram</title></head><body><script type=\"text/javascript\">window._sharedData = "
                    + shared + ";</script></body></html>");
        } else if (path.equals("/graphql/query") || path.equals("/graphql/query/")) {
            if (viewer == null) {
                sendJson(exchange, 403, fail("login_required"));
                return;
            }
            sendJson(exchange, 200, graphql(query).toString());
        } else if (query.containsKey("__a") && findByUsername(path.replace("/", "")) != null) {
            String pk = findByUsername(path.replace("/", "")).getString("pk");
            JSONObject user = shortUser(pk).put("id", pk)
                    .put("followed_by", new JSONObject().put("count", countEdges(follows, null, pk)))
                    .put("follows", new JSONObject().put("count", countEdges(follows, pk, null)))
                    .put("media", new JSONObject().put("count", postsOf(pk).size()));
            sendJson(exchange, 200, new JSONObject().put("user", user).toString());
        } else {
            sendJson(exchange, 404, fail("Page not found"));
        }
    }

    private JSONObject graphql(Map<String, String> query) throws JSONException {
        String queryId = query.get("query_id");
        // Both lists come from the follows set: for FOLLOWS_QUERY the given id is the first end
        // and the nodes are the second ends, for FOLLOWERS_QUERY the reverse.
        if (FOLLOWS_QUERY.equals(queryId) || FOLLOWERS_QUERY.equals(queryId)) {
            String pk = query.get("id");
            boolean outgoing = FOLLOWS_QUERY.equals(queryId);
            List<JSONObject> nodes = new ArrayList<>();
            for (String edge : follows) {
                String[] ends = edge.split(">");
                if (ends[outgoing ? 0 : 1].equals(pk)) {
                    nodes.add(shortUser(ends[outgoing ? 1 : 0]).put("id", ends[outgoing ? 1 : 0]));
                }
            }
            // Sorting by id fixes the order across calls, which the index cursors need because
            // follows is a HashSet; ids compare as strings, so "10" sorts before "9".
            nodes.sort((a, b) -> a.optString("id").compareTo(b.optString("id")));
            // These two queries take first and after as plain query parameters, the others from
            // the variables JSON; a missing first throws and is answered with 500.
            JSONObject page = page(nodes, Integer.parseInt(query.get("first")), query.get("after"));
            return data("user", outgoing ? "edge_follow" : "edge_followed_by", page);
        }
        JSONObject variables = new JSONObject(query.get("variables"));
        int first = variables.getInt("first");
        String after = variables.optString("after", null);
        List<JSONObject> nodes = new ArrayList<>();
        if (USER_MEDIA_QUERY.equals(queryId)) {
            List<JSONObject> own = postsOf(variables.getString("id"));
            // postsOf keeps seed order, so walking it backwards puts the last-seeded post first.
            for (int i = own.size() - 1; i >= 0; i--) {
                nodes.add(mediaNode(own.get(i)));
            }
            return data("user", "edge_owner_to_timeline_media", page(nodes, first, after));
        }
        boolean location = LOCATION_QUERY.equals(queryId);
        JSONObject owner = location ? places.get(variables.getString("id")) : hashtags.get(variables.getString("tag_name"));
        // An unknown place or tag gives an empty page with count 0 rather than an error.
        if (owner != null) {
            JSONArray ids = owner.getJSONArray("posts");
            for (int i = 0; i < ids.length(); i++) {
                nodes.add(mediaNode(posts.get(ids.getString(i))));
            }
        }
        return data(location ? "location" : "hashtag", location ? "edge_location_to_media" : "edge_hashtag_to_media", page(nodes, first, after));
    }

    /**
     * Like and comment counts are the lengths of the post's likers and commenters arrays, so they
     * match what the likers and comments endpoints list.
     */
    private JSONObject mediaNode(JSONObject post) throws JSONException {
        String id = post.getString("id");
        return new JSONObject().put("id", id).put("owner", new JSONObject().put("id", post.getString("owner")))
                .put("is_video", false).put("display_url", "https://www.instagram.com/p/" + id + "/media/")
                .put("thumbnail_src", "https://www.instagram.com/p/" + id + "/thumbnail/")
                .put("edge_media_preview_like", new JSONObject().put("count", post.getJSONArray("likers").length()))
                .put("edge_media_to_comment", new JSONObject().put("count", post.getJSONArray("commenters").length()));
    }

    // A cursor is the index of the next node.
    private JSONObject page(List<JSONObject> nodes, int first, String after) throws JSONException {
        int from = after == null ? 0 : Integer.parseInt(after);
        // A page holds at most min(first, maxPageSize) nodes. With 5 nodes, first 3 and
        // maxPageSize 2: no cursor gives nodes 0 and 1 with end_cursor "2"; after "2" gives 2 and
        // 3 with "4"; after "4" gives node 4, has_next_page false and a JSON null cursor. count is
        // always the total, not the page size.
        int to = Math.min(nodes.size(), from + Math.min(first, maxPageSize));
        JSONArray edges = new JSONArray();
        for (int i = from; i < to; i++) {
            edges.put(new JSONObject().put("node", nodes.get(i)));
        }
        return new JSONObject().put("count", nodes.size()).put("edges", edges).put("page_info",
                new JSONObject().put("has_next_page", to < nodes.size()).put("end_cursor", to < nodes.size() ? String.valueOf(to) : JSONObject.NULL));
    }

    /**
     * Nests a page as {status, data: {root: {edge: page}}}, for example data.user.edge_follow for
     * the follows query.
     */
    private static JSONObject data(String root, String edge, JSONObject page) throws JSONException {
        return new JSONObject().put("status", "ok").put("data", new JSONObject().put(root, new JSONObject().put(edge, page)));
    }

    // The mobile API.

    private void api(HttpExchange exchange, String path, Map<String, String> query, String body) throws IOException, JSONException {
        String viewer = viewer(exchange);
        // For example "friendships/create/123" splits into ["friendships", "create", "123"],
        // giving the action and the target pk.
        String[] parts = path.split("/");
        // users/{pk}/info is answered before the login check, so it works without a session.
        if (parts[0].equals("users") && parts.length == 3 && parts[2].equals("info")) {
            userInfo(exchange, viewer, parts[1]);
            return;
        }
        if (viewer == null) {
            sendJson(exchange, 403, fail("login_required"));
            return;
        }
        JSONObject answer = new JSONObject().put("status", "ok");
        if (parts[0].equals("friendships")) {
            friendship(viewer, parts[1], parts[2], answer);
        } else if (path.startsWith("direct_v2/threads/broadcast/text")) {
            Map<String, String> form = parseForm(body);
            // recipient_users is a JSON array of arrays, and only the first pk of the first inner
            // array is recorded; [["5"]] records "5".
            messages.add(new String[]{viewer, new JSONArray(form.get("recipient_users")).getJSONArray(0).getString(0), form.get("text")});
        } else if (parts[0].equals("media") && parts[2].equals("likers")) {
            JSONArray users = new JSONArray();
            JSONArray likers = posts.get(parts[1]).getJSONArray("likers");
            for (int i = 0; i < likers.length(); i++) {
                users.put(shortUser(likers.getString(i)));
            }
            answer.put("users", users);
        } else if (parts[0].equals("media") && parts[2].equals("comments")) {
            comments(posts.get(parts[1]).getJSONArray("commenters"), query.get("max_id"), answer);
        } else if (parts[0].equals("media") && parts[2].equals("info")) {
            JSONObject post = posts.get(parts[1]);
            answer.put("items", new JSONArray().put(new JSONObject().put("id", post.getString("id")).put("user", shortUser(post.getString("owner")))));
        } else if (path.startsWith("fbsearch/places")) {
            JSONArray items = new JSONArray();
            for (JSONObject place : places.values()) {
                // Case-insensitive substring match on the place name; a request without query
                // throws and gets 500.
                if (place.getString("name").toLowerCase().contains(query.get("query").toLowerCase())) {
                    items.put(new JSONObject().put("location", new JSONObject().put("pk", place.getString("pk")).put("name", place.getString("name"))));
                }
            }
            answer.put("items", items);
        } else if (path.startsWith("users/search")) {
            search(viewer, query, answer);
        } else {
            // Unknown paths reach here only after the login check, so a client without a session
            // gets 403 even for them.
            sendJson(exchange, 404, fail("Page not found"));
            return;
        }
        sendJson(exchange, 200, answer.toString());
    }

    private void userInfo(HttpExchange exchange, String viewer, String pk) throws IOException, JSONException {
        // A visitor without a session sees any account; a blocked viewer sees none.
        if (!accounts.containsKey(pk) || (viewer != null && blocks.contains(pk + ">" + viewer))) {
            sendJson(exchange, 404, fail("User not found"));
            return;
        }
        JSONObject user = shortUser(pk).put("follower_count", countEdges(follows, null, pk))
                .put("following_count", countEdges(follows, pk, null)).put("media_count", postsOf(pk).size());
        sendJson(exchange, 200, new JSONObject().put("status", "ok").put("user", user).toString());
    }

    private void friendship(String viewer, String action, String target, JSONObject answer) throws JSONException {
        String edge = viewer + ">" + target;
        // create does nothing when the target has blocked the viewer, so the reply shows following
        // false; for a private target it files a request, so following stays false and
        // outgoing_request turns true.
        if (action.equals("create") && !blocks.contains(target + ">" + viewer)) {
            (accounts.get(target).optBoolean("private") ? requests : follows).add(edge);
        } else if (action.equals("destroy")) {
            // destroy removes both a follow and a pending request from viewer to target.
            follows.remove(edge);
            requests.remove(edge);
        } else if (action.equals("block")) {
            blocks.add(edge);
            // Follows in both directions end, but pending requests stay.
            follows.remove(edge);
            follows.remove(target + ">" + viewer);
        } else if (action.equals("unblock")) {
            // unblock does not bring back the follows that block removed.
            blocks.remove(edge);
        }
        // Status is read after the change, so the reply shows the result; an unknown action only
        // reports, and an unknown target throws when its account is read, giving 500.
        answer.put("friendship_status", new JSONObject().put("following", follows.contains(edge))
                .put("followed_by", follows.contains(target + ">" + viewer)).put("blocking", blocks.contains(edge))
                .put("outgoing_request", requests.contains(edge)).put("is_private", accounts.get(target).optBoolean("private")));
    }

    private void comments(JSONArray commenters, String maxId, JSONObject answer) throws JSONException {
        // max_id is the start index and each comment pk is its index in commenters. With 5
        // commenters: no max_id gives 0 and 1 with next_max_id "2", then 2 and 3 with "4", then 4
        // with has_more_comments false and next_max_id the string "null", not a JSON null.
        int from = maxId == null ? 0 : Integer.parseInt(maxId);
        int to = Math.min(commenters.length(), from + COMMENTS_PAGE);
        JSONArray comments = new JSONArray();
        for (int i = from; i < to; i++) {
            comments.put(new JSONObject().put("pk", String.valueOf(i)).put("user", shortUser(commenters.getString(i))));
        }
        answer.put("comments", comments).put("has_more_comments", to < commenters.length())
                .put("next_max_id", to < commenters.length() ? String.valueOf(to) : "null");
    }

    private void search(String viewer, Map<String, String> query, JSONObject answer) throws JSONException {
        Set<String> excluded = new HashSet<>();
        // exclude_list is a JSON object whose users array lists pks to skip.
        if (query.containsKey("exclude_list")) {
            JSONArray users = new JSONObject(query.get("exclude_list")).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                excluded.add(users.getString(i));
            }
        }
        int count = Integer.parseInt(query.get("count"));
        String text = query.get("q").toLowerCase();
        JSONArray users = new JSONArray();
        boolean more = false;
        for (String pk : accounts.keySet()) {
            JSONObject account = accounts.get(pk);
            // The query text is lowercased; full_name is lowercased before matching, username is
            // matched as stored.
            boolean matches = account.getString("username").contains(text) || account.getString("full_name").toLowerCase().contains(text);
            // The viewer and excluded accounts are skipped before the page limit is checked, so
            // they never take a slot.
            if (!matches || pk.equals(viewer) || excluded.contains(pk)) {
                continue;
            }
            // has_more is set only when another match turns up after count users were taken. With
            // count 2 and matches A, B, C, A and B are returned and C sets has_more; exactly 2
            // matches give false.
            if (users.length() == count) {
                more = true;
                break;
            }
            // Counts followers of pk whom the viewer follows.
            int mutual = 0;
            for (String edge : follows) {
                String[] ends = edge.split(">");
                if (ends[1].equals(pk) && follows.contains(viewer + ">" + ends[0])) {
                    mutual++;
                }
            }
            users.put(shortUser(pk).put("follower_count", countEdges(follows, null, pk)).put("mutual_followers_count", mutual)
                    .put("friendship_status", new JSONObject().put("following", follows.contains(viewer + ">" + pk))));
        }
        answer.put("users", users).put("has_more", more);
    }

    // Helpers.

    private JSONObject findByUsername(String username) {
        // Exact, case-sensitive match, first in seed order; a null username matches nothing, so a
        // form without one fails like a wrong password.
        for (JSONObject account : accounts.values()) {
            if (account.optString("username").equals(username)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject shortUser(String pk) throws JSONException {
        // A new object each call, so callers can add fields without touching the seed; an unknown
        // pk throws NullPointerException, which handle() turns into 500.
        JSONObject account = accounts.get(pk);
        return new JSONObject().put("pk", pk).put("username", account.getString("username"))
                .put("full_name", account.getString("full_name")).put("profile_pic_url", picture(pk))
                .put("is_private", account.optBoolean("private"));
    }

    private static String picture(String pk) {
        // Derived from the pk alone, for example pk 7 gives .../static/7.png; this server answers
        // that path with 404.
        return "https://www.instagram.com/static/" + pk + ".png";
    }

    private List<JSONObject> postsOf(String pk) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        // Seed order is kept; user media relies on it to list newest first.
        for (JSONObject post : posts.values()) {
            if (post.getString("owner").equals(pk)) {
                own.add(post);
            }
        }
        return own;
    }

    // Counts edges from "from" (any when null) to "to" (any when null).
    private static int countEdges(Set<String> edges, String from, String to) {
        // For example countEdges(follows, null, "2") counts the followers of 2, and
        // countEdges(follows, "2", null) counts whom 2 follows.
        int count = 0;
        for (String edge : edges) {
            String[] ends = edge.split(">");
            if ((from == null || ends[0].equals(from)) && (to == null || ends[1].equals(to))) {
                count++;
            }
        }
        return count;
    }

    private static String fail(String message) {
        return "{\"status\":\"fail\",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            // Values are URL-decoded, keys are not; a pair without '=' gets an empty value, and
            // for a repeated key the last one wins.
            String value = kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("signed_body")) {
                // "<signature>.<json>": the JSON is read, the signature is not checked.
                values.putAll(jsonValues(value.substring(value.indexOf('.') + 1)));
            }
            values.put(kv[0], value);
        }
        return values;
    }

    private static Map<String, String> jsonValues(String json) throws IOException {
        Map<String, String> values = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            // JSON errors become IOException so parseForm keeps its signature; handle() answers
            // them with 500.
            throw new IOException(e);
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read blocks until data arrives and returns -1 at the end, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json);
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html", html);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        // Length comes from the UTF-8 bytes, not the string, so non-ASCII text gets the right
        // Content-Length; headers must be set before sendResponseHeaders.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
