package com.fenvimex.caesar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
* GoogleGameService
* 
*/
public class GoogleGameService implements GameHelper.GameHelperListener
{
    // Attributes
    private static final int REQUEST_LEADERBOARD = 100;

     /**
      * These are bit flags: CLIENT_ALL is 7, which is 1 | 2 | 4.
      */
     public static final int CLIENT_GAMES = 1;
     public static final int CLIENT_APPSTATE = 4;
     public static final int CLIENT_PLUS = 2;
     public static final int CLIENT_ALL = 7;

    /**
     * A lazily created singleton. The check is unsynchronized, so it should be called from one
     * thread.
     */
    protected static GoogleGameService mInstance = null;
    protected GameHelper mHelper;
    protected WeakReference<Activity> mRefActivity = null;
    private volatile boolean mHelperProcessing = false;
    /**
     * Only the games client is requested unless a subclass changes this before onCreate.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    // Constructor
    protected GoogleGameService()
    {
        
    }

    /**
     * Create a instance GoogleGameService (singleton)
     * 
     * @return the shared instance
     */
    public static GoogleGameService sharedInstance()
    {
        if (mInstance == null)
        {
            mInstance = new GoogleGameService();
        }
        return mInstance;
    }
    
    /**
     * Create a GameHelper with this activity.
     *
     * @param activity: Main activity of engine
     * 
     * @return void
     */
    public void onCreate(Activity activity) {
        // A weak reference keeps this singleton from holding the activity alive.
        mRefActivity = new WeakReference<Activity>(activity);
        // When native code reports that the service is unused, mHelper stays null. Later methods
        // that dereference it without a check will throw.
        if (GameServiceUsing()) {
            mHelper = new GameHelper( activity);
            if( GameServiceDebug()){
                mHelper.enableDebugLog( true, "GooglePlayService");
            }
            mHelper.setup(this, mRequestedClients);
        }
    }
    
    /**
     * Call from onStart of main activity.
     * 
     * @return void
     */
    public void onStart()
    {
        if (mHelper != null)
        {
            mHelper.onStart(getActivity());
        }
    }
    
    /**
     * Call from onStop of main activity.
     * 
     * @return void
     */
    public void onStop()
    {
        if (mHelper != null)
        {
            mHelper.onStop();
        }
    }

    /**
     * Call from onActivityResult of main activity.
     * 
     * @return void
     */
     public void onActivityResult( int requestCode, int responseCode, Intent intent)
     {
         // This assumes onCreate built mHelper. Every activity result clears the processing flag,
         // whatever request it answers.
         mHelper.onActivityResult( requestCode, responseCode, intent);
         mHelperProcessing = false;
     }

     /**
      * Utility function: get activity
      * 
      * @return the activity, or null
      */
     private Activity getActivity()
     {
         return mRefActivity != null ? mRefActivity.get() : null;
     }
     
     /**
      * Utility function: run on UI thread
      *
      * @param runnable: UI thread runnable
      * 
      * @return void
      */
     private void runOnUiThread(Runnable runnable)
     {
         if (mRefActivity != null) {
             // get() may return null after the activity is collected; only the reference itself is
             // checked here.
             mRefActivity.get().runOnUiThread(runnable);
         }
     }
     
     /**
      * Get application context
      * 
      * @return Application context
      */
     private Context getApplicationContext()
     {
         return mRefActivity != null ? mRefActivity.get().getApplicationContext() : null;
     }
     
     /**
      * Start activity for result
      *
      * @return void
      */
     private void startActivityForResult(Intent intent, int requestCode)
     {
         if (mRefActivity != null) {
             mRefActivity.get().startActivityForResult(intent, requestCode);
         }
     }
     
     /**
      * Callback: Sign-in failure
      *
      * @param (none)
      * 
      * @return void
      */
     @Override
     public void onSignInFailed()
     {
         Log.d( "GooglePlayGameService", "onSignInFailed");
         GameServiceLoginFailure();
     }

