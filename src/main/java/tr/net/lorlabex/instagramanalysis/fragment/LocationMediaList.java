/*
 * Supplies location settings to LocationFollowFragment: getKeyword searches places for the typed
 * text and returns the first match's location pk. The other getters give the hint string, the
 * query id and the JSON keys. The activity, user and keywordInput fields come from the superclass.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import com.mts.unf.R;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.util.ApiRequester;

public class LocationMediaList extends LocationFollowFragment {

    @Override
    public String getKeyword() {

        final ApiRequester requester = new ApiRequester();

        try{

            JSONObject resp = requester.searchPlaces(activity, user, keywordInput.getText().toString());

            if (resp != null && resp.has("items")){

                JSONArray locations = resp.getJSONArray("items");

                // An empty result, a first item without a location, or any exception all yield the
                // empty string.
                if (locations.length() < 1) return "";

                if (locations.getJSONObject(0).has("location")){

                    final String id = locations.getJSONObject(0).getJSONObject("location").getString("pk");
                    return id;
                }
            }
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public int getHintResId() {
        return R.string.location;
    }

    @Override
    public Long getQueryId() {
        return 17865274345132052L;
    }

    @Override
    public String getQueryKey() {
        return "id";
    }

    @Override
    public String getContainerKey() {
        return "edge_location_to_media";
    }

    @Override
    public String getRootKey() {
        return "location";
    }
}
