/*
 * Shows the Instagram login page in a WebView inside a dialog, watches for a session cookie and
 * then registers the logged-in user. onCreate builds a title bar and the WebView, sizes the dialog
 * to the screen orientation and removes all cookies. LoginWebViewClient checks every navigation:
 * the redirect URL supplies the auth code, and other URLs are checked for a "sessionid" cookie.
 * The first such cookie starts fetchUsername, which loads the home page in a second WebView and
 * passes its HTML to JsUserBridge. The username read from that HTML goes to loginUser, which saves
 * the user, reports to LoginListener and closes the dialog.
 */
package tr.net.lorlabex.instagramanalysis.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mts.unf.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;

public class LoginDialog extends Dialog {

    /**
     * Sizes are {width, height} in dp; onCreate multiplies them by the display density to get
     * pixels.
     */
    public static final float[] LANDSCAPE_SIZE = {460, 260};
    public static final float[] PORTRAIT_SIZE = {280, 420};
    static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private WebView webView;
    private ProgressDialog progressDialog;
    private LinearLayout containerLayout;
    private LoginListener listener;
    private TextView titleView;
    private String startUrl;
    /**
     * The text after the first '=' of the redirect URL; it is handed to onSuccess and stays null
     * if no redirect came before the login finished.
     */
    private String authCode;
    private Context context;
    /**
     * Null until the first cookie containing "sessionid" is seen; once set, it also stops any
     * further username fetches.
     */
    private String sessionCookie;
    /**
     * Written by JsUserBridge before loginUser runs.
     */
    private String username;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The constructor has already set the context field, so it can be used here.
        progressDialog.setMessage(context.getString(R.string.loading) + "...");
        containerLayout = new LinearLayout(getContext());
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setBackgroundColor(Color.WHITE);

