/*
 * Hosts the app's main screen. onCreate puts a HomeFragment into R.id.fragment, tells it whether
 * to reload the account from Instagram, and starts the background services. The options menu then
 * swaps other screens into the same container on the back stack. A main-looper Handler wrapping
 * MessageCallback is handed out through getHandler. It refreshes Home from the database, shows and
 * updates a bulk-follow progress dialog, or starts a new login. The result code set here tells the
 * caller whether the user left with back from Home or the activity finished another way.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.MediaItem;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.ActionStatisticsFragment;
import tr.net.lorlabex.instagramanalysis.fragment.HashtagListFragment;
import tr.net.lorlabex.instagramanalysis.fragment.HomeFragment;
import tr.net.lorlabex.instagramanalysis.fragment.LocationMediaList;
import tr.net.lorlabex.instagramanalysis.fragment.MediaStatisticsFragment;
import tr.net.lorlabex.instagramanalysis.fragment.MessageToFollowersFragment;
import tr.net.lorlabex.instagramanalysis.fragment.SearchFollowFragment;
import tr.net.lorlabex.instagramanalysis.fragment.SettingsFragment;
import tr.net.lorlabex.instagramanalysis.fragment.UserEngagementFragment;
import tr.net.lorlabex.instagramanalysis.fragment.SearchableUserListFragment;
import tr.net.lorlabex.instagramanalysis.login.InstagramLoginHelper;
import tr.net.lorlabex.instagramanalysis.service.ApiRateLimitExceedService;
import tr.net.lorlabex.instagramanalysis.service.BulkOperationsService;
import tr.net.lorlabex.instagramanalysis.service.UnfollowersNotificationService;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

/**
 * The app's main screen: Home in R.id.fragment, every other screen from the action bar menu, and
 * the handler that the screens and tasks report to.
 */
public class MaterialActivity extends BaseAdActivity {

    // Relation lists that no Home card opens: list type and title.
    private static final int[][] RELATION_LISTS = {{8, R.string.ghostFollowedBys}, {9, R.string.closedAccounts},
            {10, R.string.youBlockeds}, {11, R.string.whiteList}, {12, R.string.autoUnfolloweds},
            {13, R.string.toBeUnfollowedList}, {14, R.string.allFollows}, {15, R.string.allFollowedBys},
            {16, R.string.waitingToBeFollowedTitle}};
    /**
     * Menu item ids are indexes into SCREENS, followed by SCREENS.length plus an index into
     * RELATION_LISTS. Reordering either array therefore changes which screen an id opens, and
     * createScreen's cases follow this order.
     */
    private static final int[] SCREENS = {R.string.home, R.string.settings, R.string.actionStatistics,
            R.string.mediaStatistics, R.string.userEngagement, R.string.searchFollow, R.string.hashtag,
            R.string.location, R.string.messageToFollowers};

