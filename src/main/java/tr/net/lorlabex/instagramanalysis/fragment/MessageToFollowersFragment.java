/*
 * Edits an automatic message to followers for the current user. On creation it binds views, wires
 * the save button and the on/off switch, colors the button and fills the text box. All of this
 * comes from per-user parameters in AnalysisDatabase: MESSAGE_TO_FOLLOWERS holds the on state,
 * MSG_TO_FOL_CONTENT holds the text and MSG_TO_FOL_ACT_DATE holds the time it was last switched
 * on. The message box shows only while the switch is on.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class MessageToFollowersFragment extends Fragment {

    private TextInputLayout messageLayout;
    private EditText messageInput;
    private Button saveButton;
    private AnalysisDatabase accountStore;
    private String userId;
    private Switch activateSwitch;
    private LinearLayout messageContainer;
    private Activity activity;
    private int accentColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.message_to_followers_fragment, container, false);
        activity = getActivity();
        accountStore = AnalysisDatabase.getInstance(activity);
        userId = AppPreferences.getInstance(activity).getCurrentUserId();
        // Read before bindListeners, because loading the switch state tints the switch with this
        // color.
        accentColor = ApiUtils.getAccentColor(activity);

        bindViews(view);
        bindListeners();
        applyButtonColor();
        loadMessageContent();

        return view;
    }

    /**
     * Shows the saved text; edits are written back only when Save is pressed, not as the user
     * types.
     */
    private void loadMessageContent(){

        final String text = accountStore.getParameter(userId, "MSG_TO_FOL_CONTENT");
        messageInput.setText(text);
    }

    private void bindListeners(){

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveMessageContent();
            }
        });

        // Called here because bindViews has already run, so the switch and container exist.
        loadActivationState();
    }

    private void loadActivationState(){

        String value = accountStore.getParameter(userId, "MESSAGE_TO_FOLLOWERS");

        // Only a stored value of true, in any letter case, turns it on; a missing or other value
        // reads as off.
        boolean activated = value == null ? false : (Boolean.valueOf(value));

        // State is restored before the listener is attached, so restoring writes nothing and does
        // not renew the activation date.
        activateSwitch.setChecked(activated);
        tintSwitch(activateSwitch, activated);
        setContainerVisible(activated);

        activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                tintSwitch(activateSwitch, isChecked);
                accountStore.setUserParameter(userId, "MESSAGE_TO_FOLLOWERS", String.valueOf(isChecked));
                setContainerVisible(isChecked);

                if (isChecked){

                    // Each switch to on stamps a new date, while switching off keeps the old one.
                    accountStore.setUserParameter(userId, "MSG_TO_FOL_ACT_DATE", ApiUtils.currentTimestamp());
                }
            }
        });
    }

    private void setContainerVisible(boolean activated){

        messageContainer.setVisibility(activated ? View.VISIBLE :
                View.GONE);
    }

    private void saveMessageContent(){

        accountStore.setUserParameter(userId, "MSG_TO_FOL_CONTENT", messageInput.getText().toString());
        Toast.makeText(activity, activity.getString(R.string.messageContentUpdated), Toast.LENGTH_LONG).show();
    }

    private void applyButtonColor(){

        saveButton.setTextColor(ApiUtils.getPrimaryColor(activity));
    }

    private void bindViews(View view){

        messageLayout = (TextInputLayout) view.findViewById(R.id.tilMessageContent);
        messageInput = (EditText) view.findViewById(R.id.etMessageContent);
        saveButton = (Button) view.findViewById(R.id.btnSaveMessage);
        activateSwitch = (Switch) view.findViewById(R.id.swActivateAutoMessageToFollowers);
        messageContainer = (LinearLayout) view.findViewById(R.id.llMessageContent);
        messageLayout.setHint(getActivity().getString(R.string.enterMessageContent));
    }

    /**
     * Runs only from API 16 up. Colors are MULTIPLY filters on the thumb and track drawables: the
     * accent color when on, and a light grey thumb with a black track when off. If a drawable is
     * missing, its NullPointerException is printed and tinting stops at that drawable.
     */
    private void tintSwitch(Switch switchView, boolean on){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            final int thumbColor;
            final int trackColor;

            if (on) {
                thumbColor = accentColor;
                trackColor = accentColor;
            }
            else {

                thumbColor = Color.argb(255,236,236,236);
                trackColor = Color.argb(255,0,0,0);
            }

            try {
                switchView.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                switchView.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