        // setupTitle calls requestWindowFeature, which must happen before addContentView below;
        // containerLayout must already exist because both setup methods add views to it.
        setupTitle();
        setupWebView();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Portrait is chosen when width < height. For example, at density 2.0 in portrait:
        // 280*2+0.5 = 560.5 → 560 px wide and 420*2+0.5 = 840.5 → 840 px high; adding 0.5 rounds
        // to the nearest pixel.
        float[] dimensions = display.getWidth() < display.getHeight() ? PORTRAIT_SIZE : LANDSCAPE_SIZE;
        addContentView(containerLayout, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));

        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing all cookies means a sessionid left from an earlier login can't count as a new
        // login.
        cookieManager.removeAllCookie();
    }

    public LoginDialog(Context context, String startUrl, LoginListener listener) {
        super(context);
        this.context = context;
        this.startUrl = startUrl;
        this.listener = listener;
    }

    private void setupTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        titleView = new TextView(getContext());
        titleView.setText("Instagram");
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setBackgroundColor(Color.BLACK);
        titleView.setPadding(6, 4, 4, 4);
        containerLayout.addView(titleView);
    }

    private void setupWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new LoginWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.loadUrl(startUrl);
        webView.setBackgroundColor(Color.WHITE);
        // The WebView zoom is set in percent so an 800 px page fills the screen width.
        webView.setInitialScale(computeInitialScale());
        containerLayout.addView(webView);
    }

    // Percentage scale that fits an 800px wide page into the screen width
    private int computeInitialScale() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // For example, 1080 px wide gives 1080/800*100 = 135, and 720 px gives 90.
        return (int) (width / 800.0 * 100);
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("Instagram-WebView", "Redirecting URL " + url);


            // Reaching the home page reloads startUrl in this view and checks for a session
            // cookie; returning false leaves handling of the navigation to the WebView.
            if (url.equals("https://www.instagram.com/") || url.equals("https://www.instagram.com")) {
                view.loadUrl(startUrl);
                checkSessionCookie(url);
                return false;
            }

            if (url.startsWith(Const.REDIRECT_URL)) {
                // split("=") cuts at every '=', so urls[1] is the text between the first and
                // second '='; e.g. "…?code=abc" gives "abc". Returning true keeps the WebView from
                // loading the redirect target.
                String urls[] = url.split("=");
                authCode = urls[1];
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                return true;
            }

            checkSessionCookie(url);

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Instagram-WebView", "Page error: " + description);

            // Any page error passes its description to the listener and closes the dialog.
            super.onReceivedError(view, errorCode, description, failingUrl);
            listener.onError(description);
            LoginDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("Instagram-WebView", "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Each page start shows the spinner, and onPageFinished dismisses it.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = webView.getTitle();
            // A non-empty page title replaces the "Instagram" header text.
            if (title != null && title.length() > 0) {
                titleView.setText(title);
            }
            progressDialog.dismiss();
        }
    }

    private void checkSessionCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        // Only a cookie string containing "sessionid" counts as logged in. The first matching
        // navigation starts the username fetch; later ones would only log the same user in again.
        if (cookie != null && cookie.contains("sessionid") && sessionCookie == null) {
            fetchUsername(cookie);
        }
    }

    // Loads the home page in a second WebView and hands its HTML to JsUserBridge
    private void fetchUsername(String cookie) {
        // Set before the home page loads, so later checkSessionCookie calls skip the fetch.
        sessionCookie = cookie;
        WebView homePageView = new WebView(getContext());
        homePageView.getSettings().setJavaScriptEnabled(true);
        // Registered under the name used by the JavaScript injected in onPageFinished below.
        homePageView.addJavascriptInterface(new JsUserBridge(context), "HtmlViewer1");
        homePageView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // After the home page loads, the script wraps the html element's inner HTML in
                // <html> tags and passes it to JsUserBridge.getUsername.
                view.loadUrl("javascript:window.HtmlViewer1.getUsername('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });

        homePageView.loadUrl("https://www.instagram.com/");


        // The second WebView is added below the login view in the vertical container.
        containerLayout.addView(homePageView);

    }

    /**
     * onSuccess receives the auth code captured from the redirect URL, and onError receives a
     * message string.
     */
    public interface LoginListener {
        public void onSuccess(String accessToken);

        public void onError(String error);
    }





    private class JsUserBridge {

        private Context context;

        JsUserBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getUsername(String html) {
            Document doc = Jsoup.parse(html);
            // Only script elements that have a type attribute are searched.
            Elements elements = doc.select("script[type]");

            for (int i = 0; i < elements.size(); i++) {
                Element element = elements.get(i);
                String script = element.data();

                // Only the first script that mentions all three markers is parsed; the loop then
                // stops whether parsing worked or not.
                if (script.contains("window._sharedData") && script.contains("username") && script.contains("profile_pic_url")) {
                    try {
                        JSONObject object = new JSONObject(extractSharedData(script));
                        // The username comes from config.viewer.username. If config or viewer is
                        // missing, loginUser is not called and the listener gets no callback.
                        if (object.has("config")) {
                            JSONObject config = object.getJSONObject("config");
                            if (config.has("viewer")) {
                                JSONObject viewer = config.getJSONObject("viewer");
                                String username = viewer.getString("username");
                                LoginDialog.this.username = username;
                                loginUser();

                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged; neither onSuccess nor onError is called.
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes the assignment prefix in either of two spellings, e.g. "window._sharedData = {…};"
     * gives " {…};". replace() removes every occurrence in the script, not just the leading one.
     * Any other start returns an empty string, which the JSONObject constructor rejects with
     * JSONException.
     */
    private String extractSharedData(String data) {
        String result = "";
        if (data.startsWith("window._sharedData=")) {
            result = data.replace("window._sharedData=", "");
        } else if (data.startsWith("window._sharedData =")) {
            result = data.replace("window._sharedData =", "");
        }
        return result;
    }

    private void loginUser() {

        // A username that logged in before is stored again, so its session is renewed.
        try {
            // A null user means the lookup found no valid account and gives the password error;
            // RateLimitException gives the rate-limit message.
            User user = ApiUtils.parseUserResponse(context, username, sessionCookie);
            if (user != null) {
                // Credentials, session and the current user id are all stored before onSuccess, so
                // the listener sees the saved state.
                AnalysisDatabase.getInstance(context).saveUserCredentials(user);
                AnalysisDatabase.getInstance(context).saveUserSession(user);
                AppPreferences.getInstance(context).setCurrentUserId(user.getPk());
                listener.onSuccess(authCode);
            } else {
                listener.onError(context.getString(R.string.logingErrorCheckPassword));
            }
        } catch (RateLimitException e) {
            e.printStackTrace();
            listener.onError(context.getString(R.string.rateLimitOccurred));
        } finally {
            // The dialog closes on every outcome, including when an exception other than
            // RateLimitException propagates.
            dismiss();
        }

    }
}
