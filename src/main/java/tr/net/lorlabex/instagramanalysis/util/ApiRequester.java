/*
 * Wraps HTTP calls to Instagram's mobile API host and its web GraphQL endpoint, and each public
 * method returns the reply parsed as a JSONObject. Most authenticated reads build a URL and hand
 * it to requestApi, which sends the User's access string as the Cookie header along with app-style
 * headers. GraphQL reads go through requestWebPage, which sends browser-style headers. POST
 * actions (follow, direct message, logout, login) open their own connections and write a body
 * before reading the reply. Login expects a CSRF token from fetchCsrfToken, and on an "ok" status
 * it copies the response cookies into the returned JSON through storeCookies.
 */
package tr.net.lorlabex.instagramanalysis.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.entity.StringPair;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.ChallengeException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.exception.TimeoutException;

/**
 * Holds no fields, so calls share no state and may be made on any instance in any order.
 */
public class ApiRequester {
    /**
     * Posts the pairs as a form body to fullUrl and parses the reply as JSON. Connect and write
     * errors are only printed, so the method always carries on to the read step. The caller gets
     * null whenever the body cannot be turned into a JSON object.
     */
    public JSONObject postForm(String fullUrl, List<StringPair> nvps) {
        URL url;
        String body;
        InputStream is = null;
        try {
            url = new URL(fullUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is read as it stands rather than replaced
            // by the page it points to.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);

            // buildQuery does no URL-encoding, so names and values must arrive already encoded;
            // for example, a value with '&' would split into two parameters.
            String parameters = buildQuery(nvps);
            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(parameters.getBytes());
            outStream.flush();

            // A non-200 reply still carries a body, such as an error JSON, so the error stream is
            // read; getInputStream would throw for an error status.
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            // ISO-8859-1 maps every byte to one char. Each line gets a newline appended, so line
            // breaks survive here, unlike the other readers in this class, which join lines with
            // nothing between them.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line + "\n");
            }
            is.close();
            body = response.toString();
        } catch (Exception e) {
            // This catch also covers a stream left null by a failure in the block above; body then
            // falls back to an empty string.
            Log.e("Buffer Error", "Error converting result " + e.toString());
            body = "";
        }

        JSONObject jObj;
        // try parse the string to a JSON object
        try {
            // JSONObject needs a body that starts with an object, so an empty body or a top-level
            // array throws here and the method returns null.
            jObj = new JSONObject(body);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            jObj = null;
        }
        return jObj;
    }

    /**
     * Fetches the web profile page for username with "?__a=1" so that the page is returned as
     * JSON. The cookies string is sent unchanged as the Cookie header. Any exception, including a
     * reply that is not JSON, leaves the result null.
     */
    @Deprecated
    public JSONObject fetchUserPage(String cookies, String username) {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://www.instagram.com/");
        url.append(username + "/?__a=1");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            // cookies
            String cookieValue = cookies.split(";")[1].split("=")[1];
            urlConnection.setRequestProperty("Cookie", cookies);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("Referer", "https://www.instagram.com/");

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator; the JSON parser does not need the line
                // breaks.
                response.append(line);
            }
            reader.close();

