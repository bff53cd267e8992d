/*
 * Base for tasks that act on one target user. Each constructor first settles the activity and
 * context, then calls bindUser, which loads the database and preference singletons and caches the
 * target's pk. Subclasses implement ApiCallTask.callApi. executeInBackground runs it on a new
 * thread and reports the outcome as a message to the activity's Handler, with toasts for failures.
 * When no activity is known, both messages and toasts are dropped.
 */
package tr.net.lorlabex.instagramanalysis.controller;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.LoginException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.HomeFragment;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public abstract class UserActionTask {

    protected Context context;
    protected AnalysisDatabase userStore;
    protected AppPreferences userSession;
    protected boolean busy;
    /**
     * Must be non-null when bindUser runs, because its pk is read and cached in userPk straight
     * away.
     */
    protected User targetUser;
    protected String userPk;
    protected MaterialActivity activity;

    public UserActionTask(User targetUser, HomeFragment fragment) {
        // The fragment must be attached to a MaterialActivity at this point, because the cast
        // fails for any other activity type.
        activity = (MaterialActivity) fragment.getActivity();
        context = activity;
        bindUser(targetUser);
    }

    public UserActionTask(User targetUser, MaterialActivity activity) {
        this.activity = activity;
        // Unlike the fragment constructor, this one uses the activity's base context rather than
        // the activity itself.
        context = activity.getBaseContext();
        bindUser(targetUser);
    }

    /**
     * With this constructor activity stays null: postHandlerMessage and showToast then do
     * nothing.
     */
    public UserActionTask(User targetUser, Context context) {
        this.context = context;
        bindUser(targetUser);
    }

    private void bindUser(User targetUser) {
        userStore = AnalysisDatabase.getInstance(context);
        userSession = AppPreferences.getInstance(context);
        busy = false;
        this.targetUser = targetUser;
        userPk = this.targetUser.getPk();
    }

    /**
     * Both steps do nothing when activity is null, so with the Context-only constructor a failure
     * is silent.
     */
    protected void reportFailure(int messageId, int type) {
        showToast(context.getString(messageId));
        postHandlerMessage(7, type);
    }

    protected void showToast(final String message) {
        if (activity == null) {
            return;
        }
        // Posted to the UI thread because callers here run on the thread that executeInBackground
        // starts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void postHandlerMessage(int what, int result) {
        if (activity != null) {
            Handler handler = activity.getHandler();
            // The message carries what, with result as arg1; arg2 is always 0.
            handler.sendMessage(handler.obtainMessage(what, result, 0));
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    protected abstract class ApiCallTask {
        protected abstract int callApi() throws LoginException, ApiException, RateLimitException;

        protected void executeInBackground(final int failMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int result = callApi();
                        // A result of 99 is posted under what 99 as well. Any other result is
                        // posted under the caller's failMessage, with the result in arg1.
                        int messageStatus = (result != 99) ? failMessage : 99;
                        postHandlerMessage(messageStatus, result);
                    } catch (RateLimitException e) {
                        e.printStackTrace();
                        reportFailure(R.string.rateLimitOccurred, 0);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        reportFailure(R.string.network_problem, 0);
                    } catch (LoginException e) {
                        e.printStackTrace();
                        postHandlerMessage(9, 3);
                    } catch (Exception e) {
                        if (!ApiUtils.isNetworkAvailable(context)) {
                            showToast(context.getString(R.string.no_internet_access));
                        }
                        postHandlerMessage(7, 0);
                    }
                }
            }).start();
        }
    }
}
