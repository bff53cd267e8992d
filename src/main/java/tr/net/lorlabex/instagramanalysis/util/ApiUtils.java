package tr.net.lorlabex.instagramanalysis.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.mts.unf.R;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.LoginException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;

/**
 * Static helpers shared by the screens, services and the API wrapper: configuration, dates,
 * settings, answer classifiers and small UI conversions.
 */
public class ApiUtils {

    // One format for every stored date, in UTC like SQLite's 'now': strftime reads it and it sorts
    // as text.
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Fills ServerConfig from this install's settings, making them the first time: the database
     * password and the key that signs request bodies.
     */
    public static void loadConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        if (!config.contains("database_password")) {
            config.edit().putString("database_password", generateUuid(false))
                    .putString("signature_key", generateUuid(false)).commit();
        }
        ServerConfig.databasePassword = config.getString("database_password", null);
        ServerConfig.signatureKey = config.getString("signature_key", null);
    }

    /** Shows what is new once for each version of the app. */
    public static void showVersionInfoDialog(Activity activity) {
        AppPreferences preferences = AppPreferences.getInstance(activity);
        String version;
        try {
            version = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (!version.equals(preferences.getVersionCode())) {
            preferences.setVersionCode(version);
            new AlertDialog.Builder(activity).setTitle(R.string.whatsNew).setMessage(R.string.whatsNewText)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    public static String currentTimestamp() {
        return formatDate(new Date());
    }

    /** Null for a null date. */
    public static String formatDate(Date date) {
        return date == null ? null : dateFormat().format(date);
    }

    /** Null for a null or unreadable text. */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static long minutesBetween(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 60000;
    }

    /** A stored per-user parameter as a number, or def when it is not stored. */
    public static int getIntSetting(AnalysisDatabase database, String userPk, String name, int def) {
        String value = database.getParameter(userPk, name);
        return value != null ? Integer.parseInt(value) : def;
    }

    /** Minutes the unfollow pass waits after a block, -1 when none is pending. */
    public static int getUnfollowStatus(AppPreferences preferences, String userPk) {
        return preferences.getBulkOperationsUnfollowLastBlockTime(userPk);
    }

    /** Minutes the follow pass waits after a block, -1 when none is pending. */
    public static int getFollowStatus(AppPreferences preferences, String userPk) {
        return preferences.getBulkOperationsFollowLastBlockTime(userPk);
    }

    // Instagram answers a refused action with status "fail" and a message naming the reason.
    private static String failureMessage(JSONObject response) {
        if (response == null || !"fail".equals(response.optString("status"))) {
            return "";
        }
        return response.optString("message");
    }

    /** The action was blocked for a while ("feedback_required"). */
    public static boolean isTemporarilyBlocked(JSONObject response) {
        return response != null && (response.optBoolean("spam") || failureMessage(response).equals("feedback_required"));
    }

    /** Too many requests in a short time. */
    public static boolean isTooManyRequests(JSONObject response) {
        return failureMessage(response).contains("wait a few minutes");
    }

    /** The account follows as many accounts as it may. */
    public static boolean isMaxAccountsReached(JSONObject response) {
        return failureMessage(response).contains("maximum");
    }

    public static boolean isRequestLimited(JSONObject response) {
        return isTooManyRequests(response) || isMaxAccountsReached(response);
    }

    // The session is no longer valid.
    public static boolean isLoginRequired(JSONObject response) {
        return failureMessage(response).equals("login_required");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String buildUserAgent(Context context) {
        return "Instagram 10.26.0 Android (" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Locale.getDefault() + ")";
    }

    /** A random UUID, with its dashes (true) or without them (false). */
    public static String generateUuid(boolean dashes) {
        String uuid = UUID.randomUUID().toString();
        return dashes ? uuid : uuid.replace("-", "");
    }

    /** The form body of a signed request: the JSON with its HMAC-SHA256 under the app's key. */
    public static String buildSignedBody(String json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ServerConfig.signatureKey.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(json.getBytes("UTF-8"))) {
                signature.append(String.format("%02x", b));
            }
            return "ig_sig_key_version=4&signed_body=" + signature + "." + URLEncoder.encode(json, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String appendRandomSuffix(String pk) {
        return pk + "_" + generateUuid(true);
    }

    /**
     * Reads the profile of a logged in username and keeps the session cookies on it. Null when the
     * profile cannot be read.
     */
    public static User parseUserResponse(Context context, String username, String cookie) throws RateLimitException {
        JSONObject page = new ApiRequester().fetchUserPage(cookie, username);
        if (isTooManyRequests(page)) {
            throw new RateLimitException();
        }
        JSONObject profile = page == null ? null : page.optJSONObject("user");
        if (profile == null) {
            return null;
        }
        User user = new User(profile.optString("id"), profile.optString("profile_pic_url"),
                profile.optString("username"), profile.optString("full_name"), null);
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("mid")) {
                user.setMid(pair[1]);
            } else if (pair.length == 2 && pair[0].equals("csrftoken")) {
                user.setCsrfToken(pair[1]);
            } else if (pair.length == 2 && pair[0].equals("sessionid")) {
                user.setSessionId(pair[1]);
            }
        }
        return user;
    }

    /** The users of a JSON array; empty for null. */
    public static List<User> parseUserList(String json) {
        if (json == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, User[].class)));
    }

    /** Another account's profile with its counts, asked as the current user. */
    public static User fetchUser(Context context, String userId) throws RateLimitException, ApiException {
        User current = AnalysisDatabase.getInstance(context).loadUser(AppPreferences.getInstance(context).getCurrentUserId());
        JSONObject response;
        try {
            response = new ApiRequester().getUserInfo(context, current, userId);
        } catch (ParseFailureException e) {
            throw new ApiException();
        }
        if (isTooManyRequests(response)) {
            throw new RateLimitException();
        }
        JSONObject info = response.optJSONObject("user");
        if (info == null) {
            throw new ApiException();
        }
        return new Gson().fromJson(info.toString(), User.class);
    }

    /** Unfollows an account; true when Instagram says it is no longer followed. */
    public static boolean unfollowUser(Context context, User user, String userId) {
        try {
            JSONObject response = new ApiRequester().friendshipAction(context, user, userId, "unfollow");
            return "ok".equals(response.optString("status"))
                    && !response.getJSONObject("friendship_status").getBoolean("following");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks that the user's session still works before a page of follow work; LoginException
     * when Instagram asks for a new login.
     */
    public static void followUser(Context context, AnalysisDatabase database, User user) throws LoginException, ApiException {
        try {
            if (isLoginRequired(new ApiRequester().getUserInfo(context, user, user.getPk()))) {
                throw new LoginException();
            }
        } catch (ParseFailureException e) {
            throw new ApiException();
        }
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** The colour the user chose, or the app's primary colour. */
    public static int getPrimaryColor(Context context) {
        int color = AppPreferences.getInstance(context).getColor1();
        return color != 0 ? color : getColor(context, R.color.primary);
    }

    public static int getAccentColor(Activity activity) {
        return getColor(activity, R.color.accent);
    }

    public static int convertDpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void openInstagramProfile(Context context, String username) {
        IntentRouter.openLink(context, "https://www.instagram.com/" + username + "/");
    }
}
