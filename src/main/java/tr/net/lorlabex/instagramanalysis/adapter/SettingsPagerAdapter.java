package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.BaseAdFragment;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * The SettingsPagerAdapter class shows various settings to the user. It handles two tabs, one for settings about the behaviour of the application
 * the second one is about automated bulk operations.
 */
public class SettingsPagerAdapter extends PagerAdapter implements CustomEditText.AmountListener {

    private Activity activity;
    private String username;
    private User user;
    private AnalysisDatabase settingsStore;

    private WebView privacyPolicyWebView;
    private Switch autoUnfollowSwitch;
    private Switch alwaysUpdateSwitch;
    private Switch lostFollowedBysSwitch;
    private Switch notifyAutoUnfollowSwitch;
    private Switch notifyAutoFollowSwitch;
    private Switch notifyUserEngagementSwitch;
    private Switch autoFollowSwitch;

    private SeekBar unfollowAmountSeekBar;
    private SeekBar unfollowIntervalSeekBar;
    private SeekBar followAmountSeekBar;
    private SeekBar followIntervalSeekBar;
    /**
     * These defaults are written to the store the first time a page loads with nothing saved. They
     * must lie inside the ranges the setters accept: unfollow amount 1 to 180, follow amount 1 to
     * 120, intervals 20 to 180.
     */
    private int unfollowAmount = 180;
    private int unfollowInterval = 60;
    private int followAmount = 120;
    private int followInterval = 65;
    private CustomEditText unfollowAmountEdit;
    private CustomEditText unfollowIntervalEdit;
    private CustomEditText followAmountEdit;
    private CustomEditText followIntervalEdit;

    private TextView deleteDatabaseButton;
    private TextView privacyPolicyButton;
    private LinearLayout unfollowTitleLayout;
    private LinearLayout followTitleLayout;

    private int titleColor;
    private int accentColor;

    /**
     * Constructor for the class, sets the necessary class variables and gets both titles colors.
     * @param settingsFragment The parent fragment for the ViewPager
     */
    public SettingsPagerAdapter(BaseAdFragment settingsFragment) {
        // The fragment must already be attached, because its activity is used at once for the
        // store, the preferences and both colors.
        this.activity = settingsFragment.getActivity();
        settingsStore = AnalysisDatabase.getInstance(activity);

        // Every setting read or written below is keyed by this id, taken once when the adapter is
        // built.
        username = AppPreferences.getInstance(activity).getCurrentUserId();
        // This user is loaded once, so the premium checks in the switch listeners see its state as
        // of construction.
        user = settingsStore.loadUser(username);

        titleColor = ApiUtils.getPrimaryColor(activity);
        accentColor = ApiUtils.getAccentColor(activity);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Only position 0 is the general page. Every other position builds the bulk page, which is
        // enough because getCount is 2.
        if (position == 0) {
            return createGeneralPage(container);
        } else {
            return createBulkPage(container);
        }
    }

    /**
     * If the tab that is being displayed is 'Bulk', inflate the necessary layout and manipulate with the objects, get their references.
     * @param container The ViewGroup that holds the pages
     * @return The view that is being inflated and displayed
     */
    private Object createBulkPage(ViewGroup container) {

        // The view is inflated without attaching and then added by hand. The view itself is
        // returned as the page key, which is what isViewFromObject compares against.
        View view = activity.getLayoutInflater().inflate(R.layout.bulk_settings_layout, container, false);
        container.addView(view);

        unfollowTitleLayout = (LinearLayout) view.findViewById(R.id.llBulkUnfollowTitle);
        followTitleLayout = (LinearLayout) view.findViewById(R.id.llBulkFollowTitle);

        unfollowAmountEdit = (CustomEditText) view.findViewById(R.id.etBulkUnfollowAmount);
        unfollowIntervalEdit = (CustomEditText) view.findViewById(R.id.etBulkUnfollowInterval);
        unfollowAmountSeekBar = (SeekBar) view.findViewById(R.id.sbBulkUnfollowAmount);
        unfollowIntervalSeekBar = (SeekBar) view.findViewById(R.id.sbBulkUnfollowInterval);

        followAmountEdit = (CustomEditText) view.findViewById(R.id.etBulkFollowAmount);
        followIntervalEdit = (CustomEditText) view.findViewById(R.id.etBulkFollowInterval);
        followAmountSeekBar = (SeekBar) view.findViewById(R.id.sbBulkFollowAmount);
        followIntervalSeekBar = (SeekBar) view.findViewById(R.id.sbBulkFollowInterval);

        unfollowAmountEdit.setCustomDelegate(this);
        unfollowIntervalEdit.setCustomDelegate(this);
        followAmountEdit.setCustomDelegate(this);
        followIntervalEdit.setCustomDelegate(this);

        unfollowTitleLayout.setBackgroundColor(titleColor);
        followTitleLayout.setBackgroundColor(titleColor);

        // Listeners must be set before the settings are loaded. The setProgress calls in the load
        // methods fire onProgressChanged, and that is what fills the edit fields and stores the
        // values. If a stored value is 0, the progress does not change, no callback fires and the
        // field stays empty.
        setUnfollowListeners();
        loadUnfollowSettings();
        setUnfollowInputTypes();

        setFollowListeners();
        loadFollowSettings();
        setFollowInputTypes();

        return view;
    }

