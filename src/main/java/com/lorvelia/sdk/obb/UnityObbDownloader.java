/*
 * Runs an expansion-file download through the Play downloader library and shows its progress. When
 * files are missing, StartDownload has the library start UnityDownloaderService, and only then
 * creates a client stub and shows a progress dialog. connect and disconnect bind that stub to the
 * service, after which onServiceConnected obtains a service proxy. The service then reports state
 * and progress through the IDownloaderClient callbacks, which drive the dialog, while the dialog's
 * buttons send pause, resume and abort requests through the proxy. The final outcome reaches the
 * listener at most once, through downloadSuccess or downloadFailed, both guarded by mIsFinished.
 */
package com.lorvelia.sdk.obb;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.text.NumberFormat;

public class UnityObbDownloader implements IDownloaderClient
{
    /**
     * Created only on the path where StartDownload returns true; the state and progress callbacks
     * use it directly.
     */
    private DownloadProgressDialog mDownloadProgressDlg;
    private boolean mStatePaused = false;
    private int mState = 0;
    /**
     * Null until onServiceConnected; the dialog's buttons check it before sending requests.
     */
    private IDownloaderService mRemoteService = null;
    private IStub mDownloaderClientStub = null;
    /**
     * Tracks binding, so repeated connect or disconnect calls reach the stub only once per change.
     */
    private boolean mIsConnected;
    /**
     * Set once the outcome is reported; from then on connect and disconnect do nothing.
     */
    private boolean mIsFinished;
    private ObbDownloadListener mListener;
    private Activity unityActivity = null;

    public UnityObbDownloader()
    {
    }

