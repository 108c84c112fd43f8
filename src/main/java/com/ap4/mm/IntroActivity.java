/*
 * Start screen that checks the installed version against a server minimum on every resume, then
 * either logs a saved user back in or leaves the login and register buttons to the user. The
 * version request runs on a background thread, and its callbacks move to the UI thread. There a
 * too-old build gets an update dialog, any failure gets a no-connection dialog, and a passing
 * build calls autoLogin when a user is saved locally. Each login path's success ends in startApp,
 * which opens the tablet or phone dashboard and finishes this screen.
 */
package com.ap4.mm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.User;
import com.ap4.mm.sso.SamsungKnoxSSO;
import com.ap4.mm.utils.HTTPCallbackInterface;
import com.ap4.mm.utils.HttpRequests;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 *	Start screen: checks the app version and logs in a locally saved user.
 */

public class IntroActivity extends AppCompatActivity {

	   /**
	    * Loading dialog created once in onCreate, reused by each onResume, and dismissed or
	    * cancelled on every outcome.
	    */
	   private LoadingDialog dialog;
	   
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.intro);

        
        this.getSupportActionBar().hide();
        
        
        dialog = new LoadingDialog(this);
      
    
        // The launching intent may carry a "message" or an "exception" string; each one present is
        // shown as its own short toast.
        if(getIntent().getStringExtra("message")!=null)
   		 Toast.makeText(getApplicationContext(), getIntent().getStringExtra("message"), Toast.LENGTH_SHORT).show();
       
   	if(getIntent().getStringExtra("exception")!=null)
   		Toast.makeText(getApplicationContext(), getIntent().getStringExtra("exception"), Toast.LENGTH_SHORT).show();
    	 
    	setButtonsActions();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// The loading dialog is shown on every resume, because the version check below runs again
    	// each time.
    	LoadingDialog.showDialog(dialog);
    	
    	// The request runs off the main thread; both callbacks post back with runOnUiThread
    	// because dialogs and toasts must be shown from the UI thread.
    	Thread t = new Thread(){
			
			@Override
			public void run(){
				
				HttpRequests.get(IntroActivity.this.getString(R.string.urlVersion), new HTTPCallbackInterface() {
					
					@Override
					public void successCallback(final String response) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								try{
									// The body must be a plain integer. A parse failure or a
									// missing package is caught below, and then the no connection
									// dialog is shown.
									int version = Integer.parseInt(response);

									version = version - 3;// accept builds up to three version codes below the server's minimum
									
									PackageInfo pInfo = null;
									// getPackageInfo can throw NameNotFoundException, which the
									// catch below turns into the no-connection dialog.
									pInfo = IntroActivity.this.getPackageManager().getPackageInfo(IntroActivity.this.getPackageName(), 0);
									int versionCode = pInfo.versionCode;
									
									
									// With a server value of 20 the threshold is 17: versionCode
									// 17 or higher continues, and 16 gets the update dialog.
									if(versionCode>=version){
										
										// With no saved user the dialog is dismissed and the login
										// and register buttons are left for the user.
										if(User.isUserSavedLocally(IntroActivity.this))
											autoLogin();
										else
											LoadingDialog.dismissDialog(dialog);
										
									}
									else{
										showUpdateDialog(IntroActivity.this);;
									}
								}
								catch(Exception e){
									showNoConnectionDialog(IntroActivity.this);
								}
								
								
							}
						});
					}
					
					// Every error status leads to the same no-connection dialog; the status code
					// itself is not shown.
					@Override
					public void errorCallback(int statusError) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showNoConnectionDialog(IntroActivity.this);
							}
						});
					}
				});
				
				
			}
			
			
		};

		t.start();

    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Starts the analytics session for this screen each time it comes to the foreground.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
 
    /**
     * setContentView replaces every view, so the buttons must be found and their listeners
     * attached again.
     */
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Set up the UI layout.
        setContentView(R.layout.intro);
        setButtonsActions();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
	     // Both onDestroy and finish cancel the loading dialog, so it does not outlive the
	     // activity whichever way it ends.
	     LoadingDialog.cancelDialog(dialog);
    }
    
    @Override
	public void finish() {
		LoadingDialog.cancelDialog(dialog);
		super.finish();
	};
    
	/**
	 * Each button opens its screen and then finishes this activity, so pressing back there does
	 * not return to the intro.
	 */
	private void setButtonsActions() {

		final Button btnLogin = (Button) findViewById(R.id.btnLogin);
        final Button btnRegist = (Button) findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	
            	Intent myIntent = new Intent(v.getContext(),LoginActivity.class);
        		IntroActivity.this.startActivity(myIntent);
        		IntroActivity.this.finish();
            }
        });
        
        btnRegist.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	
            	Intent myIntent = new Intent(v.getContext(),RegisterActivity.class);
        		IntroActivity.this.startActivity(myIntent);
        	  	IntroActivity.this.finish();  
            }
        });
	}

	/**
	 * Logs in the saved user by one of three paths: a Google account, a single sign-on session, or
	 * a saved username and password. Only the Google and password paths parse the reply into a
	 * User; every success calls startApp and every failure dismisses the dialog and shows a
	 * message.
	 */
	private void autoLogin() {

		if(AP4Mobile.getInstance().isGoogleUser(this)){
			try {
				JSONObject jsonObject = new JSONObject();
				// Only the email field carries a value, the saved login name; the other fields are
				// sent as empty strings.
				jsonObject.put("username", "");
				jsonObject.put("email", 	AP4Mobile.getInstance().getUsernameForLogin(this));
				jsonObject.put("culture", "");
				jsonObject.put("companyname", "");
				jsonObject.put("photo", "");
				User.loginGoogleAccount(IntroActivity.this, jsonObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						LoadingDialog.dismissDialog(dialog);
						Gson gson = new Gson();
						Type userType = new TypeToken<User>(){}.getType();
						// The reply is parsed into a User and stored app-wide before startApp,
						// which depends on it to check for a blocked account.
						User userInfo = gson.fromJson(response.toString(), userType);
						AP4Mobile.getInstance().setUserInfo(userInfo);

						startApp();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						// An error without a network response shows the generic Google login message.
						LoadingDialog.dismissDialog(dialog);
						if(error.networkResponse!=null){
							AP4Mobile.getInstance().showMessageError(IntroActivity.this,  error.networkResponse.statusCode);
						} else {
							Toast.makeText(getApplicationContext(),getString(R.string.error_sso_google),Toast.LENGTH_SHORT).show();
						}
					}
				});
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getString(R.string.error_sso_google),Toast.LENGTH_SHORT).show();

			}
		}

		else if(AP4Mobile.getInstance().isCentrifyUser(this)){

			// The sign-on result arrives as a message: 1 starts the app, 2 shows an error toast,
			// and any other value only dismisses the dialog.
			Handler handlerCentrifySSO = new Handler() {
				public void handleMessage(Message msg) {

					LoadingDialog.dismissDialog(dialog);
					if(msg.what==1){
						startApp();

					}else if(msg.what==2){
						Toast.makeText(getApplicationContext(), getString(R.string.error_sso),Toast.LENGTH_SHORT).show();

					}
				}

			};

			// A single shared sign-on object handles the login and reports back through the
			// handler.
			SamsungKnoxSSO sso = SamsungKnoxSSO.getSingletonObject(this);

			sso.login(handlerCentrifySSO);

		}

		else{

			try {
				final JSONObject obj = new JSONObject();
				// The saved username and password are sent as a JSON object.
				obj.put("username", AP4Mobile.getInstance().getUsernameForLogin(this));
				obj.put("password", 	 AP4Mobile.getInstance().getPasswordForLogin(this));


				User.login(this, obj, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						LoadingDialog.dismissDialog(dialog);
						Gson gson = new Gson();
						Type userType = new TypeToken<User>(){}.getType();
						User userInfo = gson.fromJson(response.toString(), userType);
						AP4Mobile.getInstance().setUserInfo(userInfo);

						startApp();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						LoadingDialog.dismissDialog(dialog);
						// Any login error gives the same long toast, whatever the status code.
						Toast.makeText(IntroActivity.this, IntroActivity.this.getString(R.string.error_login), Toast.LENGTH_LONG).show();

					}
				});

			}catch(Exception e){

			}

		}
    }
	
	/**
	 * Every way out of this dialog finishes the activity. The store button first tries the store
	 * app with this package's name, and if no activity can handle that intent it opens the store's
	 * web page instead.
	 */
	public void showUpdateDialog(final Context ctx){
		LoadingDialog.dismissDialog(dialog);

		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_IAPTheme));


		// With cancelable set to false, the back key does not close the dialog, so the user has to
		// pick a button.
		builder.setCancelable(false);
		builder.setMessage(R.string.old_version);
		builder.setTitle(R.string.update_version);
		builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
                }
                catch (ActivityNotFoundException anfe) {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
                }
                IntroActivity.this.finish();


            }
			
		});

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                IntroActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                IntroActivity.this.finish();
            }
        });

		builder.show();
	}

	/**
	 * Offers the system settings or closes the app. The settings button leaves the activity
	 * running; when the user comes back, onResume shows the loading dialog and runs the version
	 * check again.
	 */
	public void showNoConnectionDialog(final Context ctx){


		LoadingDialog.dismissDialog(dialog);
		
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_IAPTheme));

		builder.setCancelable(false);
		builder.setMessage(R.string.exception_disconnected);
		builder.setTitle(R.string.no_internet);
		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Pressing a button closes the dialog, so the check's result on return starts from
                // a fresh dialog.
                ctx.startActivity(new Intent(Settings.ACTION_SETTINGS));

            }
			
		});

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              IntroActivity.this.finish();

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                IntroActivity.this.finish();
            }
        });

		builder.show();
	}

	/**
	 * Blocked users see only the blocked dialog and stay on this screen. Everyone else gets a
	 * dashboard chosen by the isTablet boolean resource, and this screen is finished so back does
	 * not return to it.
	 */
	public void startApp() {

		if(User.isUserBlocked())
			User.showDialogUserBlocked(this);
		else {
			if(getResources().getBoolean(R.bool.isTablet)){

				Intent myIntent = new Intent(getApplicationContext(),com.ap4.mm.tablet.MainDashBoardActivity.class);
				startActivity(myIntent);

			}
			else {
				Intent myIntent = new Intent(getApplicationContext(),MainDashBoardActivity.class);
				startActivity(myIntent);

			}
			IntroActivity.this.finish();
		}
	}

}
