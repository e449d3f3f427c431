/*
 * Keeps at most one GuestLoginActivity in a static field and forwards the host's lifecycle calls
 * to it. LoginToGuest packs the request into a bundle, then runs the new instance's onCreate and
 * onResume at once. The forwarding methods do nothing when no login is active. onDestroy, also
 * reached when auth completes, clears the field.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GuestLoginHandler {
	
	private static GuestLoginActivity loginActivity;
	
	public static void LoginToGuest(Activity activity, AuthRequest request){
		Bundle bundle = new Bundle();
		
		bundle.putSerializable("request_extra", request.getAuthClientRequest());
		
		loginActivity = new GuestLoginActivity();
        loginActivity.onCreate(bundle, activity, request.getRequestCode());
        loginActivity.onResume(); 
	}
	
	public static boolean IsLogining(){
		// A non-null field means a login has started and has not yet been destroyed.
		return loginActivity!=null;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if(IsLogining()){
			loginActivity.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void onResume(){
		if(IsLogining()){
			loginActivity.onResume();
		}
	}
	
	public static void onPause(){
		if(IsLogining()){
			loginActivity.onPause();
		}
	}
	
	public static void onSaveInstanceState(Bundle outState){
		if(IsLogining()){
			loginActivity.onSaveInstanceState(outState);
		}
	}
	
	public static void onDestroy(){
		if(IsLogining())
		{
			loginActivity.onDestroy();
			// Cleared after destroying, so later forwarded callbacks are ignored.
			loginActivity=null;
		}
	}
}
