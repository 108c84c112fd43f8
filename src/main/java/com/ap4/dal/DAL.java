package com.ap4.dal;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.IntroActivity;
import com.ap4.mm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static wrappers around the AP4Mobile requests. When the device is offline, no request is made
 * and null (or false) is returned. On an error, the status code picks the user message, and only
 * 410 gets one re-login and one retry.
 */
public class DAL {
	private static AP4Mobile ap = AP4Mobile.getInstance();
	
	/**
	 * Performs a GET with the given uriLeft. Returns an ArrayList<String>.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> 
		makeDoGet(Context ctx, String uriLeft) {		
		Object ret = null;
		ArrayList<String> result = null;
			
		if(ap.isOnline(ctx)) {				
			try{
				ret = (ArrayList<String>) ap.doGet(ctx, uriLeft, false);
			}catch(Exception e)
			{
			    // The status code is read from the first three characters of the exception
			    // message, so the message must begin with it, e.g. "410 Gone" gives "410".
			    String codeS = e.getMessage().substring(0, 3); 
				// 410 means the session was lost. The request is retried once after a silent
				// login. If reLogin returns false, control falls through and the 410 message sends
				// the user to the intro screen.
				if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = (ArrayList<String>) ap.doGet(ctx, uriLeft, false);
			    			result = (ArrayList<String>) ret;
				    		return result;
			    		}
			    	} catch (Exception er) {
						// A failure during the retry is reported with the original code, not the
						// retry's own.
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
							
			result = (ArrayList<String>) ret;
		}
		return result;
	}
	
	/**
	 * Fire-and-forget GET whose reply is ignored. Error handling matches makeDoGet.
	 */
	public static void
			makeDoGetNoResponse(Context ctx, String uriLeft) {			
			if(ap.isOnline(ctx)) {				
				try{
					 ap.doGet(ctx, uriLeft, false);
				}catch(Exception e){
					String codeS = e.getMessage().substring(0, 3);
					if(codeS.equalsIgnoreCase("410")){
				    	try {
				    		if(reLogin(ctx))
				    		{
				    			ap.doGet(ctx, uriLeft, false);
				    			return;
				    		}
				    	} catch (Exception er) {
							exceptionMessages(ctx, codeS);
							return;
						}
				    }			
					exceptionMessages(ctx, codeS);
				} 
			}
			return;
		}
	/**
	 * Performs a GET with the given uriLeft. Returns an ArrayList<ArrayList<String>>.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<ArrayList<String>> 
		makeDoGetArrayOfArray(Context ctx, String uriLeft) {		
		Object ret = null;
		ArrayList<ArrayList<String>> result = null;
			
		if(ap.isOnline(ctx)) {				
			try{
				ret = (ArrayList<ArrayList<String>>) ap.doGet(ctx, uriLeft, true);					
			} catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = (ArrayList<ArrayList<String>>) ap.doGet(ctx, uriLeft, true);
			    			result = (ArrayList<ArrayList<String>>) ret;
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
							
			result = (ArrayList<ArrayList<String>>) ret;
		}
		return result;
	}
	
	/**
	 * Returns null on any failure without showing a message or attempting a re-login.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<ArrayList<String>> makeDoGetArrayOfArrayWithNoExceptionsHandling(
			Context ctx,String uriLeft){
		Object ret = null;
		ArrayList<ArrayList<String>> result = null;
			
		if(ap.isOnline(ctx,false)){	
			try{
				ret = (ArrayList<ArrayList<String>>) ap.doGet(ctx, uriLeft, true);
			}catch(Exception e){
				return result; 
			}
			result = (ArrayList<ArrayList<String>>) ret;
		}
		return result;
	}

	
	/**
	 * Performs a GET with the given uriLeft. Returns an object.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 */
	public static Object 
		getObject(Context ctx, String uriLeft) {			
		Object result = null;
		
		if(ap.isOnline(ctx)) {	
			try{
				result = ap.doGet(ctx, uriLeft);
			}catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
				    		result = ap.doGet(ctx, uriLeft);
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
		
		}
		
		return result;
	}
	