            result = new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unauthenticated GET of users/<pk>/info/ with no cookies or custom headers. Because
     * getInputStream throws for an error status, any non-success reply ends as a null result
     * rather than an error body.
     */
    public JSONObject fetchPublicUserInfo(String targetPk) {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("users/");
        url.append(targetPk);
        url.append("/info/");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            result = new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Maps "follow" to the create path and "unfollow" to destroy, and puts any other action string
     * into the path unchanged. For example, targetId "123" with "follow" gives
     * .../friendships/create/123/. The body is a JSON object of session fields passed through
     * ApiUtils.buildSignedBody. The method either returns a parsed object or throws, and never
     * returns null.
     */
    public JSONObject friendshipAction(Context context, User user, String targetId, String action) throws ApiException, ChallengeException, TimeoutException {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        String responseText = null;
        url.append("https://i.instagram.com/api/v1/");
        url.append("friendships/");
        if (action.equals("follow"))
            url.append("create");
        else if(action.equals("unfollow"))
            url.append("destroy");
        else
            url.append(action);
        url.append("/");
        url.append(targetId);
        url.append("/");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            // headers
            urlConnection.setRequestProperty("Cookie", user.getAccessString());
            urlConnection.setRequestProperty("User-Agent", ApiUtils.buildUserAgent(context));
            urlConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            urlConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            // A fresh UUID is made for each call; the user's pk and CSRF token tie the request to
            // the logged-in session, and user_id repeats the target from the path.
            JSONObject body = new JSONObject();
            body.put("_uuid", ApiUtils.generateUuid(false));
            body.put("_uid", user.getPk());
            body.put("_csrftoken", user.getCsrfToken());
            body.put("user_id", targetId);
            final String signedBody = ApiUtils.buildSignedBody(body.toString());

            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(signedBody.getBytes());
            outStream.flush();

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            // responseText is set only once the whole body has been read, so the challenge check
            // below can fire only when a body arrived but was not valid JSON; connection failures
            // always end in ApiException.
            responseText = response.toString();
            result = new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // a "broken" response body signals a challenge rather than a plain failure
            if (responseText != null && responseText.contains("broken"))
                throw new ChallengeException();
            // Every other failure, including connect, write and read errors and a non-JSON body
            // without "broken", becomes ApiException.
            throw new ApiException();
        }

        return result;
    }

    /**
     * Posts a form-encoded text message. The method returns the parsed reply, which may be an
     * error JSON from a non-200 status, or throws ApiException for any failure; unlike
     * friendshipAction, it does not check for "broken".
     */
    public JSONObject sendDirectMessage(Context context, User user, String to, String text) throws ApiException {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("direct_v2/threads/broadcast/text/");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            // headers
            urlConnection.setRequestProperty("Cookie", user.getAccessString());
            urlConnection.setRequestProperty("User-Agent", ApiUtils.buildUserAgent(context));
            urlConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            urlConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            StringBuilder body = new StringBuilder();
            // The recipient is wrapped in double brackets before encoding; for example, to "42"
            // becomes recipient_users=%5B%5B42%5D%5D.
            body.append("recipient_users=").append(URLEncoder.encode("[[" + to + "]]", "UTF-8"));
            body.append("&action=").append("send_item");
            // client_context and _uuid each get their own generated UUID, so the two values differ
            // within one request.
            body.append("&client_context=").append(ApiUtils.generateUuid(false));
            // The CSRF token is appended without encoding, unlike recipient_users and text.
            body.append("&_csrftoken=").append(user.getCsrfToken());
            body.append("&text=").append(URLEncoder.encode(text, "UTF-8"));
            body.append("&_uuid=").append(ApiUtils.generateUuid(false));

            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(body.toString().getBytes());
            outStream.flush();

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            result = new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException();
        }