    /**
     * If the tab that is being displayed is 'General', inflate the necessary layout and manipulate with the objects, get their references.
     * @param container The ViewGroup that holds the pages
     * @return The view that is being inflated and displayed
     */
    private Object createGeneralPage(ViewGroup container) {

        View view = activity.getLayoutInflater().inflate(R.layout.general_settings_layout, container, false);
        container.addView(view);

        deleteDatabaseButton = (TextView) view.findViewById(R.id.tvSettingsDeleteDatabase);
        privacyPolicyButton = (TextView) view.findViewById(R.id.tvSettingsPrivacyPolicy);

        autoUnfollowSwitch = (Switch) view.findViewById(R.id.swAutoUnfollow);
        alwaysUpdateSwitch = (Switch) view.findViewById(R.id.swSettingsAlwaysUpdateFromInsValue);
        lostFollowedBysSwitch = (Switch) view.findViewById(R.id.swNotificationLostFollowedBys);
        notifyAutoUnfollowSwitch = (Switch) view.findViewById(R.id.swNotificationAutoUnfollow);
        notifyAutoFollowSwitch = (Switch) view.findViewById(R.id.swNotificationAutoFollow);
        notifyUserEngagementSwitch = (Switch) view.findViewById(R.id.swNotificationUserEngagement);
        autoFollowSwitch = (Switch) view.findViewById(R.id.swAutoFollow);

        privacyPolicyWebView = (WebView) view.findViewById(R.id.wvPrivacyPolicy);

        setupDeleteDatabase();
        setupPrivacyPolicy();
        setupAlwaysUpdateSwitch();
        setupAutoUnfollowSwitch();
        setupAutoFollowSwitch();
        setupLostFollowedBysSwitch();
        setupNotifyAutoUnfollowSwitch();
        setupNotifyAutoFollowSwitch();
        setupNotifyUserEngagementSwitch();

        hideUnavailableSections(view);

        return view;
    }