    /**
     * Set before super.onCreate, so it already exists when any fragment asks for it.
     */
    private Handler handler;
    private HomeFragment mainFragment;
    /**
     * Only the latest bulk-follow dialog is kept; messages 12 and 11 act on it and are skipped
     * while it is null.
     */
    private ProgressDialog bulkFollowProgress;
    /**
     * Kept so onDestroy can release the helper created by the last refreshAuthentication call.
     */
    private InstagramLoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler exists before any fragment is created, since Home sends to it at once.
        handler = new Handler(Looper.getMainLooper(), new MessageCallback());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        // Leaving with back cancels, which closes the app; any other finish, such as after the
        // account's data is deleted, routes the start again.
        setResult(RESULT_OK);
        String userPk = AppPreferences.getInstance(this).getCurrentUserId();
        AnalysisDatabase database = AnalysisDatabase.getInstance(this);
        mainFragment = new HomeFragment();
        Bundle args = new Bundle();
        // Home reloads from Instagram while FIRST_LOGIN_MADE is not yet set for this account, or
        // when the account asked for an update at every start; otherwise it shows stored data
        // only.
        boolean update = !database.getUserFlag(userPk, "FIRST_LOGIN_MADE") || database.getUpdateFromInstagramOnStart(userPk);
        // The flag reaches HomeFragment as the int 1 or 0, not as a boolean.
        args.putInt("UPDATE_DATA_FROM_INSTAGRAM", update ? 1 : 0);
        mainFragment.setArguments(args);
        // No addToBackStack here, so Home is the bottom of the stack and the back stack count is 0
        // exactly while Home alone is shown.
        getFragmentManager().beginTransaction().replace(R.id.fragment, mainFragment).commit();
        startServices(database);
    }

    // Nothing else starts these after an install; each re-arms itself afterwards.
    private void startServices(AnalysisDatabase database) {
        startService(new Intent(this, UnfollowersNotificationService.class));
        startService(new Intent(this, BulkOperationsService.class));
        // The rate-limit service is started only when the database reports pending updates.
        if (database.hasPendingUpdates()) {
            startService(new Intent(this, ApiRateLimitExceedService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Zero entries means Home is showing, so this back leaves the activity and the caller sees
        // RESULT_CANCELED instead of the RESULT_OK set in onCreate.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0 holds the screens, each with id and order equal to its index; for example,
        // Settings gets id 1.
        for (int i = 0; i < SCREENS.length; i++) {
            menu.add(0, i, i, SCREENS[i]);
        }
        for (int i = 0; i < RELATION_LISTS.length; i++) {
            // Group 1 continues the numbering after SCREENS: with 9 screens, the first relation
            // list gets id 9 and the last gets id 17.
            menu.add(1, SCREENS.length + i, SCREENS.length + i, RELATION_LISTS[i][1]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is not recreated: popping every back stack entry uncovers the HomeFragment added in
        // onCreate.
        if (id == 0) {
            getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        Fragment screen;
        // Example: id 11 maps to RELATION_LISTS[2], so list type 10 and the youBlockeds title are
        // passed to the list screen.
        if (id >= SCREENS.length) {
            int[] list = RELATION_LISTS[id - SCREENS.length];
            Bundle args = new Bundle();
            args.putInt("KEY_USER_RELATION_TYPE", list[0]);
            args.putString("KEY_TITLE", getString(list[1]));
            screen = new SearchableUserListFragment();
            screen.setArguments(args);
        } else {
            screen = createScreen(id);
        }
        // Each pick is pushed on the back stack, so back returns to the previous screen and
        // finally to Home.
        getFragmentManager().beginTransaction().replace(R.id.fragment, screen).addToBackStack(null).commit();
        return true;
    }

    // The screen of SCREENS[position], Home aside.
    private Fragment createScreen(int position) {
        // Only positions 1 to 8 arrive here, because id 0 and ids from SCREENS.length upward are
        // handled before; the default therefore covers position 8.
        switch (position) {
            case 1: return new SettingsFragment();
            case 2: return new ActionStatisticsFragment();
            case 3: return new MediaStatisticsFragment();
            case 4: return new UserEngagementFragment();
            case 5: return new SearchFollowFragment();
            case 6: return new HashtagListFragment();
            case 7: return new LocationMediaList();
            default: return new MessageToFollowersFragment();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public HomeFragment getMainFragment() {
        return mainFragment;
    }

    /** Logs the current account in again after Instagram asked for a new login. */
    public void refreshAuthentication() {
        // A new helper is made per call, and its listener finishes the exchange by handing the
        // received code back to that same helper.
        loginHelper = new InstagramLoginHelper(this);
        loginHelper.setListener(new InstagramLoginHelper.LoginListener() {
            @Override
            public void onCodeReceived(String code) {
                loginHelper.handleCode(code);
            }

            @Override
            public void onLoginSucceeded() {
                Toast.makeText(MaterialActivity.this, R.string.successful, Toast.LENGTH_SHORT).show();
            }

            // A cancelled login does nothing here and shows no message.
            @Override
            public void onLoginCancelled() {
            }
        });
        loginHelper.login();
    }

    public void showSubscriptionDialog(String sku) {
        new AlertDialog.Builder(this).setTitle(R.string.subscriptionTitle).setMessage(R.string.subscriptionText)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no login was started during this activity's life.
        if (loginHelper != null) {
            loginHelper.release();
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Read on each message, so the account id is the current one at handling time.
            final AppPreferences preferences = AppPreferences.getInstance(MaterialActivity.this);
            String userPk = preferences.getCurrentUserId();
            switch (msg.what) {
                case 0:
                // Both codes redraw Home: FollowActions with updateFromInstagram false skips the
                // network and only runs showOnHome on its own thread.
                case 99:
                    // Home is filled from the database, without asking Instagram.
                    User user = AnalysisDatabase.getInstance(MaterialActivity.this).loadUser(userPk);
                    new FollowActions(user, mainFragment, false).start();
                    break;
                case 10:
                    // Marked as running for this account before the dialog appears; case 11 clears
                    // the mark.
                    preferences.setBulkFollowPrepareRunning(userPk, true);
                    bulkFollowProgress = new ProgressDialog(MaterialActivity.this);
                    bulkFollowProgress.setMessage(getString(R.string.bulkFollowPreparing));
                    // Back and outside taps cannot close it; the Cancel button sets a flag that
                    // the bulk operations read.
                    bulkFollowProgress.setCancelable(false);
                    bulkFollowProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.setCancelBulkFollowOperations(true);
                        }
                    });
                    bulkFollowProgress.show();
                    break;
                case 12:
                    // msg.obj must be a MediaItem; its like count, comment count and position fill
                    // the progress text in that order.
                    MediaItem progress = (MediaItem) msg.obj;
                    if (bulkFollowProgress != null) {
                        bulkFollowProgress.setMessage(getString(R.string.bulkFollowProgress, progress.getLikeCount(),
                                progress.getCommentCount(), progress.getPosition()));
                    }
                    break;
                case 11:
                    preferences.setBulkFollowPrepareRunning(userPk, false);
                    if (bulkFollowProgress != null) {
                        bulkFollowProgress.dismiss();
                    }
                    break;
                case 9:
                    // 9 is the code that FollowActions.update posts after a LoginException.
                    refreshAuthentication();
                    break;
                default:
                    // 7 and the other failures: the task has already told the user.
                    break;
            }
            // Returning true for every code, handled or not, marks each message as consumed by
            // this callback.
            return true;
        }
    }
}