     // GooglePlayGameService Callback
     /**
      * Callback: Sign-in success
      *
      * @param (none)
      * 
      * @return void
      */
     @Override
     public void onSignInSucceeded()
     {
         Log.d( "GooglePlayGameService", "onSignInSucceeded");
         // The achievement list is reloaded on every sign-in. The native side is first cleared and
         // then fed only the unlocked IDs.
         mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener() {
             @Override
             public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
                 GameServiceClearAchievements();
                 // STATUS_OK means success. On any other status, native code still receives
                 // the clear and the login success, just with no achievements.
                 if(statusCode == GamesClient.STATUS_OK){
                     Iterator<Achievement> it = buffer.iterator();
                     while(it.hasNext()){
                         Achievement achievement = it.next();
                         if(achievement.getState() == Achievement.STATE_UNLOCKED)
                         {
                             GameServiceLoadAchievement( achievement.getAchievementId());
                         }
                     }
                 }
                 // The buffer is closed on both paths before success is reported.
                 buffer.close();
                 GameServiceLoginSuccess();
             }
         }, true);
     }

     /**
      * Sign-In
      *
      * @param (none)
      * 
      * @return void
      */
     public void GooglePlayServiceSignIn()
     {
         try
         {
             // The outer handler catches failures that happen while posting; errors inside run()
             // occur later on the UI thread and are caught there.
             runOnUiThread( new Runnable(){
                 public void run(){
                     try
                     {
                         // The flag is raised on the UI thread and lowered in onActivityResult, which
                         // lets native code poll GooglePlayServiceIsProcessing while the sign-in UI is
                         // showing.
                         mHelperProcessing = true;
                         mHelper.beginUserInitiatedSignIn();
                     }
                     catch( Exception e)
                     {
                         mHelperProcessing = false;
                     }
                 }
             });
         }
         catch( Exception e)
         {
             mHelperProcessing = false;
         }
     }

     /**
      * Sign-Out
      *
      * @param (none)
      * 
      * @return void
      */
     public void GooglePlayServiceSignOut()
     {
         try 
         {
             runOnUiThread( new Runnable() {
                 public void run() {
                     try
                     {
                         mHelper.signOut();
                     }
                     catch (Exception e)
                     {
                     }
                 }
             });
         } 
         catch (Exception e) 
         {
         }
     }

     /**
      * Return SignedIn, SignedOut
      *
      * @param (none)
      * 
      * @return true if signed in
      */
     public boolean GooglePlayServiceIsSignedIn()
     {
         return mHelper != null ? mHelper.isSignedIn() : false;
     }
     
     /**
      * The flag is true from opening a sign-in, achievement or leaderboard screen until the next
      * activity result.
      */
     public boolean GooglePlayServiceIsProcessing()
     {
         return mHelperProcessing;
     }

     /**
      * Show Achievement
      *
      * @param (none)
      * 
      * @return void
      */
     public void GooglePlayServiceShowAchievements()
     {
         try
         {
             runOnUiThread( new Runnable(){
                 public void run(){
                     try
                     {
                         mHelperProcessing = true;
                         // Achievements and leaderboards use the same request code, so their results
                         // cannot be told apart.
                         startActivityForResult(( mHelper.getGamesClient().getAchievementsIntent()), 9002);
                     }
                     catch( Exception e)
                     {
                         mHelperProcessing = false;
                     }
                 }
             });
         }
         catch( Exception e)
         {
             mHelperProcessing = false;
         }
     }

     /**
      * Unlock an achievement.
      * 
      * @return void
      */
     public void GooglePlayServiceUnlockAchievement( String id)
     {
         // Unlocking is silently skipped when not signed in; mHelper must not be null.
         if (mHelper.isSignedIn()) 
         {
             mHelper.getGamesClient().unlockAchievement(id);
         }
     }
     
     /**
      * Reset Achievement(deleting all)
      * 
      * @return void
      */
     public void GooglePlayServiceResetAchievements(){
        try
        {
            runOnUiThread( new Runnable(){
                public void run(){
                    // The token fetch and the HTTP call block, so they run in an AsyncTask off the
                    // UI thread.
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params){
                            String accountName = mHelper.getGamesClient().getCurrentAccountName();
                            String scopes = mHelper.getScopes();
                            String token = null;
                            try{
                                token = GoogleAuthUtil.getToken(GoogleGameService.this.getApplicationContext(), accountName, scopes);
                                Log.d( "GamePlayService", "access token obtained");
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpPost httpPost = new HttpPost(System.getProperty("caesar.games.url", "https://www.googleapis.com/games/v1management/") + "achievements/reset?access_token=" + token);
                                // The client is shut down, releasing its connection, once the
                                // server answers; the toast is shown only when it accepted.
                                HttpResponse response = httpClient.execute(httpPost);
                                httpClient.getConnectionManager().shutdown();
                                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    return null;
                                }
                                runOnUiThread( new Runnable(){
                                    public void run(){
                                        Toast.makeText(GoogleGameService.this.getApplicationContext(), "実績を全削除しました", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }catch (UserRecoverableAuthException e){
                                e.printStackTrace();
                            }catch (IOException e){
                                e.printStackTrace();
                            }catch (GoogleAuthException e){
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }
            });
        }
        catch( Exception e)
        {
            mHelperProcessing = false;
        }
     }
     
     /**
      * Show Leaderboard.
      * 
      * @return void
      */
     public void GooglePlayServiceShowLeaderboards()
     {
         try
         {
             runOnUiThread( new Runnable(){
                 public void run(){
                     try
                     {
                         mHelperProcessing = true;
                         startActivityForResult(( mHelper.getGamesClient().getAllLeaderboardsIntent()), 9002);
                     }
                     catch( Exception e)
                     {
                         mHelperProcessing = false;
                     }
                 }
             });
         }
         catch( Exception e)
         {
             mHelperProcessing = false;
         }
     }

     /**
      * Submit score (ranking)
      * 
      * @return void
      */
     public void GooglePlayServiceSubmitScore( String id, int score)
     {
         // Scores are dropped without notice when not signed in.
         if (mHelper.isSignedIn() )
         {
             mHelper.getGamesClient().submitScore(id, score);
         }
     }
     
     /**
      * Returns if you use Google Play Service
      *
      * @param (none)
      * 
      * @return If you use Google Play Service, return true.
      */
     public static native boolean GameServiceUsing();

     /**
      * Returns if showing logs of Google Play Service in debug mode
      * 
      * @param (none)
      * 
      * @return If you use, return true.
      */
     public static native boolean GameServiceDebug();

     /**
      * Handles the case that login failed.
      * 
      * @param (none)
      * 
      * @return void
      */
     public static native void GameServiceLoginFailure();

     /**
      * Handles the case that login succeeded.
      *
      * @param (none)
      * 
      * @return void
      */
     public static native void GameServiceLoginSuccess();
     
     /**
      * Handles the case that clear achievement.
      *
      * @param (none)
      * 
      * @return void
      */
     public static native void GameServiceClearAchievements();
     
     /**
      * Handles the case that load achievement.
      *
      * @param achivementId: ID of an unlocked achievement
      * 
      * @return void
      */
     public static native void GameServiceLoadAchievement(String achivementId);
}