        return result;
    }

    /**
     * Builds media/<mediaNode>/likers/ and leaves headers, reading and error mapping to
     * requestApi.
     */
    public JSONObject getMediaLikers(Context context, User user,  String mediaNode) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("media/");
        url.append(mediaNode);
        url.append("/likers/");

        return requestApi(context, user, url);
    }

    /**
     * A null cursor requests the first page of comments; otherwise max_id=<cursor> requests the
     * page after it. The cursor is appended as given, so it must already be valid inside a query
     * string.
     */
    public JSONObject getMediaComments(Context context, User user,  String mediaNode, String cursor) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("media/");
        url.append(mediaNode);
        url.append("/comments/");
        if(cursor != null){
            url.append("?max_id=");
            url.append(cursor);
        }

        return requestApi(context, user, url);
    }

    /**
     * Searches places with count fixed at 1. A ParseFailureException from requestApi is printed
     * and swallowed, so the caller then gets null, while ApiException still propagates.
     */
    public JSONObject searchPlaces(Context context, User user,  String query) throws ApiException {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("fbsearch/places/");
        // getRawOffset is in milliseconds and leaves out daylight saving; for a zone at UTC+3 it
        // gives 10800000 / 1000 = 10800 seconds, whatever the season.
        int timeOffset = new GregorianCalendar().getTimeZone().getRawOffset()/1000;
        url.append("?timezone_offset=").append(timeOffset).append("&count=1&query=");

        try {
            // If encoding fails, the URL ends with "query=" and the request still goes out with an
            // empty query.
            url.append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            result = requestApi(context, user, url);
        } catch (ParseFailureException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Builds feed/user/<targetId>/story/ and delegates to requestApi.
     */
    public JSONObject getUserStories(Context context, User user, String targetId) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();

        url.append("https://i.instagram.com/api/v1/");
        url.append("feed/user/");
        url.append(targetId);
        url.append("/story/");

        return requestApi(context, user, url);
    }

    /**
     * query is placed in the path as the media identifier of media/<query>/info/.
     */
    public JSONObject getMediaInfo(Context context, User user, String query) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();

        url.append("https://i.instagram.com/api/v1/");
        url.append("media/");
        url.append(query);
        url.append("/info/");

        return requestApi(context, user, url);
    }

    /**
     * Uses the same path as fetchPublicUserInfo but sends the session headers through requestApi,
     * and it throws rather than returning null.
     */
    public JSONObject getUserInfo(Context context, User user, String targetId) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();

        url.append("https://i.instagram.com/api/v1/");
        url.append("users/");
        url.append(targetId);
        url.append("/info/");

        return requestApi(context, user, url);
    }

    /**
     * The search text is appended as given, so the caller must pass text that is already valid in
     * a query string.
     */
    public JSONObject searchUsers(Context context, User user, String search) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();

        url.append("https://i.instagram.com/api/v1/");
        url.append("users/");
        url.append("search/?query=");
        url.append(search);

        return requestApi(context, user, url);
    }

    /**
     * Builds a user search that can leave out the given ids. Parameters are added in this order:
     * exclude_list (only for a non-empty list), count, is_typehead, q and rank_token; every
     * parameter but the last ends with '&'.
     */
    public JSONObject searchUsersExcluding(Context context, User user, String search, int count, List<String> excludeList) throws ApiException, ParseFailureException {
        StringBuilder url = new StringBuilder();

        url.append("https://i.instagram.com/api/v1/");
        url.append("users/");
        url.append("search/?");

        // A null or empty list leaves out exclude_list altogether, so the URL starts straight with
        // count.
        if(excludeList != null && excludeList.size()>0) {
            StringBuilder exclusion = new StringBuilder();
            // format
            exclusion.append("{\"users\":[");
            for (int i = 0; i < excludeList.size(); i++) {
                String item = excludeList.get(i);
                // Items are inserted without quotes, so they must be bare numeric ids or values
                // already written as JSON; for example, ["1","2"] gives {"users":[1, 2]}.
                exclusion.append(item);
                if (i < excludeList.size() - 1)
                    exclusion.append(", ");
            }
            exclusion.append("]}");

            try {
                url.append("exclude_list=").append(URLEncoder.encode(exclusion.toString(), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        url.append("count=").append(count).append("&");
        url.append("is_typehead=true&q=");

        try {
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The rank token comes from the user's pk through ApiUtils.appendRandomSuffix.
        url.append("&rank_token=").append(ApiUtils.appendRandomSuffix(user.getPk()));

        return requestApi(context, user, url);
    }

    /**
     * Asks the web GraphQL endpoint for one page of pageSize items for typeId. A null endCursor
     * requests the first page; otherwise after=<cursor> continues from it. Values are appended
     * without encoding.
     */
    public JSONObject getGraphqlPage(User user, String typeId, String endCursor, Long queryId, int pageSize) throws ApiException {
        StringBuilder url = new StringBuilder();
        url.append("https://www.instagram.com/graphql/query?query_id=");
        url.append(queryId);
        url.append("&id=");
        url.append(typeId);
        url.append("&first=");
        url.append(pageSize);

        if(endCursor != null) {
            url.append("&after=");
            url.append(endCursor);
        }

        return requestWebPage(user, url);
    }

    /**
     * Builds the variables JSON by hand and URL-encodes it as a whole. For example, key "id",
     * value "7", pageSize 12 and no cursor give {"id":"7","first":12}, and a cursor adds
     * ,"after":"<cursor>". Key, value and cursor are not escaped, so none of them may contain a
     * quote or backslash.
     */
    public JSONObject getGraphqlPageWithVariables(User user, String queryKey, String queryValue,
                                                  Long queryId, String endCursor, int pageSize) throws ApiException {
        StringBuilder url = new StringBuilder();
        url.append("https://www.instagram.com/graphql/query?query_id=");
        url.append(queryId);
        url.append("&variables=");
        StringBuilder queryVars = new StringBuilder();
        queryVars.append("{\"").append(queryKey).append("\":\"").append(queryValue).append("\",\"first\":").append(pageSize);
        if (endCursor != null)
            queryVars.append(",\"after\":\"").append(endCursor).append("\"");
        queryVars.append("}");

        try {
            url.append(URLEncoder.encode(queryVars.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestWebPage(user, url);
    }

    @NonNull
    private JSONObject requestWebPage(User user, StringBuilder url) throws ApiException {
        JSONObject result;
        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");

            // headers

            String cookies = user.getAccessString();

            urlConnection.setRequestProperty("Host", "www.instagram.com");
            // Connection: close asks the server to end the connection after this reply rather than
            // keep it open for reuse.
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");
            // The Referer points at the logged-in user's own profile page, built from getUsername.
            urlConnection.setRequestProperty("Referer", "https://www.instagram.com/" + user.getUsername() + "/");
            urlConnection.setRequestProperty("Cookie", cookies);

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String responseText = response.toString();

            result = new JSONObject(responseText);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException();
        }
        return result;
    }

    /**
     * Posts a JSON body holding only a fresh _uuid. Unlike friendshipAction and login, the body is
     * written as plain JSON, not through buildSignedBody. Every failure becomes ApiException.
     */
    public JSONObject logout(Context context, User user) throws ApiException {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("accounts/logout/");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            // headers
            urlConnection.setRequestProperty("Cookie", user.getAccessString());
            urlConnection.setRequestProperty("User-Agent", ApiUtils.buildUserAgent(context));
            urlConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            urlConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            JSONObject body = new JSONObject();
            body.put("_uuid", ApiUtils.generateUuid(false));
            final String signedBody = body.toString();

            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(signedBody.getBytes());
            outStream.flush();

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            result = new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException();

        }

        return result;
    }

    @NonNull
    private JSONObject requestApi(Context context, User user, StringBuilder url) throws ApiException, ParseFailureException {
        JSONObject result;
        String responseText = null;
        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // GET needs no body, so unlike the POST methods no output stream is opened.
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Cookie", user.getAccessString());
            urlConnection.setRequestProperty("User-Agent", ApiUtils.buildUserAgent(context));
            urlConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            urlConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            responseText = response.toString();
            // As in friendshipAction, responseText is non-null in the catch only when the body was
            // fully read but was not valid JSON.
            result = new JSONObject(responseText);

        } catch (Exception e) {
            e.printStackTrace();
            if (responseText != null && responseText.contains("broken"))
                throw new ParseFailureException();
            throw new ApiException();
        }
        return result;
    }

    /**
     * Joins the pairs as name=value with '&' between them and none after the last; for example,
     * [(a,1),(b,2)] gives "a=1&b=2", and an empty list gives "".
     */
    private String buildQuery(List<StringPair> nvps) {
        StringBuilder sb = new StringBuilder();
        int count = nvps.size();
        for (int i = 0; i < count; i++) {
            StringPair pair = nvps.get(i);

            sb.append(pair.getFirst());
            sb.append("=");
            sb.append(pair.getSecond());
            if (i < count - 1) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Asks the mobile API host for its signup headers, using a freshly generated guid, and returns
     * the csrftoken cookie value from them. It returns null when no Set-Cookie header mentions
     * csrftoken or when any call fails.
     */
    public String fetchCsrfToken() {
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/");
        url.append("si/fetch_headers/?challenge_type=signup&guid=" + ApiUtils.generateUuid(true));
        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");

            // Reading the header fields sends the request; the body is never read.
            Map<String, List<String>> map = urlConnection.getHeaderFields();
            List<String> cookies = map.get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    // contains is a plain substring test, and the value is taken from the first
                    // cookie that HttpCookie.parse returns for that header.
                    if (cookie.contains("csrftoken")) {
                        List<HttpCookie> cookiesList = HttpCookie.parse(cookie);
                        return cookiesList.get(0).getValue();
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs in with a CSRF token from fetchCsrfToken and the device identifiers passed in, and
     * sends a signed JSON body. The method returns the parsed reply, which may be an error object
     * from a non-200 status, or null if any step throws.
     */
    public JSONObject login(Context context, String csrfToken, String username, String password, String phoneId, String uuid, String deviceId) {
        JSONObject result = null;
        StringBuilder url = new StringBuilder();
        url.append("https://i.instagram.com/api/v1/").append("accounts/login/");

        try {
            URL requestUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true); //This sets request method to POST.
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            // headers
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept", "*/*");
            // This gives a tag such as "en-US" from the default locale; a locale with no country
            // gives "en-".
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            urlConnection.setRequestProperty("Host", "i.instagram.com");
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

            urlConnection.setRequestProperty("User-Agent", ApiUtils.buildUserAgent(context));
            urlConnection.setRequestProperty("Cookie2", "$Version=1");

            JSONObject body = new JSONObject();
            body.put("_csrftoken", csrfToken);
            body.put("device_id", deviceId);
            body.put("guid", uuid);
            body.put("phone_id", phoneId);
            body.put("username", username);
            body.put("password", password);
            // login_attempt_count is always sent as 0.
            body.put("login_attempt_count", 0);

            final String signedBody = ApiUtils.buildSignedBody(body.toString());

            OutputStream os = urlConnection.getOutputStream();
            os.write(signedBody.getBytes());
            os.flush();

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                /* error from server */
                is = urlConnection.getErrorStream();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String responseText = response.toString();

            result = new JSONObject(responseText);

            // Only a reply whose status is "ok" gets its cookies copied in, so callers can read
            // session cookie values from the returned object by cookie name.
            if(result != null && result.has("status") && result.getString("status").equals("ok")) {
                storeCookies(result, urlConnection);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses each Set-Cookie header and puts the first cookie's name and value into userObject.
     * JSONObject.put replaces an existing key, so a later cookie with the same name overwrites an
     * earlier one, and a cookie whose name matches a field in the reply would replace that field.
     */
    private void storeCookies(JSONObject userObject, HttpURLConnection urlConnection) {
        final String HEADER_SET_COOKIE = "Set-Cookie";

        Map<String, List<String>> map = urlConnection.getHeaderFields();
        List<String> cookies = map.get(HEADER_SET_COOKIE);
        if (cookies != null) {
            for (String cookie: cookies) {
                List<HttpCookie> cookiesList = HttpCookie.parse(cookie);
                // get(0) keeps only the first cookie that HttpCookie.parse returns for each
                // header.
                HttpCookie hCookie = cookiesList.get(0);
                try {
                    userObject.put(hCookie.getName(),hCookie.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
