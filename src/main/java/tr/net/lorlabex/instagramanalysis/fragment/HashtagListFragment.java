/*
 * Supplies hashtag values to LocationFollowFragment. The keyword is the raw text of keywordInput,
 * and the query id and the three keys are fixed constants returned unchanged.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import com.mts.unf.R;

public class HashtagListFragment extends LocationFollowFragment {

    @Override
    public String getKeyword() {
        return keywordInput.getText().toString();
    }

    @Override
    public int getHintResId() {
        return R.string.hashtag;
    }

    @Override
    public Long getQueryId() {
        return 17875800862117404L;
    }

    @Override
    public String getQueryKey() {
        return "tag_name";
    }

    @Override
    public String getContainerKey() {
        return "edge_hashtag_to_media";
    }

    @Override
    public String getRootKey() {
        return "hashtag";
    }

}