	public static Object 
		getVersionObject(Context ctx, String uriLeft) {			
		Object result = null;
		Object ret = null;
			
			// No online check and no re-login. Any failure just yields null.
			try{
				ret = ap.doGet(ctx, uriLeft);
			}catch(Exception e){
				return result; 
			}			
			
			result = ret;		
		
		return result;
	}
	
	
	/**
	 * Performs a POST with the given uriLeft, and the given parameters.
	 * Returns true if the response is "true" or empty.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 * @param payload (key-object pair that contains simple objects)
	 */
	public static boolean 
		setDoPost(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {			
		boolean result = false;
		Object ret = "false";
		
		if(ap.isOnline(ctx)) {			
			try {
				ret = ap.doPost(ctx, uriLeft, payLoad, false, null);
				// A null response counts as success, so an empty POST reply yields true.
				if(ret == null){
					ret = "true";
				}
			}catch(Exception e) {
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = ap.doPost(ctx, uriLeft, payLoad, false, null);
				    		// As on the first try, a null reply after a re-login counts as success.
				    		if(ret == null){
				    			ret = "true";
				    		}
				    		result = Boolean.parseBoolean((String) ret);
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
			// Anything other than "true" (in any letter case) parses to false.
			result = Boolean.parseBoolean((String) ret);
		}
		
		return result; 
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> setDoPostArray(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {			
		ArrayList<String> result = null;
		Object ret = null;
		
		if(ap.isOnline(ctx)) {			
			try {
				result = (ArrayList<String>) ap.doPost2(ctx, uriLeft, payLoad, false, null);
				if(result == null){
					ret = "true";
				}
			}catch(Exception e) {
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			result = (ArrayList<String>) ap.doPost2(ctx, uriLeft, payLoad, false, null);
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return null;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return null; 
			}				
		}
		
		return result; 
	}
	
	/**
	 * Performs a DELETE with the given uriLeft. Returns an "done" string.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 */
	public static String 
		makeDoDelete(Context ctx, String uriLeft) {
		Object ret = null;
		String result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				ret = ap.doDelete(ctx, uriLeft);
				// The DELETE reply is discarded and "done" is returned on success, also after a
				// re-login.
				ret = "done";
			} catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = ap.doDelete(ctx, uriLeft);
				    		result = "done";
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}			
									
			result = (String) ret;
		}		
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> 
		makeDoDeleteWithArrayList(Context ctx, String uriLeft) {			
		Object ret = null;
		ArrayList<String> result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				ret = (ArrayList<String>) AP4Mobile.getInstance().stringToArrayList(ap.doDelete(ctx, uriLeft));
			} catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = (ArrayList<String>) AP4Mobile.getInstance().stringToArrayList(ap.doDelete(ctx, uriLeft));
				    		result = (ArrayList<String>) ret;
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}			
									
			result = (ArrayList<String>) ret;
		}		
		
