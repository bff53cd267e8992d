package tr.net.lorlabex.instagramanalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.InstagramServer;

/**
 * Plays the browser that Robolectric's WebView lacks: signs in on the stand-in's login form and
 * hands LoginDialog the cookies and the home page it would have loaded. Also resets the app's
 * singletons, which outlive one test's application.
 */
public class Browser {

    public static InstagramServer startStandIn() throws Exception {
        resetApp();
        return InstagramServer.start();
    }

    /**
     * Drops the database and preferences singletons left by an earlier test's application, and
     * the rate-limit service's note of a start, as a new process would.
     */
    public static void resetApp() throws Exception {
        for (String name : new String[]{"tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase.instance",
                "tr.net.lorlabex.instagramanalysis.util.AppPreferences.instance",
                "tr.net.lorlabex.instagramanalysis.service.ApiRateLimitExceedService.startedInThisProcess"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    /** Posts the login form; the cookie header of the new session, or null when refused. */
    public static String signIn(String username, String password) throws Exception {
        read(open("https://www.instagram.com/accounts/login/", null));
        HttpURLConnection post = open("https://www.instagram.com/accounts/login/ajax/", null);
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes());
        }
        StringBuilder header = new StringBuilder();
        for (int i = 1; post.getHeaderFieldKey(i) != null; i++) {
            if (!post.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            String cookie = post.getHeaderField(i);
            CookieManager.getInstance().setCookie("https://www.instagram.com/", cookie);
            header.append(header.length() > 0 ? "; " : "").append(cookie.split(";")[0]);
        }
        return header.length() == 0 ? null : header.toString();
    }

    /** Logs in through the open LoginDialog; false when the stand-in refused the password. */
    public static boolean logIn(String username, String password) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String cookies = signIn(username, password);
        if (cookies == null) {
            return false;
        }
        WebView webView = (WebView) field(dialog, "webView");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.instagram.com/");
        LinearLayout container = (LinearLayout) field(dialog, "containerLayout");
        WebView home = (WebView) container.getChildAt(container.getChildCount() - 1);
        final String html = read(open("https://www.instagram.com/", cookies));
        final Object bridge = shadowOf(home).getJavascriptInterface("HtmlViewer1");
        final Method getUsername = bridge.getClass().getDeclaredMethod("getUsername", String.class);
        getUsername.setAccessible(true);
        // The page's script calls the bridge on the WebView's own thread.
        Thread script = new Thread(() -> {
            try {
                getUsername.invoke(bridge, html);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        script.start();
        script.join();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** Lets background work finish and its results reach the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static HttpURLConnection open(String url, String cookies) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
