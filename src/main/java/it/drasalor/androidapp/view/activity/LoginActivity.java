/*
 * Login screen that shows the backend login page in a WebView and checks the session again on
 * every resume. When the WebView tries to navigate, the session cookie is saved and a login check
 * runs. Success starts InitDataTask, which goes on to the initial activity. Failure lets the
 * WebView load the requested URL. A try-again box replaces the WebView whenever a page fails to
 * load.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.InitDataTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.IsUserLoggedInTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.controller.util.LoadInitialActivityTask;
import it.drasalor.androidapp.model.UserSettings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends Activity {
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private WebView webView;
	private Tracker mTracker;
	
	@Override
	public void onResume() { // After a pause OR at startup  
	    super.onResume();  
	    
	    mTracker.setScreenName("LoginActivity");
	    // Two screen view hits are sent. The first carries custom dimension 1 with echo canceller
	    // support as the string "true" or "false".
	    mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, "" + CallService.canUseAcousticEchoCanceler()).build());
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    // The result may rebuild the whole screen; see InitUserLoggedInResult.
	    IsUserLoggedInTask.processUserLoggedIn(this, new InitUserLoggedInResult());
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtain the shared Tracker instance.
	    DrasalorApplication application = (DrasalorApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    initializeLoginActivity();
	}

	/**
	 * Runs again on a failed resume check, inflating a fresh layout, a new WebView and new
	 * listeners each time.
	 */
	private void initializeLoginActivity(){
		setContentView(R.layout.activity_login);
		webView = (WebView) findViewById(R.id.loginView);
		webView.getSettings().setJavaScriptEnabled(true);
        
        final RelativeLayout tryAgainBox = (RelativeLayout) findViewById(R.id.try_again_box);
        Button tryAgainButton = (Button) findViewById(R.id.try_again_button);
        // Shared by the listeners below. A final holder is needed because anonymous classes can
        // only capture effectively final locals.
        final AtomicBoolean errorLoading = new AtomicBoolean(false);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared before the reload so that onPageFinished can show the WebView again.
                errorLoading.set(false);
                webView.loadUrl(BackendService.getLoginURL());
            }
        });
        
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// store the session cookie and check whether the login succeeded
				String cookie = getCookie(BackendService.getRootURL());
				UserSettings.setSessionCookie(LoginActivity.this, cookie);

				// The application context is passed rather than the activity.
				IsUserLoggedInTask.processUserLoggedIn(getApplicationContext(), new UserLoggedInResult(url));
				return true;
			}
			
            public void onPageFinished(WebView view, String url)
            {
            	// onPageFinished also fires after a load error, so the flag keeps the try-again
            	// box showing in that case.
            	if(!errorLoading.get()){
            		webView.setVisibility(View.VISIBLE);
            		tryAgainBox.setVisibility(View.INVISIBLE);
            	}
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorLoading.set(true);
            	webView.setVisibility(View.INVISIBLE);
            	tryAgainBox.setVisibility(View.VISIBLE);
                Log.e("webview", "Error: " + description);
            }
		});
		webView.loadUrl(BackendService.getLoginURL());
	}

	/**
	 * CookieManager returns the cookie header for the URL, or null when it holds none.
	 */
	private String getCookie(String siteName){
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(siteName);
	}

	private class UserLoggedInResult extends CustomTask{
		/**
		 * Kept so that a failed check can continue the navigation that was intercepted.
		 */
		String url;
		public UserLoggedInResult(String url){
			this.url = url;
		}
		@Override
		public void execute(boolean success) {
			if(success){
				// LoadInitialActivityTask is the follow-up that runs after the initial data is
				// loaded.
				new InitDataTask(LoginActivity.this, new LoadInitialActivityTask(LoginActivity.this)).go();
			}else{
				webView.loadUrl(url);
			}
			
		}
		
	}
	/**
	 * Result of the resume-time session check. Success frees the WebView and continues. Failure
	 * rebuilds the whole login screen, replacing and destroying webView.
	 */
	private class InitUserLoggedInResult extends CustomTask{
		public InitUserLoggedInResult(){
		}
		@Override
		public void execute(boolean success) {
			if(success){
				webView.destroy();
				new InitDataTask(LoginActivity.this, new LoadInitialActivityTask(LoginActivity.this)).go();
			}else{
				// The replaced WebView is destroyed once the new layout has taken its place.
				WebView replaced = webView;
				initializeLoginActivity();
				replaced.destroy();
			}
		}
	}
}
