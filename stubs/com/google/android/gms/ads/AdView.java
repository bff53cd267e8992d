// Stand-in for Google Mobile Ads (play-services-ads), an ad service: a plain banner that shows
// the word "Ad" once an ad is requested. No ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        // Like a real banner, it takes no room until an ad arrives.
        setHeight(0);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setHeight((int) (50 * getResources().getDisplayMetrics().density));
    }
}
