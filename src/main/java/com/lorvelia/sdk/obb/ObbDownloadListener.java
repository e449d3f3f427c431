/*
 * Base for the download outcome callbacks; both have empty bodies, so subclasses override only
 * what they need.
 */
package com.lorvelia.sdk.obb;

public abstract class ObbDownloadListener
{
    public void onDownloadComplete() {}
    public void onDownloadFailed() {}
}