    @Override
    public int getCount() {
        // Two pages: general settings at 0 and bulk operations at 1.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    /**
     * Sets that the edittext fields can only take number input.
     */
    private void setUnfollowInputTypes() {
        unfollowAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        unfollowIntervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Sets that the edittext fields can only take number input.
     */
    private void setFollowInputTypes() {
        followAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        followIntervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * If there are unfollow settings saved, load them and set the seekbars and edittext fields to show the necessary information.
     */
    private void loadUnfollowSettings() {

        // A stored value must be a decimal integer, because Integer.parseInt throws on anything
        // else. A missing value is replaced by the default and saved.
        String storedUnfollowAmount = settingsStore.getParameter(username, "BULK_UNFOLLOW_AMOUNT");
        if(storedUnfollowAmount != null)
            unfollowAmount = Integer.parseInt(storedUnfollowAmount);
        else
            settingsStore.setUserParameter(username, "BULK_UNFOLLOW_AMOUNT", String.valueOf(unfollowAmount));

        String storedUnfollowInterval = settingsStore.getParameter(username, "BULK_UNFOLLOW_INTERVAL");
        if(storedUnfollowInterval != null)
            unfollowInterval = Integer.parseInt(storedUnfollowInterval);
        else
            settingsStore.setUserParameter(username, "BULK_UNFOLLOW_INTERVAL", String.valueOf(unfollowInterval));

        // setMax has to come before setProgress. The default maximum is 100, so a progress of 180
        // set first would be clamped to 100.
        unfollowAmountSeekBar.setMax(180);
        unfollowAmountSeekBar.setProgress(unfollowAmount);
        unfollowIntervalSeekBar.setMax(180);
        unfollowIntervalSeekBar.setProgress(unfollowInterval);
    }

    /**
     * If there are follow settings saved, load them and set the seekbars and edittext fields to show the necessary information.
     */
    private void loadFollowSettings() {

        String storedFollowAmount = settingsStore.getParameter(username, "BULK_FOLLOW_AMOUNT");
        if(storedFollowAmount != null)
            followAmount = Integer.parseInt(storedFollowAmount);
        else
            settingsStore.setUserParameter(username, "BULK_FOLLOW_AMOUNT", String.valueOf(followAmount));

        String storedFollowInterval = settingsStore.getParameter(username, "BULK_FOLLOW_INTERVAL");
        if(storedFollowInterval != null)
            followInterval = Integer.parseInt(storedFollowInterval);
        else
            settingsStore.setUserParameter(username, "BULK_FOLLOW_INTERVAL", String.valueOf(followInterval));

        // The follow amount bar stops at 120, matching the upper bound in setFollowAmount.
        followAmountSeekBar.setMax(120);
        followAmountSeekBar.setProgress(followAmount);
        followIntervalSeekBar.setMax(180);
        followIntervalSeekBar.setProgress(followInterval);
    }

    /**
     * Sets the listeners for the edittext fields and seekbars for changing the number of users for unfollow and time between each unfollow.
     */
    private void setUnfollowListeners() {
        unfollowAmountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Returning true marks the editor action as handled. The value is applied on every
                // editor action, whatever its id.
                setUnfollowAmount(readAmount(unfollowAmountEdit));
                return true;
            }
        });

        unfollowIntervalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                setUnfollowInterval(readAmount(unfollowIntervalEdit));
                return true;
            }
        });

        unfollowAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // Leaving the field commits its value, so typing without pressing the action key
                // still takes effect.
                if(!isFocused)
                    setUnfollowAmount(readAmount(unfollowAmountEdit));
            }
        });

        unfollowIntervalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if(!isFocused)
                    setUnfollowInterval(readAmount(unfollowIntervalEdit));
            }
        });

        unfollowAmountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging below the valid range calls the setter with a rejected value. The
                // setter then moves the bar back to the kept value. For example, an interval bar
                // dragged to 5 snaps back to the stored interval. Moving the bar to its current
                // value does not fire this callback again, so there is no loop.
                setUnfollowAmount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        unfollowIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setUnfollowInterval(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Sets the listeners for the edittext fields and seekbars for changing the number of users for follow and time between each follow.
     */
    private void setFollowListeners() {
        followAmountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                setFollowAmount(readAmount(followAmountEdit));
                return true;
            }
        });

        followIntervalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                setFollowInterval(readAmount(followIntervalEdit));
                return true;
            }
        });

        followAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if(!isFocused)
                    setFollowAmount(readAmount(followAmountEdit));
            }
        });

        followIntervalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if(!isFocused)
                    setFollowInterval(readAmount(followIntervalEdit));
            }
        });

        followAmountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFollowAmount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        followIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFollowInterval(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Is called by clicking out of the CustomEditText. Changes the corresponding value in the editText
     * for either the unfollow or follow setting
     */
    @Override
    public void onTextDone(CustomEditText sender) {
        // The sender is matched by identity against the four bulk fields. Any other sender is
        // ignored.
        int amount = readAmount(sender);

        if(sender == unfollowAmountEdit)
            setUnfollowAmount(amount);
        else if(sender == unfollowIntervalEdit)
            setUnfollowInterval(amount);
        else if(sender == followAmountEdit)
            setFollowAmount(amount);
        else if(sender == followIntervalEdit)
            setFollowInterval(amount);
    }

    /**
     * Reads the number typed into the given field. An empty field counts as 0, text that cannot be parsed as 1.
     * @param view The field to read
     * @return The parsed number
     */
    private int readAmount(EditText view) {
        String text = view.getText().toString();
        // An empty field becomes 0. Every setter rejects 0, so clearing a field restores the
        // previous value.
        if(text.equals(""))
            text = "0";
        int amount = 1;

        try {
            amount = Integer.parseInt(text);
        }catch (Exception e){
            e.printStackTrace();
            // Text that cannot be parsed, such as a number too large for an int, gives 1. The
            // amount setters accept 1, while the interval setters reject it and keep their old
            // value.
            return 1;
        }

        return amount;
    }

    /**
     * Stores the new number of Unfollows in the database.
     * @param amount The new number of Unfollows
     */
    private void setUnfollowAmount(int amount){
        // Values outside 1 to 180 keep the previous amount. Either way, the field, the bar and the
        // store are rewritten so all three show the same number. For example, typing 250 puts the
        // old value back into the field.
        if(amount == 0 || amount < 1 || amount > 180){
        }else{
            unfollowAmount = amount;
        }

        unfollowAmountEdit.setText(String.valueOf(unfollowAmount));
        unfollowAmountSeekBar.setProgress(unfollowAmount);
        settingsStore.setUserParameter(username, "BULK_UNFOLLOW_AMOUNT", String.valueOf(unfollowAmount));
    }

    /**
     * Stores the new interval for Unfollows in the database.
     * @param interval The new interval in seconds
     */
    private void setUnfollowInterval(int interval){
        // Intervals below 20 or above 180 keep the previous interval. The bar can still be dragged
        // down to 0, so those positions snap back.
        if(interval == 0 || interval < 20 || interval > 180){

        }else{
            unfollowInterval = interval;
        }

        unfollowIntervalEdit.setText(String.valueOf(unfollowInterval));
        unfollowIntervalSeekBar.setProgress(unfollowInterval);
        settingsStore.setUserParameter(username, "BULK_UNFOLLOW_INTERVAL", String.valueOf(unfollowInterval));
    }

    /**
     * Stores the new number of Follows in the database.
     * @param amount The new number of Follows
     */
    private void setFollowAmount(int amount){
        // The follow amount accepts 1 to 120. Out-of-range input keeps the previous value, but it
        // is still rewritten everywhere.
        if(amount == 0 || amount < 1 || amount > 120){

        }else{
            followAmount = amount;
        }

        followAmountEdit.setText(String.valueOf(followAmount));
        followAmountSeekBar.setProgress(followAmount);
        settingsStore.setUserParameter(username, "BULK_FOLLOW_AMOUNT", String.valueOf(followAmount));
    }

    /**
     * Stores the new interval for Follows in the database.
     * @param interval The new interval in seconds
     */
    private void setFollowInterval(int interval){
        // Same 20 to 180 rule as the unfollow interval.
        if(interval == 0 || interval < 20 || interval > 180){

        }else{
            followInterval = interval;
        }

        followIntervalEdit.setText(String.valueOf(followInterval));
        followIntervalSeekBar.setProgress(followInterval);
        settingsStore.setUserParameter(username, "BULK_FOLLOW_INTERVAL", String.valueOf(followInterval));
    }

    /**
     * Configures the Switch that shows for deleted followedbys based on their settings.
     */
    private void setupLostFollowedBysSwitch() {

        boolean notify = settingsStore.getShowLostFollowedBysNotif(username);
        // The initial state is set before the listener is attached, so loading does not write back
        // to the store.
        lostFollowedBysSwitch.setChecked(notify);
        tintSwitch(lostFollowedBysSwitch, notify);

        lostFollowedBysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tintSwitch(lostFollowedBysSwitch, isChecked);
                settingsStore.setShowLostFollowedBysNotif(username, isChecked);
            }
        });
    }

    /**
     * Configures the Switch that shows for new Follows based on their settings.
     */
    private void setupNotifyAutoFollowSwitch() {

        boolean notify = settingsStore.getShowAutoFollowedsNotif(username);
        notifyAutoFollowSwitch.setChecked(notify);
        tintSwitch(notifyAutoFollowSwitch, notify);

        notifyAutoFollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tintSwitch(notifyAutoFollowSwitch, isChecked);
                settingsStore.setShowAutoFollowedsNotif(username, isChecked);
            }
        });
    }

    /**
     * Configures the Switch that shows for new Unfollows based on their settings.
     */
    private void setupNotifyAutoUnfollowSwitch() {

        boolean notify = settingsStore.getShowAutoUnfollowedsNotif(username);
        notifyAutoUnfollowSwitch.setChecked(notify);
        tintSwitch(notifyAutoUnfollowSwitch, notify);

        notifyAutoUnfollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tintSwitch(notifyAutoUnfollowSwitch, isChecked);
                settingsStore.setShowAutoUnfollowedsNotif(username, isChecked);
            }
        });
    }

    /**
     * Configures the Switch that shows for engagements based on their settings.
     */
    private void setupNotifyUserEngagementSwitch() {

        boolean notify = settingsStore.getShowUserEngagementsNotif(username);
        notifyUserEngagementSwitch.setChecked(notify);
        tintSwitch(notifyUserEngagementSwitch, notify);

        notifyUserEngagementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tintSwitch(notifyUserEngagementSwitch, isChecked);
                settingsStore.setShowUserEngagementsNotif(username, isChecked);
            }
        });
    }

    /**
     * Hide sections that are not available on the current user's configuration.
     * @param view The view that is being inflated and shown
     */
    private void hideUnavailableSections(View view){
        // Without calculate, the user-engagement notification row and the separator above it are
        // removed from the general page.
        boolean calculate = settingsStore.getCalculate(username);

        if(!calculate) {
            RelativeLayout engagementRow = (RelativeLayout) view.findViewById(R.id.llNotificationUserEngagement);
            engagementRow.setVisibility(View.GONE);
            View engagementDivider = view.findViewById(R.id.settingsSeperator5);
            engagementDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the Switch that shows that auto follow function based on their settings.
     */
    private void setupAutoFollowSwitch() {
        String storedActivation = settingsStore.getParameter(username, "FOLLOW_NEW_FOLLOWERS");
        // A missing value counts as off. Any stored text other than "true", ignoring case, is also
        // off.
        boolean isSwitchOn = storedActivation == null ? false : Boolean.valueOf(storedActivation);

        // The switch shows on only for a user with calculate and a stored on value. The tint
        // follows the stored value alone.
        autoFollowSwitch.setChecked(user.isCalculate() && isSwitchOn);
        tintSwitch(autoFollowSwitch, isSwitchOn);

        autoFollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Without calculate, the switch is forced back off and the subscription dialog is
                // offered instead of saving anything. The revert calls this again, unchecked,
                // and offers nothing.
                if(!user.isCalculate()){
                    autoFollowSwitch.setChecked(false);

                    if(isChecked && activity != null && activity instanceof MaterialActivity){
                        ((MaterialActivity) activity).showSubscriptionDialog("premium");
                    }
                } else {
                    tintSwitch(autoFollowSwitch, isChecked);

                    settingsStore.setUserParameter(username, "FOLLOW_NEW_FOLLOWERS", String.valueOf(isChecked));
                    if (isChecked)
                        settingsStore.setUserParameter(username, "FOLLOW_NEW_FLW_ACT_DATE", ApiUtils.currentTimestamp());
                }
            }
        });
    }

    /**
     * Configures the Switch that shows that auto unfollow function based on their settings. Shows a warning dialog if
     * the new auto unfollow setting differs from the saved value.
     */
    private void setupAutoUnfollowSwitch() {
        // The initial state is applied before the listener is attached, so no warning dialog
        // appears on load.
        final boolean isSwitchOn = settingsStore.getAutoUnfollowActive(username);
        autoUnfollowSwitch.setChecked(user.isCalculate() && isSwitchOn);
        tintSwitch(autoUnfollowSwitch, isSwitchOn);

        autoUnfollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                if(!user.isCalculate()){
                    autoUnfollowSwitch.setChecked(false);

                    if(isChecked && activity != null && activity instanceof MaterialActivity){
                        ((MaterialActivity) activity).showSubscriptionDialog("premium");
                    }
                } else {
                    tintSwitch(autoUnfollowSwitch, isChecked);
                    // The warning appears only when the new position differs from the stored
                    // value. Programmatic reverts that match the store pass through without a
                    // dialog.
                    final boolean storedActivation = settingsStore.getAutoUnfollowActive(username);
                    if(storedActivation != isChecked){
                        int stringResource;

                        if(!isChecked){
                            stringResource = R.string.autoUnfollowDisabledWarning;
                        } else{
                            stringResource = R.string.autoUnfollowActiveWarning;
                        }

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                        // The dialog is not cancelable, so the user must answer. That keeps the
                        // switch and the store from disagreeing.
                        alertBuilder.setMessage(activity.getString(stringResource)).setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The store changes only here, after confirmation. Moving
                                        // the switch by itself saves nothing.
                                        settingsStore.setAutoUnfollowActive(username, isChecked);
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        final boolean storedActivation = settingsStore.getAutoUnfollowActive(username);
                                        // Resetting the switch to the stored value fires this
                                        // listener again. The values now match, so no second
                                        // dialog opens, and the re-entered call restores the tint.
                                        autoUnfollowSwitch.setChecked(storedActivation);
                                    }
                                });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Uses the primary and accent color themes to color code the active and inactive Switch states.
     * @param toTint The Switch to be colorcoded accordingly to its state
     * @param isTrue Determines the coloring accordingly
     */
    private void tintSwitch(Switch toTint, boolean isTrue) {
        // getThumbDrawable and getTrackDrawable exist only from API 16. On older versions,
        // switches keep their default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int thumbColor, trackColor;
            if (isTrue) {
                trackColor = accentColor;
                thumbColor = accentColor;
            } else {
                // The off state uses fixed grey and black tints. The on state uses the theme
                // accent color for both the thumb and the track.
                thumbColor = Color.argb(255, 236, 236, 236);
                trackColor = Color.argb(255, 0, 0, 0);
            }

            try {
                // MULTIPLY blends the color with the drawable's own shades instead of replacing
                // them.
                toTint.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                toTint.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures the Switch that shows that auto update on every app start function based on their settings.
     */
    private void setupAlwaysUpdateSwitch() {
        boolean isEnabled = settingsStore.getUpdateFromInstagramOnStart(username);
        alwaysUpdateSwitch.setChecked(isEnabled);
        tintSwitch(alwaysUpdateSwitch, isEnabled);

        alwaysUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tintSwitch(alwaysUpdateSwitch, isChecked);
                settingsStore.setUpdateFromInstagramOnStart(username, isChecked);
            }
        });
    }

    /**
     * Configures the application to show the policy webview when the specific button is pressed.
     */
    private void setupPrivacyPolicy() {
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyPolicyWebView.setVisibility(View.VISIBLE);
                // The policy is read from the app's bundled assets, so it shows without network
                // access.
                privacyPolicyWebView.loadUrl("file:///android_asset/privacy_policy.htm");
                hidePolicyButtons();
            }
        });
    }

    /**
     * Wipes the user's saved data when the specific button is clicked. If there is an update on process, inform the user about not being able to delete
     * the data right now.
     */
    private void setupDeleteDatabase() {
        deleteDatabaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AppPreferences appPreferences = AppPreferences.getInstance(activity);
                // Deletion is refused while an update runs. Only a toast is shown, and no data is
                // touched.
                if (!appPreferences.isUpdateInProgress()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setMessage(activity.getString(R.string.deleteHistoryDialogMessage))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteDatabase();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    showToast(activity.getString(R.string.waitToFinishUpdate));
                }
            }
        });
    }

    /**
     * Handles the removal of the users data from the database and closes the activity.
     */
    private void deleteDatabase() {
        AnalysisDatabase settingsStore = AnalysisDatabase.getInstance(activity);
        // The user id is read again at deletion time rather than taken from the cached field.
        final String selectedUser = AppPreferences.getInstance(activity).getCurrentUserId();
        settingsStore.deleteAllUserData(selectedUser);
        // The activity is closed right after deletion, so no page keeps showing the removed user's
        // data.
        activity.finish();
    }

    /**
     * Hides the delete and policy buttons once the policy is displayed.
     */
    private void hidePolicyButtons() {
        // Once the policy is shown, both buttons are removed and stay hidden for the life of this
        // page view.
        deleteDatabaseButton.setVisibility(View.GONE);
        privacyPolicyButton.setVisibility(View.GONE);
    }

    /**
     * Shows a toast with the given text
     * @param text The text to be shown on the screen
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the title of the two pages accordingly to determine what tab is being shown to the user.
     * @param position If the position equals to 0, the first tab is 'General', and the second is 'Bulk'
     * @return The title of the page that the given position corresponds to
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is titled as general. Any other position gets the bulk title, matching
        // instantiateItem.
        if(position == 0)
            return activity.getString(R.string.generalSettings);
        else
            return activity.getString(R.string.bulkOperationsSettings);
    }
}
