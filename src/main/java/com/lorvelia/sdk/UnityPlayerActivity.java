/*
 * Hosts a Unity player in an Android activity and registers named handlers with SdkInvoker, so
 * game code can show or hide a splash screen, sync version and proto files from the app's assets,
 * and read launch intent extras. onCreate registers the handlers and fires "AppAwake". It builds
 * the UnityPlayer only when SdkInvoker.CheckObbFile returns false, and onDestroy unregisters the
 * same names. Every asset read goes through OpenAssetStream, which picks either the main OBB
 * archive or the APK assets from two meta values. Lifecycle, input and memory callbacks go to the
 * player when it exists, and also to SdkInvoker and GuestLoginHandler.
 */
package com.lorvelia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zalsabex.sdk.GuestLoginHandler;
import com.lorvelia.sdk.SplashView.SplashView;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.PhoneUtils;
import com.lorvelia.sdk.core.VersionInfo;
import com.lorvelia.sdk.core.VersionTable;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents
{
	/**
	 * Stays null when the OBB check returns true or construction throws, which is why every
	 * callback below checks it before use.
	 */
	protected UnityPlayer mUnityPlayer;

	/**
	 * Extras of the launching intent, captured once in onCreate and read by
	 * QuertyNotificationEvent; onNewIntent does not refresh it.
	 */
	Bundle pushBundle = null;

	/**
	 * Set by SplashScreen and cleared by ResetSplashScreen; HideSplashLogo and HideSplash skip the
	 * view while it is null.
	 */
	private SplashView splashView = null;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title bar

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // force the screen on

		//获取intent入参
        Intent intent = getIntent();
        if(intent != null) {
        	// getExtras returns null for an intent without extras, in which case every
        	// notification lookup yields an empty string.
        	pushBundle = intent.getExtras();
		}

		try{
			// OnEntry receives this activity before any handler is registered and before
			// "AppAwake" is invoked.
			SdkInvoker.OnEntry(this);
			SdkInvoker.RegisterMethod("SplashScreen", new ArgsRunable() {
				public void run(ArgsList args) {
					SplashScreen();
				}
			});

			SdkInvoker.RegisterMethod("ResetSplashScreen", new ArgsRunable() {
				public void run(ArgsList args) {
					ResetSplashScreen();
				}
			});

			SdkInvoker.RegisterMethod("HideSplashLogo", new ArgsRunable() {
				public void run(ArgsList args) {
					SetReturn(HideSplashLogo());
				}
			});

			SdkInvoker.RegisterMethod("HideSplash", new ArgsRunable() {
				public void run(ArgsList args) {
					HideSplash();
				}
			});

			SdkInvoker.RegisterMethod("UnzipVersionFile", new ArgsRunable() {
				public void run(ArgsList args) {
					String file = args.getString("file");
					String appVersion = args.getString("app_version");
					String targetFile = args.getString("version_file");
					// CheckVersionFile returns 1 to copy the asset table, 0 to keep the target
					// file, or -1 when the asset is missing, which reverts the target instead. For
					// example, an asset header equal to the target header in all four fields gives
					// 0 and the target is left untouched.
					int result = CheckVersionFile(file, targetFile);
					if(result == 1){
						UnzipVersion(file, targetFile);
					}
					else if(result == 0){
					}
					else if(result < 0) { //找不到assets文件
						RevertVersionTable(targetFile, appVersion);
					}
					// The reply is the asset's bundle version in every branch, or an empty string
					// when the asset cannot be opened.
					SetReturn(ReadBundleVersion(file));
				}
			});

			SdkInvoker.RegisterMethod("UnzipProtoFile", new ArgsRunable() {
				public void run(ArgsList args) {
					String file = args.getString("file");
					long version_code = args.getLong("version_code");
					String targetFile = args.getString("proto_file");
					UnzipProtoFile(file, version_code, targetFile);
				}
			});

			SdkInvoker.RegisterMethod("QuertyNotificationEvent", new ArgsRunable() {
				public void run(ArgsList args) {
					String key = args.getString("key");
					SetReturn(QuertyNotificationEvent(key));
				}
			});

			// All registrations and "AppAwake" share one try block, so an exception skips every
			// later step and is only logged.
			SdkInvoker.InvokeObject("AppAwake");
		} catch (Exception e) {
			SdkInvoker.LogError(e.toString());
		}

		boolean isObb=false;
		try{
			// If the check throws, isObb stays false and the player is still created.
			isObb = SdkInvoker.CheckObbFile();
		} catch (Exception e) {
			SdkInvoker.LogError(e.toString());
		}

		if(isObb==false) {
			try {
				// The subclass hook's result is written back into the "unity" extra before the
				// player is constructed.
				String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
				getIntent().putExtra("unity", cmdLine);

				mUnityPlayer = new UnityPlayer(this, this);
				setContentView(mUnityPlayer);
				mUnityPlayer.requestFocus();

				if (SdkInvoker.sdkEnable == true) {
					// Goes through the "SplashScreen" handler registered above, so the splash
					// appears only when the SDK is enabled.
					SdkInvoker.InvokeObject("SplashScreen");
				}
			} catch (Exception e) {
				SdkInvoker.LogError(e.toString());
			}
		}
	}

	/**
	 * Returns an empty string when there is no bundle or the key is absent; Bundle.getString
	 * yields null for a key whose value is not a String.
	 */
	private String QuertyNotificationEvent(String key){
		if(pushBundle != null){
			if(pushBundle.containsKey(key)){
				return pushBundle.getString(key);
			}
		}

		return "";
	}

	private InputStream OpenAssetStream(String file) {
		try {
			SdkInvoker.LogDebug("[OpenAssetStream]" + file);
			int obb_version_code = SdkInvoker.GetMetaInt("MainObbVersion");
			long obb_size = SdkInvoker.GetMetaInt("MainObbSize");
			// The OBB branch is taken when either meta value is nonzero. It opens main.<app
			// version>.<package name>.obb in the OBB directory and looks up the entry under an
			// "assets/" prefix.
			if(obb_version_code != 0 || obb_size != 0){
				String obbPath = getObbDir().getPath() + "/main." + PhoneUtils.getAppVersion(this) +  "." + PhoneUtils.getPackageName(this) +".obb";

				ZipResourceFile zipFile = new ZipResourceFile(obbPath);

				return zipFile.getInputStream("assets/" + file);
			}
			else{
				return getAssets().open(file);
			}
		}
		catch (FileNotFoundException e){
			
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
		}

		// A FileNotFoundException reaches here silently and other IOExceptions are logged; every
		// caller treats null as a missing asset.
		return null;
	}

	/**
	 * Returns everything before the last slash, e.g. "a/b/version" gives "a/b". A name without a
	 * slash, or an empty name, gives "".
	 */
	public String getFilePath(String strFile){
		if(strFile == "" || strFile.length() == 0) return "";

		int nPos = strFile.lastIndexOf("/");
		if(nPos != -1) {
			return strFile.substring(0, nPos);
		}
		else{
			return "";
		}
	}

	
	/**
	 * Skips the header's int and first string and returns its third field. The header layout is
	 * code, app version, bundle version, version, as read by CheckVersionFile.
	 */
	private String ReadBundleVersion(String file) {
		InputStream input = OpenAssetStream(file);
		if (input == null) { //找不到assets
			return "";
		}

		try {
			byte[] buffer = new byte[512];
			DataInputStream data = new DataInputStream(input);
			VersionTable.ReadInt(data, buffer, 512);
			VersionTable.ReadString(data, buffer, 512);
			String strBundleVersion = VersionTable.ReadString(data, buffer, 512);

			input.close();
			return strBundleVersion;
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
			return "";
		}
	}

	//返回1表示需要解压， 返回0表示不需要解压， 返回-1表示找不到assets
	private int CheckVersionFile(String file, String targetFile) {
		// The asset header is read first and the target header only if the file exists. All four
		// fields equal gives 0; a missing target, any difference, or an IOException gives 1; a
		// missing asset gives -1.
		InputStream input = OpenAssetStream(file);
		if (input == null) { //找不到assets
			return -1;
		}
		
		try {
			byte[] buffer = new byte[512];
			DataInputStream data = new DataInputStream(input);
			int nAssetsCode = VersionTable.ReadInt(data, buffer, 512);
			String strAssetsAppVersion = VersionTable.ReadString(data, buffer, 512);
			String strAssetsBundleVersion = VersionTable.ReadString(data, buffer, 512);
			String strAssetsVersion = VersionTable.ReadString(data, buffer, 512);

			input.close();

			File fileCheck = new File(targetFile);
			if(fileCheck.exists()) {
				FileInputStream fileInput = new FileInputStream(fileCheck);
				DataInputStream fileData = new DataInputStream(fileInput);

				int nVersionCode = VersionTable.ReadInt(fileData, buffer, 512);
				String strAppVersion = VersionTable.ReadString(fileData, buffer, 512);
				String strBundleVersion = VersionTable.ReadString(fileData, buffer, 512);
				String strVersion = VersionTable.ReadString(fileData, buffer, 512);

				fileInput.close();

				if(nAssetsCode == nVersionCode && strAssetsAppVersion.equals(strAppVersion)
						&& strAssetsBundleVersion.equals(strBundleVersion) && strAssetsVersion.equals(strVersion)){
					return 0;
				}
			}

			return 1;
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
			return 1;
		}
	}


	//恢复versionTable到上一个状态, 删除bundleVersion以及超过这个版本以外的版本所有文件
	private void RevertVersionTable(String strFile, String strAppVersion){
		try {
			File fileV = new File(strFile);
			if (fileV.exists()) {
				VersionTable tableCheck = new VersionTable();

				FileInputStream fileInput = new FileInputStream(fileV);
				DataInputStream data = new DataInputStream(fileInput);
				tableCheck.ReadFromStream(data, true);
				fileInput.close();

				if(tableCheck.BundleVersion == "" || tableCheck.BundleVersion.length() == 0){
					// A table without a bundle version is left on disk exactly as read.
					return;
				}

				List<VersionInfo> list = tableCheck.GetVersions();
				List<VersionInfo> listDelete = new ArrayList<VersionInfo>();

				//找出大于BundleVersion以外的version 文件
				for(int i = 0; i < list.size(); i++){
					VersionInfo version = list.get(i);
					if(version.source == 1){//bundle versoin
						listDelete.add(version);
					}
				}

				// Removal runs as a second pass over the collected entries, so the loop above
				// never removes from the list it walks.
				for(int i = 0; i < listDelete.size(); i++){
					VersionInfo version = listDelete.get(i);
					tableCheck.RemoveVersion(version);
					DeleteFile(version.strFile);
				}

				if(!tableCheck.AppVersion.equals(strAppVersion)){
					tableCheck.AppVersion = strAppVersion;
					tableCheck.BundleVersion = "";
					tableCheck.Version = "0.0.0";
					tableCheck.Clear();
				}
				else if(tableCheck.BundleVersion == "" || tableCheck.BundleVersion.length() == 0){
					tableCheck.BundleVersion = "";
				}

				FileOutputStream output = new FileOutputStream(fileV);
				DataOutputStream dataOutput = new DataOutputStream(output);
				tableCheck.WriteToStream(dataOutput);
				output.flush();
				output.close();
			}
			else{
				VersionTable table = new VersionTable();
				table.AppVersion = strAppVersion;
				table.BundleVersion = "";
				table.Version = "0.0.0";
				table.Clear();
				FileOutputStream output = new FileOutputStream(fileV);
				DataOutputStream data = new DataOutputStream(output);
				table.WriteToStream(data);
				output.flush();
				output.close();
			}
		}
		catch (FileNotFoundException e) {
			SdkInvoker.LogError(e.toString());
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1; neither stream is closed here, so the
	 * caller owns both.
	 */
	public static void CopyStream(InputStream Input, OutputStream Output) throws IOException {
		byte[] buffer = new byte[4096];
		int nRead = Input.read(buffer);

		while(nRead > 0){
			Output.write(buffer, 0, nRead);
			nRead = Input.read(buffer);
		}
	}

	/**
	 * A missing asset deletes any existing target. Otherwise the asset's first 8 bytes are read as
	 * a little-endian 64-bit version and compared with version_code.
	 */
	private void UnzipProtoFile(String file, long version_code, String targetFile) {
		InputStream inputStr = OpenAssetStream(file);
		if (inputStr == null) { //找不到assets, 如果新文件存在，则删除
			File fileV = new File(targetFile);
			if(fileV.exists()){
				fileV.delete();
			}
			return;
		}

		byte[] buffer = new byte[8];
		long nVersionCode = 0;
		try {
			inputStr.read(buffer, 0, buffer.length);
			// Bytes 3 to 7 are masked as long, so byte 3 shifted by 24 cannot sign-extend.
			// Example: bytes 01 02 00 00 00 00 00 00 give 0x0201 = 513.
			nVersionCode = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xffL) << 24)
					| ((buffer[4] & 0xffL) << 32) | ((buffer[5] & 0xffL) << 40) | ((buffer[6] & 0xffL) << 48) | ((buffer[7] & 0xffL) << 56);
		} catch (IOException ex) {

		}

		// When the versions match, nothing is written, but the asset stream is still closed below.
		if(version_code != nVersionCode){
			File fileV = new File(targetFile);
			if(fileV.exists()){
				fileV.delete();
			}

			try (FileOutputStream fileOutputStr = new FileOutputStream(fileV)) {
				// The 8 header bytes already consumed are written first, so the target is a
				// byte-for-byte copy of the asset.
				fileOutputStr.write(buffer, 0, buffer.length);

				CopyStream(inputStr, fileOutputStr);

				fileOutputStr.flush();
			}
			catch (IOException e) {
				// A copy that failed part way is removed, so no truncated proto file is kept.
				SdkInvoker.LogError(e.toString());
				fileV.delete();
			}
		}

		try {
			inputStr.close();
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
		}
	}
	
	/**
	 * Reads the asset's table and makes sure the target's directory exists. It merges the existing
	 * target's entries into the asset table, deletes the old file, and writes the merged table in
	 * its place. A missing asset returns without touching the target.
	 */
	private void UnzipVersion(String file, String targetFile) {
		try {
			InputStream input = OpenAssetStream(file);
			if (input == null) { //找不到assets, 直接返回
				return;
			}			
			
			DataInputStream data = new DataInputStream(input);

			VersionTable tableAssets = new VersionTable();
			tableAssets.ReadFromStream(data, false);
			data.close();
			
			//生成version文件
			String strPath = getFilePath(targetFile);
			File fileDir = new File(strPath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			
			File fileV = new File(targetFile);
			if(fileV.exists()){
				//读入版本
				VersionTable tableCheck = new VersionTable();

				FileInputStream fileInput = new FileInputStream(fileV);
				DataInputStream dataInput = new DataInputStream(fileInput);
				tableCheck.ReadFromStream(dataInput, true);
				fileInput.close();
				
				//正常清0
				fileV.delete();
				
				// The existing table is read with the flag set to true, like in
				// RevertVersionTable, and only its version entries are merged; its header fields
				// are replaced by the asset's.
				tableAssets.Merge(tableCheck.GetVersions());
			}
			
			FileOutputStream output = new FileOutputStream(fileV);
			DataOutputStream dataOutput = new DataOutputStream(output);
			tableAssets.WriteToStream(dataOutput);
			output.flush();
			output.close();
		}
		catch (FileNotFoundException e) {
			SdkInvoker.LogError(e.toString());
		}
		catch (IOException e) {
			SdkInvoker.LogError(e.toString());
		}
	}	
	
	/**
	 * The result of delete is ignored; only exceptions are logged.
	 */
	private void DeleteFile(String strFile){
		try{
			File file = new File(strFile);
			if(file.exists()){
				file.delete();
			}
		}
		catch (Exception e){
			SdkInvoker.LogError(e.toString());
		}
	}

	private int GetLanguageSplash() {
		Configuration configuration = getResources().getConfiguration();
		String language = configuration.locale.getLanguage();

		int resId = R.drawable.splash_en;
		// Uses the Arabic splash when the locale's language code ends in "ar", and the English one
		// for every other language.
		if (language.endsWith("ar")) {
			resId = R.drawable.splash_ar;
		}

		return resId;
	}

	private void SplashScreen() {
		// Clears the shared HideSplash flag before a new splash view is shown.
		SdkInvoker.HideSplash = false;
		splashView = SplashView.showSplashView(this, 30, GetLanguageSplash(), null);
	 }

	
	private void ResetSplashScreen() {
		splashView = null;
	}

	 private long HideSplashLogo() {
	 	// The flag is set even when no view exists, in which case 0 is returned.
	 	SdkInvoker.HideSplash = true;
		if (splashView != null) {
			return splashView.HideSplashLogo();
		}

		return 0;
	}

	 private void HideSplash() {
		if (splashView != null) {
			splashView.HideSplash();
		}
	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		GuestLoginHandler.onSaveInstanceState (outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GuestLoginHandler gets the result outside the try, so only SdkInvoker's exceptions are
		// caught and logged.
		GuestLoginHandler.onActivityResult(requestCode, resultCode, data);
		try{
			SdkInvoker.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e){
			SdkInvoker.LogError(e.toString());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		try{
			SdkInvoker.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		catch (Exception e){
			SdkInvoker.LogError(e.toString());
		}
	}

	@Override public void onUnityPlayerUnloaded() {
		// Sends the task to the background rather than finishing the activity.
		moveTaskToBack(true);
	}

	@Override public void onUnityPlayerQuitted()
	{
		// Ends the whole process once the player has quit.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override protected void onNewIntent(Intent intent){
		// An intent carrying ExitApplication=true finishes the activity and is not passed to the
		// player.
		if(intent != null && intent.getBooleanExtra("ExitApplication", false)){
			this.finish();
		}
		else {
			// Keep the latest intent available and pass it on to the player.
			setIntent(intent);
			if (mUnityPlayer != null) {
				mUnityPlayer.newIntent(intent);
			}
		}
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		try{
			GuestLoginHandler.onDestroy();

			if (mUnityPlayer != null) {
				// The player is destroyed before super.onDestroy. The names unregistered below
				// match the ones registered in onCreate, and OnLeave runs last.
				mUnityPlayer.destroy();
			}
			
			super.onDestroy();

			SdkInvoker.UnregisterMethod("SplashScreen");
			SdkInvoker.UnregisterMethod("HideSplash");
			SdkInvoker.UnregisterMethod("ResetSplashScreen");
			SdkInvoker.UnregisterMethod("HideSplashLogo");
			SdkInvoker.UnregisterMethod("UnzipVersionFile");
			SdkInvoker.UnregisterMethod("UnzipProtoFile");
			SdkInvoker.UnregisterMethod("QuertyNotificationEvent");

			SdkInvoker.OnLeave();
		} catch (Exception e) {
			SdkInvoker.LogError(e.toString());
		}
	}

	// Pause Unity
	@Override protected void onPause()
	{
		// GuestLoginHandler is paused before the activity and the player; SdkInvoker is notified
		// last.
		GuestLoginHandler.onPause();
		super.onPause();
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
		SdkInvoker.onPause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		// Resume mirrors onPause: GuestLoginHandler, the activity, the player, then SdkInvoker.
		GuestLoginHandler.onResume();
		super.onResume();
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
		SdkInvoker.onResume();
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		SdkInvoker.onStop();
	}
	
	@Override public void onLowMemory() // Low memory handling
	{
		super.onLowMemory();
		if (mUnityPlayer != null) {
			mUnityPlayer.lowMemory();
		}
		SdkInvoker.onLowMemory();
	}

	@Override public void onTrimMemory(int level) // Low memory handling
	{
		super.onTrimMemory(level);
		// Only TRIM_MEMORY_RUNNING_CRITICAL makes the player release memory; SdkInvoker sees every
		// level.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			if (mUnityPlayer != null) {
				mUnityPlayer.lowMemory();
			}
		}
		SdkInvoker.onTrimMemory(level);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}
	
	// Force injection of multiple key events by overriding dispatchKeyEvent().
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are injected here; the rest take the normal dispatch path
		// into onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Without a player the event is reported as unhandled.
		if (mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);
		return false;
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);
		return false;
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		if (mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);
		return false;	
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		if (mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);
		return false;
	}

	// Override this in a subclass to tweak the command line arguments passed to the Unity player.
	// Called from onCreate.
	protected String updateUnityCommandLineArguments(String cmdLine) {
		// Returns the argument unchanged; a null extra stays null.
		return cmdLine;
	}
}
