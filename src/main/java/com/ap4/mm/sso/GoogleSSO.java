/*
 * Signs a user in with a Google account on a background thread and reports the outcome to a
 * Handler as message codes: 1 on success, 0 while the user must first grant access, and 2 or an
 * HTTP status code on failure. login gets an OAuth token for the bound account and reads the
 * profile from the Google userinfo endpoint into GoogleUser. It then posts name, email, culture,
 * company and photo to User.loginGoogleAccount. getSingletonObject rebinds the shared instance's
 * Activity and account on each call.
 */
package com.ap4.mm.sso;

import android.accounts.Account;
import android.app.Activity;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.model.User;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GoogleSSO {

	/**
	 * Request code for the consent Activity, so the calling Activity can recognise 10 in its
	 * result callback.
	 */
	private static int PERMISSION_ACCOUNT = 10;

	private static GoogleSSO instance;

	private Activity ctx;

	private Account account;

	/**
	 * Two space-separated scopes requested in one token; the oauth2: prefix asks GoogleAuthUtil
	 * for an OAuth 2.0 access token.
	 */
	private String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Singleton Method to load only one instance of the object
	 */
	public static GoogleSSO getSingletonObject(Activity ctx, Account account) {
		if(instance == null){
			instance = new GoogleSSO(ctx, account);
		} else {
			instance.ctx = ctx;
			instance.setAccount(account);
		}
		return instance;
	}

	public GoogleSSO(Activity ctx, Account account) {
		this.ctx = ctx;
		this.setAccount(account);
	}

	public void login(final Handler handler) {

		new Thread(new Runnable() {

		@Override
		public void run()
		{
		try {

			final Gson gson = new Gson();

			String token;
			// getToken blocks on network I/O, which is why login runs on its own thread; it throws
			// UserRecoverableAuthException while consent is still needed.
			token = GoogleAuthUtil.getToken(ctx, getAccount().name, scope);

			if (token == null) {
				handler.sendEmptyMessage(2);
			} else {

				URL url = new URL("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				try {
				int serverCode = con.getResponseCode();
				if (serverCode == HttpURLConnection.HTTP_OK) {
	 
					InputStream response = con.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(response));
					String result = "";
					String line;
					while ((line = br.readLine()) != null) {
						result = result + line;
					}
					br.close();

					final GoogleUser user = gson.fromJson(result, GoogleUser.class);

					// A missing picture becomes an empty string, so the photo field is always
					// sent.
					String photo = "";
					if(user.picture != null)
						photo = user.picture;

					// Both name and email are required; without either the login ends with code 2,
					// and the finally block still disconnects.
					if(user.email != null && user.name != null){
						
					} else {
						handler.sendEmptyMessage(2);
						return;
					}

					try {

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("username", user.name);
						jsonObject.put("email", user.email);
						jsonObject.put("culture", AP4Mobile.getInstance().getApplicationContext().getString(R.string.culture));
						jsonObject.put("companyname", AP4Mobile.getInstance().getApplicationContext().getString(R.string.sso_google_company, user.name));
						jsonObject.put("photo", photo);

						User.loginGoogleAccount(AP4Mobile.getInstance().getApplicationContext(), jsonObject, new Response.Listener<JSONObject>() {

						    @Override
						    public void onResponse(JSONObject response) {

						        Type collectionType = new TypeToken<User>() {}.getType();
								User userInfo = gson.fromJson(response.toString(), collectionType);
								// Every Google sign-in registers the local account under the
								// user's email with the same password from resources.
								String password = ctx.getApplicationContext().getString(R.string.sso_google_default_password);

								AP4Mobile.getInstance().setUserInfo(userInfo);
								AP4Mobile.getInstance().addAccount(ctx, "com.ap4.mm.authentication", user.email, password);
								handler.sendEmptyMessage(1);
								
						    }
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// Forwards the server's HTTP status, e.g. a 409 reply arrives as
								// message 409, or 2 when the error has no response.
								handler.sendEmptyMessage(error.networkResponse != null ? error.networkResponse.statusCode : 2);
							}

						});

					} catch (Exception e) {
					}
				} else if (serverCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					try{
						// Invalidating the rejected token removes it from the cache so the next
						// getToken fetches a fresh one; the caller gets 2 either way.
						GoogleAuthUtil.invalidateToken(ctx, token);
					} catch(Exception e) {
						handler.sendEmptyMessage(2);
						return;
					}
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(2);
				}
				} finally {
					con.disconnect();
				}

			}

		} catch (final UserRecoverableAuthException userAuthEx) {
			// ask the user to grant access to the account
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// startActivityForResult must run on the UI thread; message 0 then tells the
					// caller that sign-in waits on the user's consent.
					ctx.startActivityForResult(userAuthEx.getIntent(), PERMISSION_ACCOUNT);
				}
			});
			handler.sendEmptyMessage(0);
		} catch(Exception e) {
			handler.sendEmptyMessage(2);
		}
		}

		}).start();

	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Holds the userinfo reply; Gson fills the fields by matching their names to the JSON keys, so
	 * renaming a field breaks the mapping.
	 */
	public class GoogleUser {

		private String id;
		private String email;
		private String verified_email;
		private String name;
		private String given_name;
		private String family_name;
		private String link;
		private String picture;
		private String gender;
		private String locale;

		public GoogleUser(
			String id,
			String email,
			String verified_email,
			String name,
			String given_name,
			String family_name,
			String link,
			String picture,
			String gender,
			String locale
		) {

			this.id = id;
			this.email = email;
			this.verified_email = verified_email;
			this.name = name;
			this.given_name = given_name;
			this.family_name = family_name;
			this.link = link;
			this.picture = picture;
			this.gender = gender;
			this.locale = locale;

		}

	}

}
