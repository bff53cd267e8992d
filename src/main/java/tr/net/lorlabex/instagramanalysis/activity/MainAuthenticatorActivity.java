/*
 * Entry screen that either sends the user to MaterialActivity or shows the login screen. onCreate
 * loads API config and subscribes to a push topic chosen by device language. It then calls
 * routeStartup, which runs syncAccount to pick a current user id from stored sessions. With an id
 * it opens MaterialActivity for result 58; otherwise it builds the login views, wires the connect
 * button and shows the version dialog. Intents carrying a package name or link are handed to
 * IntentRouter both at creation and on later delivery.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mts.unf.R;

import java.util.List;
import java.util.Locale;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.login.InstagramLoginHelper;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.util.GradientBackground;
import tr.net.lorlabex.instagramanalysis.util.IntentRouter;
import tr.net.lorlabex.instagramanalysis.util.TaskPoller;

public class MainAuthenticatorActivity extends AppCompatActivity implements InstagramLoginHelper.LoginListener {

    private AppPreferences accountStore;
    private InstagramLoginHelper loginHelper;
    private TextView connectButton;
    private GradientBackground gradientAnimator;
    private RelativeLayout rootLayout;
    private TaskPoller poller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs ahead of routeStartup, which may call ApiUtils.showVersionInfoDialog.
        ApiUtils.loadConfig(this);
        accountStore=AppPreferences.getInstance(this);
       subscribeAnnouncement();
        setContentView(R.layout.new_home_authentication);
            // Views are set up only when no user is selected, so the view fields stay null when
            // MaterialActivity is opened directly.
            routeStartup();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(Intent intent){
        // A package_name extra takes precedence: an intent with both extras opens only the
        // package, and one with neither does nothing.
        if(intent.hasExtra("package_name")){
            IntentRouter.openPackage(this,intent.getStringExtra("package_name"));
        }else if(intent.hasExtra("link")){
            IntentRouter.openLink(this,intent.getStringExtra("link"));
        }
    }

    private void subscribeAnnouncement(){
        // Any language other than "tr" gets the English topic.
        if (Locale.getDefault().getLanguage().equals("tr")) {
            FirebaseMessaging.getInstance().subscribeToTopic("announcement_tr");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("announcement_en");
        }
    }

    private void routeStartup(){
        syncAccount();
        if(accountStore.getCurrentUserId()!=null){
            openMaterial();
        }else{
            initViews();
            setupConnectClick();
            ApiUtils.showVersionInfoDialog(this);
        }
    }


    // Falls back to the first stored session when no user is selected or the selected one has no session
    private void syncAccount(){
        AnalysisDatabase database=AnalysisDatabase.getInstance(this);
        List<User> sessionUsers=database.loadSessionUsers();
        String currentUserId=accountStore.getCurrentUserId();
        User currentUser=database.loadUser(currentUserId);
        // Example: if the stored id's user exists but has a null session id, the current user
        // switches to the first session user. An id with no matching user is kept as is. With no
        // session users at all the id is cleared, and routeStartup then shows the login screen.
        if(currentUserId==null||(currentUser!=null&&currentUser.getSessionId()==null)){
            if(sessionUsers.size()>0){
                accountStore.setCurrentUserId(sessionUsers.get(0).getPk());
            }else{
                accountStore.setCurrentUserId(null);
            }
        }
    }



    private void initViews(){
        connectButton=(TextView)findViewById(R.id.tvConnectToInstagram);
        Typeface dancingScript= Typeface.createFromAsset(getAssets(),"Dancing_Script.ttf");
        Typeface droidSansMono= Typeface.createFromAsset(getAssets(),"DroidSansMono.ttf");
        TextView instagramTitle=(TextView)findViewById(R.id.tvInstagram);
        TextView analyzerTitle=(TextView)findViewById(R.id.tvAnalyzer);
        TextView helloTv=(TextView)findViewById(R.id.tvHello);
        helloTv.setTypeface(droidSansMono);
        instagramTitle.setTypeface(dancingScript);
        analyzerTitle.setTypeface(dancingScript);
        connectButton.setTypeface(dancingScript);
        rootLayout=(RelativeLayout)findViewById(R.id.rlHomeAuthentcation);
        initBackground();
    }

    private void initBackground(){
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.BLACK);
        }
        int[] gradients={R.drawable.gradient1,R.drawable.gradient2,R.drawable.gradient3,R.drawable.gradient4};
        gradientAnimator=new GradientBackground(rootLayout,gradients);
        gradientAnimator.start();
    }


    private void setupConnectClick(){
        // connectButton is assigned in initViews, which runs just before this in routeStartup.
        if(connectButton!=null){
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLogin();
                }
            });
        }
    }

    private void startLogin(){
        // Each tap builds a new helper and registers this activity as its listener, so the
        // callbacks below reach the most recent helper.
        loginHelper= new InstagramLoginHelper(this);
        loginHelper.setListener(this);
        loginHelper.login();
    }

    private void openMaterial(){
        Intent intent=new Intent(this,MaterialActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MaterialActivity on the back stack instead
        // of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivityForResult(intent,58);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled MaterialActivity finishes this one too, instead of showing this screen. When
        // routing went straight to MaterialActivity, its views were never set up, so any other
        // result routes the start again.
        if(requestCode==58&&resultCode==RESULT_CANCELED){
            finish();
        }else if(requestCode==58){
            routeStartup();
        }
    }

    @Override
    protected void onDestroy() {
        // Each cleanup is null-guarded because which objects exist depends on the path
        // routeStartup took and whether login was started.
        super.onDestroy();
        if(poller!=null){
            poller.stop();
        }
        if(gradientAnimator!=null){
            gradientAnimator.stop();
        }
        if(loginHelper!=null){
            loginHelper.release();
        }
    }

    @Override
    public void onCodeReceived(String code) {
        // The code arrives through the listener and goes back to the same helper to finish the
        // login.
        loginHelper.handleCode(code);
    }

    @Override
    public void onLoginSucceeded() {
        openMaterial();
    }

    @Override
    public void onLoginCancelled() {

    }
}
