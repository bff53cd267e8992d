/*
 * Click listener that, on each click, hands its stored context and URL to
 * ApiUtils.openInstagramProfile; the clicked view itself is not used.
 */
package tr.net.lorlabex.instagramanalysis.listener;

import android.content.Context;
import android.view.View;

import tr.net.lorlabex.instagramanalysis.util.ApiUtils;

public class OpenLinkClickListener implements View.OnClickListener {

    private Context context;
    private String url;

    public OpenLinkClickListener(Context context, final String url) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        ApiUtils.openInstagramProfile(context, url);
    }
}
