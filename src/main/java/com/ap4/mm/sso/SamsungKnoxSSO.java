/*
 * Detects an enterprise single sign-on session and logs its user into the app, reporting results
 * to a Handler. isSingleSignOnValid checks on a background thread. When the sso_generic_knox flag
 * is set it tries GenericSSO first; otherwise, or as a fallback, it uses the
 * EnterpriseAuthentication route in processCentrifySSO, sending 1 and recording the working route
 * in the static token, or 0. login depends on that check having succeeded: it branches on token,
 * gathers name, email, company and culture from that route, and posts them to
 * User.loginSamsungKnoxEnterpriseAccount. It sends 1, or 2 or an HTTP status code.
 */
package com.ap4.mm.sso;

import android.app.enterprise.sso.GenericSSO;
import android.app.enterprise.sso.GenericSSOCallback;
import android.app.enterprise.sso.TokenInfo;
import android.app.enterprise.sso.UserInfo;
import android.content.Context;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.auth.safe.EnterpriseAuthentication;
import com.samsung.auth.safe.UserAttributes;
import com.samsung.auth.safe.UserInformation;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SamsungKnoxSSO {

	private static final String CentrifyTokenConstant = "CentrifyTokenSSO";
	private static final String GenericTokenConstant = "GenericTokenSSO";
	/**
	 * Static so the route found by isSingleSignOnValid carries over into login on any instance.
	 */
	private static String token;

	private static SamsungKnoxSSO instance;

	private Context ctx;
	/**
	 * Kept on the instance so the asynchronous response listeners can register the account under
	 * the chosen address.
	 */
	private String email;

	public SamsungKnoxSSO(Context ctx) {
		this.setCtx(ctx);
	}

	/**
	 * Singleton Method to load only one instance of the object
	 */
	public static SamsungKnoxSSO getSingletonObject(Context ctx) {
		if(instance == null){
			instance = new SamsungKnoxSSO(ctx);
		} else {
			instance.setCtx(ctx);
		}
		return instance;
	}

	public static void isSingleSignOnValid(final Context context, final Handler handler) {

		new Thread(new Runnable() {

		@Override
		public void run()
		{

			if(context.getResources().getBoolean(R.bool.sso_generic_knox))
			{

				GenericSSO mGS = GenericSSO.getInstance(context);

				// Without a GenericSSO instance the check falls back to the
				// EnterpriseAuthentication route instead of reporting 0.
				if(mGS == null){
					processCentrifySSO(context, handler);
				} else {
					mGS.getUserInfo(new GenericSSOCallback() {

						@Override
						public void userInfoSuccess(UserInfo userInfo)
						{
	
							if(userInfo == null) handler.sendEmptyMessage(0);
							else {
								token = GenericTokenConstant;
								handler.sendEmptyMessage(1);
							}
	
						}

						@Override
						public void onFail(int errorStatus)
						{
							// Status -6 gets the same fallback; every other failure status reports
							// 0.
							if(errorStatus == -6){
								processCentrifySSO(context, handler);
							} else {
								handler.sendEmptyMessage(0);
							}
						}

						@Override
						public void tokenInfoSuccess(TokenInfo tokenInfo) { }
						
					});
				}

			}
			else
			{

				processCentrifySSO(context, handler);

			}

		}

		}).start();
	}

	/**
	 * Probes for a session by fetching user information only for its success or failure: success
	 * records CentrifyTokenConstant and sends 1, any exception sends 0.
	 */
	private static void processCentrifySSO(Context context, Handler handler)
	{
		try
		{
			EnterpriseAuthentication entAuth = new EnterpriseAuthentication();
			// throws when no Centrify session is available
			entAuth.getUserInformation(context);
			token = CentrifyTokenConstant;
			handler.sendEmptyMessage(1);

		} catch(Exception e) {
			handler.sendEmptyMessage(0);
		}
	}

	public void login(final Handler handler) {

		new Thread(new Runnable() {

		@Override
		public void run()
		{

		UserInformation userInformation;
		String culture;
		String company;

		try {

			// token is null until isSingleSignOnValid succeeds; the resulting exception is caught
			// below and reported as 2.
			if(token.equalsIgnoreCase(CentrifyTokenConstant))
			{

				EnterpriseAuthentication entAuth = new EnterpriseAuthentication();
				userInformation = entAuth.getUserInformation(getCtx());

				String [] attributes = {"proxyaddresses"};
				UserAttributes userAttributes = entAuth.userLookup(getCtx(), attributes);

				culture = ctx.getString(R.string.culture);

				// The first group names the company, e.g. groups {Sales, Ops} give Sales; with no
				// groups the default resource is used.
				if(userAttributes.getGroups().length > 0)
				{
					company = userAttributes.getGroups()[0];
				}
				else
				{
					company = getCtx().getResources().getString(R.string.ssoCompanyDefault);
				}

				// The attribute email takes precedence; the user name is used only if it is itself
				// a valid address, otherwise the login ends with 2.
				if(validateEmail(userAttributes.getEmail()))
				{
					email = userAttributes.getEmail();
				}
				else if(validateEmail(userInformation.getUserName()))
				{
					email = userInformation.getUserName();
				}
				else
				{
					handler.sendEmptyMessage(2);
					return;
				}

			}
			else
			{

				GenericSSO mGS = GenericSSO.getInstance(ctx);

				// getUserInfo answers through callbacks, so this branch posts the login from
				// inside userInfoSuccess and returns at once.
				mGS.getUserInfo(new GenericSSOCallback() {

					@Override
					public void userInfoSuccess(UserInfo userInfo)
					{

						String culture = ctx.getString(R.string.culture);
						String company = userInfo.getIdentityProvider();

						if(validateEmail(userInfo.getEmailAddress()))
						{
							email = userInfo.getEmailAddress();
						}
						else
						{
							handler.sendEmptyMessage(2);
							return;
						}

						try {

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", userInfo.getFirstName() + " " + userInfo.getLastName());
							jsonObject.put("email", email);
							jsonObject.put("companyname", company);
							jsonObject.put("culture", culture);

							User.loginSamsungKnoxEnterpriseAccount(AP4Mobile.getInstance().getApplicationContext(), jsonObject, new Response.Listener<JSONObject>() {

							    @Override
							    public void onResponse(JSONObject response) {

							    	Gson gson = new Gson();
							        Type collectionType = new TypeToken<User>() {}.getType();
									User user = gson.fromJson(response.toString(), collectionType);
									AP4Mobile.getInstance().setUserInfo(user);
									AP4Mobile.getInstance().addAccount(ctx, "com.ap4.mm.authentication", email, ctx.getString(R.string.sso_centrify_default_password));

									handler.sendEmptyMessage(1);
							    }
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									handler.sendEmptyMessage(error.networkResponse != null ? error.networkResponse.statusCode : 2);
								}

							});

						} catch (Exception e) {

						}

					}

					@Override
					public void onFail(int errorStatus)
					{
						handler.sendEmptyMessage(2);
					}

					@Override
					public void tokenInfoSuccess(TokenInfo tokenInfo) { }
					
				});

				return;

			}

		} catch (Exception e) {
			handler.sendEmptyMessage(2);
			return;
		}

		// Reached only from the EnterpriseAuthentication branch, since the generic branch and the
		// catch both return; this also lets the compiler treat userInformation, culture and
		// company as assigned.
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", userInformation.getUserName());
			jsonObject.put("email", email);
			jsonObject.put("companyname", company);
			jsonObject.put("culture", culture);

			User.loginSamsungKnoxEnterpriseAccount(AP4Mobile.getInstance().getApplicationContext(), jsonObject, new Response.Listener<JSONObject>() {

			    @Override
			    public void onResponse(JSONObject response) {

			    	Gson gson = new Gson();
			        Type collectionType = new TypeToken<User>() {}.getType();
					User user = gson.fromJson(response.toString(), collectionType);
					AP4Mobile.getInstance().setUserInfo(user);
					// Both routes register the local account under the chosen email with the same
					// password from resources.
					AP4Mobile.getInstance().addAccount(ctx, "com.ap4.mm.authentication", email, ctx.getString(R.string.sso_centrify_default_password));

					handler.sendEmptyMessage(1);
			    }
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					handler.sendEmptyMessage(error.networkResponse != null ? error.networkResponse.statusCode : 2);
				}

			});

		} catch (Exception e) {

		}
		}

		}).start();

	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public boolean validateEmail(String email) { 
				
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();

	}
}
