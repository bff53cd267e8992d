package tr.net.lorlabex.instagramanalysis.login;

import android.app.Activity;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.util.LoginDialog;

/**
 * Runs the Instagram login in a LoginDialog and turns a finished login into the app's session.
 * Listener calls are made on the activity's main thread.
 */
public class InstagramLoginHelper implements LoginDialog.LoginListener {

    private static final String LOGIN_URL = "https://www.instagram.com/accounts/login/";

    private final Activity activity;
    private LoginListener listener;
    private LoginDialog dialog;

    public InstagramLoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void login() {
        dialog = new LoginDialog(activity, LOGIN_URL, this);
        dialog.show();
    }

    /**
     * The dialog has stored the account and its session and made it the current user; its
     * per-user tables are made here before the listener hears of the success.
     */
    public void handleCode(String code) {
        String userPk = AppPreferences.getInstance(activity).getCurrentUserId();
        AnalysisDatabase.getInstance(activity).createAllUserTables(userPk);
        listener.onLoginSucceeded();
    }

    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSuccess(final String accessToken) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onCodeReceived(accessToken);
            }
        });
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onLoginCancelled();
            }
        });
    }

    public interface LoginListener {
        void onCodeReceived(String code);

        void onLoginSucceeded();

        void onLoginCancelled();
    }
}
