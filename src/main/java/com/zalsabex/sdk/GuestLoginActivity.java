/*
 * Runs a guest authentication flow from a host Activity by calling lifecycle-style methods that
 * mirror an activity's, without being an Activity itself. onCreate sets up cookie syncing, the
 * platform and a login session if none exists, reads the serialized AuthClientRequest from the
 * bundle and registers a completion callback. onResume then starts or resumes auth with that
 * request. On completion the result is wrapped in an Intent, passed to
 * GGPlatform.handleActivityResult with the stored request code, and GuestLoginHandler tears this
 * instance down. onCreate must run before onResume or onDestroy, which use authClient without a
 * null check.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

public class GuestLoginActivity
{
	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;

	private static final String SAVED_AUTH_CLIENT = "saved_auth_client";
	private Activity mActivity;
	private int RequestCode;
	protected AuthClient authClient;
	private AuthClient.AuthClientRequest request;
	private String callingPackage;

	protected void onCreate(Bundle savedInstanceState, Activity activity, int requestCode){
		Log.d("lorvelia.sdk", "GuestLoginActivity onCreate");
		
		mActivity = activity;
		RequestCode=requestCode;
		
		CookieSyncManager.createInstance(mActivity);
		GGPlatform.initialize(mActivity);
		if(GGLoginSession.getCurrentSession()==null){
			Log.d("lorvelia.sdk", "recreate session");
			GGLoginSession.setCurrentSession(new GGLoginSession.Builder(mActivity).build());
		}
		if(savedInstanceState!=null)
		{
			// GuestLoginHandler always passes a non-null bundle, so this branch is where
			// authClient gets created on that path.
			authClient=new AuthClient();
			// The key matches the one GuestLoginHandler writes the request under.
			request = (AuthClient.AuthClientRequest) savedInstanceState.getSerializable("request_extra");
			Log.d("lorvelia.sdk", "GuestLoginActivity onCreate, get authClient from savedInstanceState");
		}
		authClient.setContext(mActivity);
		authClient.setOnAuthCompleted(new AuthClient.OnAuthCompleted() {
            @Override
            public void onAuthComplete(AuthClient.Result result) {
            	Log.d("lorvelia.sdk", "Auth complete");
                GuestLoginActivity.this.onAuthClientCompletion(result);
            }
        });
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("lorvelia.sdk", "onActivityResult");
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

	private void onAuthClientCompletion(AuthClient.Result result) {
        request = null;
        // Success needs a non-null result whose code is not an error; a null result, for example,
        // yields RESULT_CANCELED.
        int resultCode = (result != null && !AuthClient.Result.isError(result.resultCode)) ? RESULT_OK : RESULT_CANCELED;
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("auth_result", result);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Uses the request code stored in onCreate, not one from onActivityResult.
        GGPlatform.handleActivityResult(mActivity, RequestCode, resultCode, intent);
        
        // This calls back into this instance's onDestroy and drops the static reference, ending
        // the login.
        GuestLoginHandler.onDestroy();
    }
	
	protected void onResume() {
        CookieSyncManager.getInstance().startSync();
        authClient.startOrResumeAuth(request);
    }
    
    protected void onPause() {
        CookieSyncManager.getInstance().stopSync();
    }
    protected void onSaveInstanceState(Bundle outState) {
    	Log.d("lorvelia.sdk", "save bundle");
        outState.putSerializable(SAVED_AUTH_CLIENT, authClient);
    }
    
    protected void onDestroy() {
    	Log.d("lorvelia.sdk", "destroy");
        authClient.cancelCurrentHandler();
    }
}