    /**
     * Returns true only when a download is needed and the dialog is showing. It returns false when
     * nothing needs downloading, without calling the listener, and also when the package lookup
     * fails, after calling the listener's onDownloadFailed. Call connect afterwards so the stub
     * binds to the service.
     */
    public boolean StartDownload(Activity activity, ObbDownloadListener listener)
    {
        mListener = listener;
        unityActivity = activity;
        // 启动下载服务
        try {
            // Build an Intent to start this activity from the Notification
            Intent notifierIntent = new Intent(activity, activity.getClass());
            // NEW_TASK together with CLEAR_TOP makes a tap on the notification return to the
            // existing activity, clearing anything above it, instead of stacking another copy.
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT refreshes a matching pending intent with request code 0 rather
            // than creating a second one.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(activity, 0, notifierIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the download service (if required)
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity,
                    pendingIntent, UnityDownloaderService.class);

            // If download has started, initialize this activity to show download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // The stub created next routes service messages to this object's callbacks, but it
                // does not bind until connect is called.
                SdkInvoker.LogDebug("CreateStub: ");
                // This is where you do set up to display the download
                // progress (next step)
                mDownloaderClientStub =
                        DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
                // Showing the dialog runs its onCreate, which builds the views and sets the
                // initial title, maximum and button labels.
                mDownloadProgressDlg = new DownloadProgressDialog(activity);
                mDownloadProgressDlg.show();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkInvoker.LogError(e.toString());
            e.printStackTrace();
            // The stub is still null here, so the disconnect inside downloadFailed does nothing
            // and only the listener is told.
            downloadFailed();
        }
        return false;
    }

    // 依赖于 onCreate和onStop/onResume生命周期调用
    // onStop的时候disconnect, onResume的时候connect
    public void connect() {
        // Needs the stub from StartDownload; once the outcome is reported, or while already bound,
        // this does nothing.
        if(mDownloaderClientStub != null && !mIsFinished && !mIsConnected) {
            mIsConnected = true;
            SdkInvoker.LogDebug("Connect to download service.");
            mDownloaderClientStub.connect(unityActivity);
        }
    }

    public void disconnect() {
        if(mDownloaderClientStub != null && !mIsFinished && mIsConnected) {
            mIsConnected = false;
            SdkInvoker.LogDebug("Disconnect from download service.");
            mDownloaderClientStub.disconnect(unityActivity);
        }
    }

    /**
     * Connect the stub to our service on start.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        SdkInvoker.LogDebug("onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Gives the service this client's messenger, so state changes and progress are sent here.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

    }

    /**
     * Updates the progress dialog according to the downloader state.
     */
    @Override
    public void onDownloadStateChanged(final int newState) {
        SdkInvoker.LogDebug("DownloadStateChanged: " + newState);

        // State codes are grouped by value: 5 marks the dialog complete, 6 through 14 show it
        // paused, 15 through 19 show it failed, and any other code changes nothing. A failed state
        // does not call downloadFailed, so the listener is not told and the user can press retry.
        switch (newState) {
            case 5:
                mDownloadProgressDlg.success();
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                mDownloadProgressDlg.paused();
                break;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                mDownloadProgressDlg.failed();
                break;

            default:
                break;

        }
    }

    /**
     * Forwards the overall download progress (in percent) to the progress dialog.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The multiply uses 100L so the product is a long before the division: 300,000,000 of
        // 1,200,000,000 bytes gives 25.
        int currentProgress = (int) (progress.mOverallProgress * 100L / progress.mOverallTotal);
        Log.i("APKExpansionDownloader", "DownloadProgress: " + currentProgress);
        // Until the dialog has started, this only stores the value for onStart to apply.
        mDownloadProgressDlg.setProgress(currentProgress);
    }

    private void downloadSuccess()
    {
        if(!mIsFinished)
        {
            // disconnect has to run before mIsFinished is set, because disconnect skips its work
            // once finished.
            disconnect();
            if(mListener != null) mListener.onDownloadComplete();
            mIsFinished = true;
        }
    }

    private void downloadFailed()
    {
        if(!mIsFinished)
        {
            disconnect();
            if(mListener != null) mListener.onDownloadFailed();
            mIsFinished = true;
        }
    }

    /**
     * A non-static inner class: it reads mRemoteService and ends through the outer downloadSuccess
     * and downloadFailed. Values set before the views or the window exist are held in title, mMax
     * and mProgressVal and applied in onStart.
     */
    public class DownloadProgressDialog extends Dialog {
        private Context mContext;
        private ProgressBar mProgress;
        private TextView mProgressNumber;
        private TextView mProgressPercent;
        private String title = "";
        private TextView mTitleText;
        private int mMax;
        private int mProgressVal;
        private Button mConfirmBtn;
        private Button mCancelBtn;
        /**
         * Set true by a pause, a failed state or a paused state; it decides whether the confirm
         * button continues or pauses the download.
         */
        private boolean mIsPaused;
        /**
         * Set by success; while it is set, both buttons ignore clicks during the close delay.
         */
        private boolean mIsComplete;
        private String mDlgTitleFailed;
        private String mDlgTitleDownloading;
        private String mDlgTitlePaused;
        private String mDlgTitleComplete;
        private String mDlgCancelBtnText;
        private String mDlgPauseBtnText;
        private String mDlgResumeBtnText;
        private String mDlgRetryBtnText;

        private Handler mViewUpdateHandler;
        /**
         * True between onStart and onStop; setProgress touches the bar only then.
         */
        private boolean mHasStarted;
        private NumberFormat mProgressPercentFormat;
        private String mProgressNumberFormat;

        public DownloadProgressDialog(Context context) {
            super(context, R.style.TransparentProgressDialog);
            mContext = context;
            initFormats();
        }

        private void initFormats() {
            // With the bar at 45 of 100, this produces "45/100".
            mProgressNumberFormat = "%1d/%2d";
            mProgressPercentFormat = NumberFormat.getPercentInstance();
            // No fraction digits, so a ratio of 0.456 shows as "46%".
            mProgressPercentFormat.setMaximumFractionDigits(0);

        }

        @Override
        public void onStart() {
            super.onStart();
            mHasStarted = true;
            // Applies the progress, maximum and title that were queued while the dialog was not
            // yet started.
            FirstSetValue();
        }

        @Override
        protected void onStop() {
            super.onStop();
            mHasStarted = false;
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Turn off the window's title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 设置透明背景
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 用来控制进度条的，动态显示当前进度
            mViewUpdateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    int progress = mProgress.getProgress();
                    int max = mProgress.getMax();
                    if (mProgressNumberFormat != null) {
                        mProgressNumber.setText(String.format(mProgressNumberFormat, progress, max));
                    } else {
                        mProgressNumber.setText("");
                    }
                    if (mProgressPercentFormat != null) {
                        double percent = (double) progress / (double) max;
                        SpannableString percentText = new SpannableString(mProgressPercentFormat.format(
                                percent));
                        percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mProgressPercent.setText(percentText);
                    } else {
                        mProgressPercent.setText("");
                    }
                }
            };
            // Inflated with no parent, then set as the whole content view.
            View root = inflater.inflate(R.layout.obb_progress_dialog, null);
            mProgress = root.findViewById(R.id.progress_bar);
            mProgressNumber = root.findViewById(R.id.progress_number);
            mProgressPercent = root.findViewById(R.id.progress_percent);
            mTitleText = root.findViewById(R.id.progress_title);
            mConfirmBtn = root.findViewById(R.id.btn_confirm);
            mCancelBtn = root.findViewById(R.id.btn_cancel);
            setContentView(root);

            // 设置Window尺寸大小
            Window dialogWindow = getWindow();
            root.measure(0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Width is 90% of the screen and the top offset is 25% of its height: on a 1080 by
            // 1920 screen that is 972 pixels wide starting 480 pixels down, with the height fixed
            // at 160 dp.
            lp.width = (int) (metrics.widthPixels * 0.9);
            lp.y = (int) (metrics.heightPixels * 0.25);
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, mContext.getResources().getDisplayMetrics());
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.TOP);

            // init runs last because it uses the bar, the title view and the buttons found above.
            init();
        }


        /**
         * A zero maximum or progress and an empty title are skipped, so the 0 stored by init's
         * setProgress call is not reapplied.
         */
        private void FirstSetValue() {
            // Setup the window before first show
            if(mMax > 0)
                setMax(mMax);
            if(mProgressVal > 0)
                setProgress(mProgressVal);
            if(!title.isEmpty())
                setTitle(title);
        }

        public void init() {
            mIsPaused = false;
            mIsComplete = false;
            // retrieve the localized messages
            mDlgTitleFailed = mContext.getString(R.string.obb_download_title_failed);
            mDlgTitleDownloading = mContext.getString(R.string.obb_download_title_downloading);
            mDlgTitlePaused = mContext
                    .getString(R.string.obb_download_title_paused);
            mDlgTitleComplete = mContext
                    .getString(R.string.obb_download_title_complete);
            mDlgCancelBtnText = mContext
                    .getString(R.string.obb_download_btn_cancel);
            mDlgPauseBtnText = mContext
                    .getString(R.string.obb_download_btn_pause);
            mDlgResumeBtnText = mContext
                    .getString(R.string.obb_download_btn_resume);
            mDlgRetryBtnText = mContext
                    .getString(R.string.obb_download_btn_retry);

            // This is where you would do some UI initialization
            mProgress.setIndeterminate(false);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            // Not focusable, keep screen on & no input method focus
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // First state setting
            setTitle(mDlgTitleDownloading);
            // Before onStart this progress is only stored, whereas setMax applies at once because
            // the bar already exists.
            setProgress(0);
            setMax(100);
            mConfirmBtn.setText(mDlgPauseBtnText);
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once complete, clicks are ignored, so the delayed close in success is the
                    // only way out.
                    if (mIsComplete)
                        return;

                    // Before the service connects, clicks change nothing.
                    if (mRemoteService != null) {
                        // 暂停或失败时继续下载，否则暂停
                        if (mIsPaused) {
                            mRemoteService.requestContinueDownload();
                            setTitle(mDlgTitleDownloading);
                            mConfirmBtn.setText(mDlgPauseBtnText);
                            Log.i("APKExpansionDownloader", "download continued by user");
                        } else {
                            mRemoteService.requestPauseDownload();
                            setTitle(mDlgTitlePaused);
                            mConfirmBtn.setText(mDlgResumeBtnText);
                            Log.i("APKExpansionDownloader", "download paused by user");
                        }
                        // Toggled after each request; failed and paused also force it true, so the
                        // next click after either of them asks the service to continue.
                        mIsPaused = !mIsPaused;
                    }
                }
            });
            mCancelBtn.setText(mDlgCancelBtnText);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsComplete)
                        return;
                    if (mRemoteService != null)
                    {
                        // 退出下载，此时退出整个APP
                        mRemoteService.requestAbortDownload();
                        Log.i("APKExpansionDownloader", "download canceled by user");
                    }
                    // trueDismiss is needed because dismiss does nothing; the listener then hears
                    // of the failure before the quit request is passed on.
                    trueDismiss();
                    downloadFailed();
                    SdkInvoker.InvokeObject("QuitApplication");
                }
            });
        }

        private void trueDismiss() {
            super.dismiss();
        }

        /**
         * Cancel is also turned off in init, so only trueDismiss can close the dialog.
         */
        @Override
        public void dismiss() {
            // 禁用dismiss
        }

        public void setTitle(String newTitle) {
            if (mTitleText != null)
                mTitleText.setText(newTitle);
            else
                title = newTitle;
        }

        /**
         * Sets the current progress.
         *
         * @param value The current progress.
         * @see ProgressBar#incrementProgressBy(int)
         */
        public void setProgress(int value) {
            // Before onStart, setProgress(40) only records 40, and FirstSetValue applies it to the
            // bar later.
            if (mHasStarted) {
                mProgress.setProgress(value);
                onProgressChanged();
            } else {
                mProgressVal = value;
            }
        }

        /**
         * Change the maximum value
         *
         * @param max The maximum progress value.
         */
        public void setMax(int max) {
            // Depends on the views existing rather than on mHasStarted, so setMax takes effect
            // from onCreate on.
            if (mProgress != null) {
                mProgress.setMax(max);
                onProgressChanged();
            } else {
                mMax = max;
            }
        }

        /**
         * Change the progress text and update the progress bar view if necessary.
         */
        private void onProgressChanged() {
            // At most one refresh is queued at a time; extra calls are dropped because the pending
            // message reads the bar's latest values when it runs.
            if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
                mViewUpdateHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Runs once: it fills the bar, sets the complete title, and after 2000 ms closes the
         * dialog and reports success. mIsComplete is set at once so the buttons stop working
         * during the wait.
         */
        public void success() {
            if (!mIsComplete) {
                setProgress(100);
                setTitle(mDlgTitleComplete);
                getWindow().getDecorView().postDelayed(new Runnable(){
                    public void run(){
                        // 当值设置到最大后，就让装载的窗口进行删除
                        trueDismiss();
                        downloadSuccess();
                    }
                }, 2 * 1000);// 延迟2秒执行run()
                mIsComplete = true;
                Log.i("APKExpansionDownloader", "Download success");
            }
        }

        /**
         * Changes only the title and the button label; the confirm button then offers retry, which
         * sends requestContinueDownload.
         */
        public void failed() {
            setTitle(mDlgTitleFailed);
            mConfirmBtn.setText(mDlgRetryBtnText);
            mIsPaused = true;

        }

        public void paused() {
            setTitle(mDlgTitlePaused);
            mConfirmBtn.setText(mDlgResumeBtnText);
            mIsPaused = true;
        }

    }
}