		return result;
	}

	/**
	 * Performs a PUT with the given uriLeft, and the given parameters. Returns an "done" string.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 * @param payLoad (key-object pair that contains simple objects)
	 */
	public static String setDoPut(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {
		Object ret = null;
		String result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				ret = ap.doPut(ctx, uriLeft, payLoad);
				// Same as makeDoDelete: "done" on success, also after a
				// re-login.
				ret = "done";
			} catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = ap.doPut(ctx, uriLeft, payLoad);
				    		result = "done";
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
		
		result = (String) ret;
		}		
		
		return result;
	}
	
	/**
	 * Performs a POST with the given uriLeft, and the given parameters. Returns the response string.
	 * Checks for exception and session after execution.
	 * @param ctx
	 * @param uriLeft
	 * @param payLoad (key-object pair that contains simple objects)
	 */
	public static String setDoPostString(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {
		Object ret = null;
		String result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				ret = ap.doPost(ctx, uriLeft, payLoad, false, null);
			} catch(Exception e){
				String codeS = e.getMessage().substring(0, 3);
			    if(codeS.equalsIgnoreCase("410")){
			    	try {
			    		if(reLogin(ctx))
			    		{
			    			ret = ap.doPost(ctx, uriLeft, payLoad, false, null);
				    		result = (String) ret;
				    		return result;
			    		}
			    	} catch (Exception er) {
						exceptionMessages(ctx, codeS);
						return result;
					}
			    }			
				exceptionMessages(ctx, codeS);
				return result; 
			}				
		
			result = (String) ret;
		}		
		
		return result;
	}
	
	public static String
		setDoPostStringWithNoExceptionsHandling(Context ctx, String uriLeft,
				HashMap<String, Object> payLoad) {
		Object ret = null;
		String result = null;
		if(ap.isOnline(ctx, false)){
			try{
				ret = ap.doPost(ctx, uriLeft, payLoad, false, null);
			}catch(Exception e){
				return result;
			}					
			result = (String) ret;
		}		
		return result;
	}
		

	/**
	 * Performs the authentication "POST" with the given uriLeft, and the given parameters. Returns the response string.
	 * Returns null on failure without showing a message.
	 * @param ctx
	 * @param uriLeft
	 * @param payLoad (key-object pair that contains simple objects)
	 */
	public static String setDoPostToCreateSession(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {
		Object ret = null;
		String result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				// Failures return null silently and never trigger reLogin, so the caller decides
				// what to show.
				ret = ap.doPost(ctx, uriLeft, payLoad, true, null);
			} catch (Exception e){
				e.getMessage().substring(0, 3);
				return result;
			}				
			result = (String) ret;
		}
		return result;
	}
	
	/**
	 * Performs the authentication "POST" with the given uriLeft, and the given parameters. Returns the response string.
	 * Returns null on failure without showing a message.
	 * @param ctx
	 * @param uriLeft
	 * @param payLoad (key-object pair that contains simple objects)
	 */
	public static String setDoPostToCreateSessionUsingSSO(Context ctx, String uriLeft, HashMap<String, Object> payLoad) {
		Object ret = null;
		String result = null;
			
		if(ap.isOnline(ctx)) {			
			try{
				ret = ap.doPost(ctx, uriLeft, payLoad, true, null);
			} catch (Exception e){
				e.getMessage().substring(0, 3);
				return result;
			}				
		
		result = (String) ret;
		}		
		
		return result; 
	}
	 
	
	public static void redirectToIntro(Context ctx) {
		Intent redirect = new Intent(ctx, IntroActivity.class);
		// NEW_TASK is required because ctx may not be an Activity.
		redirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );				
		ctx.startActivity(redirect);
	}
	public static void redirectToIntro(Context ctx, String toast) {
		Intent redirect = new Intent(ctx, IntroActivity.class);
	    // CLEAR_TASK also removes the existing back stack, so the intro screen becomes the root.
	    redirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // The toast text travels to IntroActivity under the key "message".
	    redirect.putExtra("message", toast);
		ctx.startActivity(redirect);		
	}
	
  
	/**
	 * Maps a three-character status code to user feedback. 401 only shows a toast and leaves the
	 * user where they are, while 408, 410 and 500 redirect to the intro screen.
	 */
	private static void exceptionMessages(Context ctx, String errorCode){
		String message = "";
		
		try{				
			switch(Integer.parseInt(errorCode)){
				case 401 :
					Toast.makeText(ctx, ctx.getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
					break;	
				case 408 :
					message = ctx.getString(R.string.exception_timeout);
					redirectToIntro(ctx, message);
					break;		
				case 410 :
					message = ctx.getString(R.string.exception_session_lost);
					redirectToIntro(ctx, message);
					break;
				case 500 :
					message = ctx.getString(R.string.exception_webservice);
					redirectToIntro(ctx, message);
					break;
				default :
					// An unlisted numeric code redirects only when a connection is active.
					// Otherwise nothing is shown.
					if (ap.hasActiveInternetConnection(ctx)) {
						message = ctx.getString(R.string.exception_session_lost);
						redirectToIntro(ctx, message);
					}
					
			}
		}catch(Exception e){
			message = ctx.getString(R.string.error);
			redirectToIntro(ctx, message);
		}		
	}

	/**
	 * Logs in again with the stored credentials. Returns whether doSilentLogin succeeded.
	 */
	public static boolean reLogin(Context context){
        String userName = AP4Mobile.getInstance().getUsernameForLogin(context);
        String password = AP4Mobile.getInstance().getPasswordForLogin(context);
        boolean result = AP4Mobile.getInstance().doSilentLogin(context, userName, password);
        return result;
    }
}
