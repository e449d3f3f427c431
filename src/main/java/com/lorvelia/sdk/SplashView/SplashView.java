package com.lorvelia.sdk.SplashView;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvelia.sdk.SdkInvoker;

/**
 * A splash laid over the whole activity while the game starts: the splash image (the logo) on a
 * black cover. HideSplashLogo takes the image away and leaves the cover; HideSplash removes the
 * splash. The calls may come from any thread; the views are changed on the UI thread.
 */
public class SplashView {

    private Activity activity = null;

    private Runnable onDismiss = null;

    /**
     * When showSplashView was called, in SystemClock.elapsedRealtime milliseconds.
     */
    private long showTime = 0;

    /**
     * Set and read on the UI thread only; null before the splash is added and after it is removed.
     */
    private ImageView imageView = null;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            RemoveSplash();
        }
    };

    private SplashView(Activity activity, Runnable onDismiss) {
        this.activity = activity;
        this.onDismiss = onDismiss;
        this.showTime = SystemClock.elapsedRealtime();
    }

    /**
     * Shows the drawable drawableId over the activity's content and returns at once; the view is
     * added on the UI thread. After durationTime seconds the splash removes itself, so a game that
     * never calls HideSplash is not left covered. onDismiss, if not null, runs on the UI thread
     * when the splash is removed, whether by HideSplash or by the timeout.
     */
    public static SplashView showSplashView(Activity activity, final int durationTime, final int drawableId, Runnable onDismiss) {
        final SplashView splashView = new SplashView(activity, onDismiss);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashView.Show(durationTime, drawableId);
            }
        });
        return splashView;
    }

    private void Show(int durationTime, int drawableId) {
        try {
            imageView = new ImageView(activity);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setImageResource(drawableId);
            // Touches stop at the splash instead of reaching the game under it.
            imageView.setClickable(true);
            activity.addContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            handler.postDelayed(timeoutRunnable, durationTime * 1000L);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Returns how long the splash has been up, in milliseconds since showSplashView, and takes the
     * image away; the black cover stays until HideSplash or the timeout.
     */
    public long HideSplashLogo() {
        long shownTime = SystemClock.elapsedRealtime() - showTime;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
        });
        return shownTime;
    }

    public void HideSplash() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoveSplash();
            }
        });
    }

    private void RemoveSplash() {
        handler.removeCallbacks(timeoutRunnable);
        if (imageView == null) {
            return;
        }

        // The parent is gone when the activity's content was replaced since the splash was shown.
        ViewGroup parent = (ViewGroup) imageView.getParent();
        if (parent != null) {
            parent.removeView(imageView);
        }
        imageView = null;

        if (onDismiss != null) {
            onDismiss.run();
        }
    }
}
