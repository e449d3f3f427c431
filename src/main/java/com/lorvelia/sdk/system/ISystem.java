/*
 * Lifecycle contract for SDK systems: entered with an activity, later left, and given permission
 * results.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;

public interface ISystem
{
    public void OnEntry(Activity activity);
    public void OnLeave();
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
