/*
 * Shows an interstitial ad at most once per minute of foreground time, for activities that extend
 * this class. A CountDownTimer started by scheduleCheck calls showAdIfDue when it runs out. That
 * method then shows a loaded ad, requests one, or skips, and schedules the next check 5 s later.
 * onPause records how much of the interval had passed and stops the timer; onResume backdates the
 * timestamps by that amount and resumes the countdown. onCreate must run initInterstitial first,
 * since requestAd uses the ad object.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class BaseAdActivity extends AppCompatActivity {

    /**
     * Replaced on every scheduleCheck; startTimer cancels the old one first, so only one countdown
     * fires showAdIfDue.
     */
    private CountDownTimer timer;
    private InterstitialAd interstitialAd;

    /**
     * Minimum gap between shown ads and between repeated load requests.
     */
    private long adIntervalMs=60000;
    /**
     * Time left on the current countdown, refreshed every 50 ms so onResume can continue where
     * onPause stopped; the first check runs 60 s after the first resume.
     */
    private long tickRemaining=60000;
    private long elapsedBeforePause;
    private long lastPauseOffset;
    /**
     * Set when the activity is built, so the first ad can show no earlier than 60 s later.
     */
    private long lastAdShownAt=System.currentTimeMillis();
    private long lastAdRequestAt=System.currentTimeMillis();

    private void startTimer(long tickDuration){
        if(timer!=null){
            timer.cancel();
        }
        timer=new CountDownTimer(tickDuration,50) {
            @Override
            public void onTick(long l) {
                tickRemaining=l;
            }

            @Override
            public void onFinish() {
                showAdIfDue();
            }
        };
    }

    public void showAdIfDue(){
        User user=AnalysisDatabase.getInstance(this).loadUser(AppPreferences.getInstance(this).getCurrentUserId());
        // No ads while the current user is calculating or in settings
        if(user!=null&&(user.isCalculate()||user.isSettings())){
            return;
        }
        // No ad ready yet, so check again in 5 s. A load that failed is requested again once the
        // last request is over 60 s old.
        if(interstitialAd==null||!interstitialAd.isLoaded()){
            if(interstitialAd!=null&&System.currentTimeMillis()-lastAdRequestAt>adIntervalMs){
                requestAd();
            }
            scheduleCheck(5000);
            return;
        }
        long now=System.currentTimeMillis();
        // Example: the last ad was shown 65 s ago, and 65000 > 60000, so the ad shows and the
        // paused-time carry-over is reset.
        if(now-lastAdShownAt>adIntervalMs){
            interstitialAd.show();
            lastAdShownAt=now;
            elapsedBeforePause=0;
        }else{
            if(now-lastAdRequestAt>adIntervalMs){
                requestAd();
            }
        }
        scheduleCheck(5000);
    }

    private void initInterstitial(){
        interstitialAd=new InterstitialAd(this);
        String adId=getString(R.string.generalInterstitialId);
        interstitialAd.setAdUnitId(adId);
        requestAd();
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load is retried from here only when the last request is more than 120 s
                // old; otherwise showAdIfDue requests it once that is over 60 s old.
                if(System.currentTimeMillis()>lastAdRequestAt+120000){
                    requestAd();
                }
            }

            @Override
            public void onAdClosed() {
                // Preloads the next ad as soon as the current one is dismissed.
                requestAd();
            }
        });
    }

    private void requestAd(){
        AdRequest adRequest=new AdRequest.Builder().build();
        // Returning here keeps at most one load in flight, and lastAdRequestAt moves only when a
        // load is actually issued.
        if(interstitialAd.isLoading()||interstitialAd.isLoaded()){
            return;
        }
        interstitialAd.loadAd(adRequest);
        lastAdRequestAt=System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long now=System.currentTimeMillis();
        // Example: paused 40 s after the last ad, lastAdShownAt becomes now minus 40 s on resume.
        // The next ad then needs 20 s more foreground time, however long the pause lasted.
        lastAdShownAt=now-elapsedBeforePause;
        lastAdRequestAt=now-elapsedBeforePause;
        // Continues with the time the last onTick left, not a fresh 5 s or 60 s.
        scheduleCheck(tickRemaining);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        long now=System.currentTimeMillis();
        elapsedBeforePause=now-lastAdShownAt;
        lastPauseOffset=now-lastAdRequestAt;
        timer.cancel();
    }

    private void scheduleCheck(long targetTime){
        tickRemaining=targetTime;
        startTimer(tickRemaining);
        timer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInterstitial();
    }

    protected FragmentManager getFragmentManagerSafe(){
        return getFragmentManager();
    }
}
