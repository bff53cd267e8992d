/*
 * Shows a title-less dialog that reports the progress and outcome of a batch user action. At
 * creation it colors the header, progress area, warnings and close button with the saved color,
 * and hides all but the progress area and list. The caller then drives it through the public
 * methods: attach an adapter, update progress, hide the progress area, reveal the header and close
 * button, and optionally show a warning or rate-limit text. Every method except setProgress uses
 * views bound in onCreateView, so it must run after the view exists.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.adapter.UserActionResultAdapter;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class UserActionResultDialog extends DialogFragment {

    /**
     * These views are bound once in onCreateView. Until then they are null.
     */
    private RecyclerView resultList;
    private LinearLayout progressBarLayout;
    private ProgressBar progressBar;
    private TextView warningText;
    private TextView rateLimitText;
    private Button closeButton;
    private LinearLayout resultHeader;

    public UserActionResultDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_action_result_layout, container, false);

        resultList = (RecyclerView) view.findViewById(R.id.rvUserActionList);
        progressBarLayout = (LinearLayout) view.findViewById(R.id.llUserActionProgressBar);
        progressBar = (ProgressBar) view.findViewById(R.id.pbUserAction);
        warningText = (TextView) view.findViewById(R.id.tvUserActionWarning);
        rateLimitText = (TextView) view.findViewById(R.id.tvUserActionRateLimitWarning);
        closeButton = (Button) view.findViewById(R.id.btnUserActionCloseDialog);

        // A stored color of 0 means no color has been chosen, so the app's primary color resource
        // is used instead.
        int userColor = AppPreferences.getInstance(getActivity()).getColor2();

        if (userColor == 0)
            userColor = ApiUtils.getColor(getActivity(), R.color.primary);

        resultHeader = (LinearLayout) view.findViewById(R.id.llUserActionResultHeader);
        resultHeader.setBackgroundColor(userColor);
        progressBarLayout.setBackgroundColor(userColor);
        warningText.setBackgroundColor(userColor);
        rateLimitText.setBackgroundColor(userColor);
        closeButton.setTextColor(userColor);

        // The initial state shows only the progress area and the empty list. The header, warnings
        // and close button stay hidden until the caller reveals them.
        resultHeader.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        rateLimitText.setVisibility(View.GONE);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(layoutManager);

        // The close button is the only dismiss control set here, and it stays hidden until
        // showResult.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with its title feature removed, so the inflated layout supplies all the
        // content.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public void setAdapter(UserActionResultAdapter adapter) {
        // Needs onCreateView to have run, because resultList is null before then.
        resultList.setAdapter(adapter);
    }

    public void setProgress(int progress) {
        // This is the only method that checks for a missing view. Called before the view exists,
        // it does nothing.
        if (progressBar != null)
            progressBar.setProgress(progress);
    }

    public void hideProgress() {
        // Hides the whole progress area, including its background, not just the bar.
        progressBarLayout.setVisibility(View.GONE);
    }

    public void showResult() {
        resultHeader.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the general warning text from the layout. Its text is not changed here.
     */
    public void showWarning() {
        warningText.setVisibility(View.VISIBLE);
    }

    public void showRateLimitWarning(int actionStringId) {
        String action = getString(actionStringId);
        // The action string is put into the explanation text. The resource id must point to a
        // string, or getString fails.
        rateLimitText.setText(getString(R.string.userActionRateLimitExplanation, action));
        rateLimitText.setVisibility(View.VISIBLE);
    }

    public void showTooManyRequests(int actionStringId) {
        String action = getString(actionStringId);
        // Writes to the same TextView as showRateLimitWarning, so whichever of the two runs last
        // sets the text.
        rateLimitText.setText(getString(R.string.userActionTooManyRequestMade, action));
        rateLimitText.setVisibility(View.VISIBLE);
    }
}
