/*
 * Builds a user list screen with a colored title bar whose search button swaps the title for a
 * text box. Each edit to the box is passed at once to the inherited adapter as a filter. The
 * layout, title, color and watcher are set up together on every view creation, and the superclass
 * gets ad settings through the two hooks at the end.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.util.ApiUtils;

/**
 * A subclass of {@link UserListFragment}.
 *
 */
public class SearchableUserListFragment extends UserListFragment {

    /**
     * Assigned in createContentView before setupSearchWatcher runs, because the watcher is
     * attached to this field.
     */
    private EditText searchBox;

    public SearchableUserListFragment() {
        // Required empty public constructor
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.new_user_list_layout, parent, false);

        // The fragment must have arguments set before the view is built, or getArguments returns
        // null here. A missing KEY_TITLE just leaves the title empty.
        final String title = getArguments().getString("KEY_TITLE");

        final int color = ApiUtils.getPrimaryColor(getActivity());
        RelativeLayout rlTitle = (RelativeLayout) view.findViewById(R.id.rlTitle);
        rlTitle.setBackgroundColor(color);

        final TextView titleView = (TextView) view.findViewById(R.id.tvUserListTitle);
        titleView.setText(title);
        searchBox = (EditText) view.findViewById(R.id.etSearch);
        // The search box starts hidden, so the title shows first and the search button reveals the
        // box.
        searchBox.setVisibility(View.GONE);
        setupSearchWatcher();

        ImageButton ivSearch = (ImageButton) view.findViewById(R.id.ivSearch);
        ivSearch.setBackgroundColor(color);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and the search box swap visibility. Hiding the box does not clear its
                // text, so an active filter stays on the adapter.
                if (titleView.getVisibility() == View.VISIBLE){
                    titleView.setVisibility(View.GONE);
                    searchBox.setVisibility(View.VISIBLE);
                }
                else{
                    titleView.setVisibility(View.VISIBLE);
                    searchBox.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    private void setupSearchWatcher() {
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String word = s.toString();
                // Each change sends the whole current text rather than the edited part. Clearing
                // the box therefore sends an empty string.
                userAdapter.setSearchText(word);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchBox.addTextChangedListener(watcher);
    }

    @Override
    protected int getAdViewId() {
        // Tells the superclass which view in new_user_list_layout holds the ad.
        return R.id.avUserList;
    }

    @Override
    protected boolean shouldShowAds() {
        // Ads are always enabled for this screen.
        return true;
    }
}
