/*
 * Gives fragments a shared ad slot: onCreateView lets the subclass build its view through
 * createView, then passes that view to loadAds, which finds the AdView by the subclass's id and
 * requests an ad. The AdView reference is kept so showAds and hideAds can toggle it later; both do
 * nothing until an ad has been loaded. On detach, a fragment manager field of the platform
 * Fragment is set to null by reflection.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public abstract class BaseAdFragment extends Fragment {

    /**
     * Stays null unless loadAds passed all of its checks.
     */
    private AdView adView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = createView(inflater, container, savedInstanceState);
        loadAds(view);
        return view;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void hideAds(){

        if (adView != null){

            adView.setVisibility(View.GONE);
        }
    }

    public void showAds(){

        if (adView != null) {

            adView.setVisibility(View.VISIBLE);
        }
    }

    public void onAdSlotChanged(View adView, int visibility){

    }

    protected int getAdViewId(){

        return -1;
    }

    protected boolean shouldShowAds(){return false;}

    /**
     * An ad loads only if the subclass opts in, names a real view id rather than -1, and the
     * stored current user is flagged neither calculate nor settings.
     */
    protected void loadAds(final View parent){

        final User u = AnalysisDatabase.getInstance(getActivity()).loadUser(AppPreferences.getInstance(getActivity()).
                getCurrentUserId());

        if (shouldShowAds() && !u.isCalculate() && !u.isSettings() && getAdViewId() != -1){

            adView = (AdView) parent.findViewById(getAdViewId());

            AdRequest adRequest = new AdRequest.Builder().
                    build();

            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Clears the fragment manager field through reflection
        try {

            Field childFragmentManager = null;

            // From API 17 the field is mChildFragmentManager, and on older levels it is
            // mFragmentManager. Either reflection failure is rethrown unchecked, so a missing
            // field ends the detach with a RuntimeException.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            else
                childFragmentManager = Fragment.class.getDeclaredField("mFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
