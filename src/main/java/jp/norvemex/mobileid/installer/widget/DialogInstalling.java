/*
 * Shows a progress dialog while a service pack installs and turns installer broadcasts into
 * on-screen status. onAttach registers mInstallReceiver with the filter from buildBroadcastFilter,
 * and onDetach unregisters it. Status broadcasts call updateStatus, which writes into views that
 * onCreateDialog inflates, so those updates rely on onCreateDialog having run. The cancel button
 * is added only for packs that are not the default pack. It broadcasts an abort action, messages
 * the caller through callBackMessenger and finishes the host activity. Each dismissal sends a
 * separate dismiss message through the same messenger.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * 配信パックのインストール中ダイアログ表示用DialogFragment
 *
 */
public class DialogInstalling extends DialogFragment {
    private final String TAG_DIALOG = "dialog";

    /////////////////////////////////////////////////////////////////////
    //                         // constant //
    /////////////////////////////////////////////////////////////////////
    /** log出力オブジェクト */
    static Logger log = Logger.getLogger(DialogInstalling.class);

    /////////////////////////////////////////////////////////////////////
    //                     // member variables //
    /////////////////////////////////////////////////////////////////////
    /** ダイアログ */
    protected AlertDialog mDialog;

    /** アイコン */
    protected ImageView mPackIcon;

    /** デフォルトアイコン */
    Bitmap mDefaultIcon;

    /** 一番上のテキストレイアウト */
    RelativeLayout mTopLayout;

    /** 一番上のテキスト */
    protected TextView mTopText;

    /** 真ん中のテキスト */
    protected TextView mCenterText;

    /** 下の方のサブテキスト */
    TextView mTopSubtext;

    /** プログレスバーのレイアウト */
    protected RelativeLayout mProgress;

    /** プログレスバー */
    protected ProgressBar mProgressBar;

    /** プログレスバーのテキスト */
    protected TextView mProgressText;

    /** ServicePackオブジェクト */
    protected ServicePack mServicePack;

    /** 呼び出し元へのコールバック用 */
    Messenger callBackMessenger;

    /////////////////////////////////////////////////////////////////////
    //                      // broadcasts //
    /////////////////////////////////////////////////////////////////////
    /**
     * インストール用broadcastを受け取るためのBroadcastReceiver
     *
     */
    BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. Home-screen configuration shows a fixed string, a
        // status update picks the text-only or percentage form, and dismissal finishes the host
        // activity. The offer-defaults and finish-preparing actions are in the filter but match no
        // branch, so they only produce the log line.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.d("onReceive() action:" + action);
            if ("com.evdaro.w.installer.ACTION_CONFIGURING_HOMESCREEN".equals(action)) {
                updateStatus(getString(R.string.configuring_home));
            } else if ("com.evdaro.w.installer.ACTION_UPDATE_STATUS".equals(action)) {
                // ステータス更新
                CharSequence status = intent.getStringExtra("com.evdaro.w.installer.EXTRA_STATUS");
                // -1 is the default when the extra is absent, so both a missing percentage and any
                // negative value take the text-only branch. For example, 40 shows the bar at 40 of
                // 100 with the text "40%".
                int statusPercent = intent.getIntExtra("com.evdaro.w.installer.EXTRA_STATUS_PERCENT", -1);
                if (statusPercent >= 0) {
                    // パーセントで表示しているとき
                    updateStatus(status, statusPercent);
                } else {
                    // ステータスだけで表示しているとき
                    updateStatus(status);
                }
            } else if (("com.evdaro.w.installer.ACTION_DISMISS_DIALOG".equals(action))) {
                // Guards against the fragment having no host activity when the broadcast arrives,
                // which would otherwise throw a NullPointerException.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * インストール処理中のキャンセルボタンクリック時の処理
     */
    private final DialogInterface.OnClickListener mCancel = new DialogInterface.OnClickListener() {
        // The order matters. The abort broadcast goes out first so the installer side hears of the
        // cancel. Then the caller gets WHAT_MESSAGE_CANCLE_INSTALL with an empty Bundle, and last
        // the host activity is finished.
        @Override
        public void onClick(final DialogInterface dlg, final int which) {

            Intent broadcast = new Intent("com.evdaro.w.installer.ACTION_ABORT_INSTALL");
            log.v("CallSendBroadcast", broadcast);
            getActivity().sendBroadcast(broadcast);

            // 利用者が配信パックインストールをキャンセルするとコールバックを通してライブラリを利用しているアプリへ通知する。
            Message message = Message.obtain();
            Bundle data = new Bundle();
            message.setData(data);
            message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_CANCLE_INSTALL;
            try {
                // A null messenger, which both the no-argument and two-argument constructors
                // leave, skips the notification. A RemoteException from a caller that has gone
                // away is only logged.
                if (callBackMessenger != null) {
                    log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]", message.getData());
                    callBackMessenger.send(message);
                }

            } catch (RemoteException e) {
                log.w("onClick()", e);
            }

            // ダイアログをクローズする。
            getActivity().finish();
        }
    };

    /////////////////////////////////////////////////////////////////////
    //                     // constructors //
    /////////////////////////////////////////////////////////////////////
    /**
     * コンストラクタ(フレームワークによる再生成用)
     */
    public DialogInstalling() {
        // Used when the framework re-creates the fragment. The empty ServicePack keeps
        // mServicePack non-null for the isDefaultPack and getTitle calls in onCreateDialog. No
        // caller messenger is available on this path.
        super();
        mServicePack = new ServicePack();
        callBackMessenger = null;
    }

    /**
     * コンストラクタ
     *
     * @param servicePack ServicePackオブジェクト
     */
    public DialogInstalling(final ServicePack servicePack, String suppressInstallPrompt) {
        // A null servicePack is replaced with an empty ServicePack. With no messenger, cancel and
        // dismiss notify no one.
        super();
        mServicePack = servicePack;
        callBackMessenger = null;
        if (mServicePack == null) {
            mServicePack = new ServicePack();
        }
    }

    /**
     * コンストラクタ
     *
     * @param servicePack ServicePackオブジェクト
     * @param callBackMessenger コールバック用メッセンジャー
     */
    public DialogInstalling(final ServicePack servicePack, final String suppressInstallPrompt, Messenger callBackMessenger) {
        // Keeps the messenger that the cancel button and onDismiss use to notify the caller. The
        // pack is stored exactly as passed.
        super();
        mServicePack = servicePack;
        this.callBackMessenger = callBackMessenger;
    }

    /////////////////////////////////////////////////////////////////////
    //               // implements DialogFragment interface //
    /////////////////////////////////////////////////////////////////////
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        log.d("onCreateDialog() ");
        super.onCreateDialog(savedInstanceState);

        // show over the lock screen and turn the screen on
        final Window window = this.getActivity().getWindow();
        // The flags go on the host activity's window, not the dialog's. The activity therefore
        // shows over the lock screen, wakes the screen, and the screen may lock while it stays on
        // during the install.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflate and retrieve widgets
        View layout = View.inflate(getActivity(), R.layout.pack_installer_dialog, null);
        mPackIcon = (ImageView)layout.findViewById(R.id.pack_icon);
        mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);

        mTopLayout = (RelativeLayout)layout.findViewById(R.id.top_layout);
        mTopText = (TextView)layout.findViewById(R.id.top_text);
        mCenterText = (TextView)layout.findViewById(R.id.center_text);
        mProgress = (RelativeLayout)layout.findViewById(R.id.progress);
        mProgressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);
        // The bar stays indeterminate until a status broadcast carries a percentage of 0 or more.
        mProgressBar.setIndeterminate(true);
        mProgressText = (TextView)layout.findViewById(R.id.progress_percentage);

        // Cancel is turned off on the builder, the dialog and the fragment, and outside taps are
        // ignored. As a result, the back key and outside touches do not close this dialog.
        builder.setCancelable(false);
        builder.setView(layout);

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        setCancelable(false);
        // Default packs get no cancel button, so their install cannot be aborted from this dialog.
        if (!mServicePack.isDefaultPack()) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                              getString(R.string.cancel_install),
                              mCancel);
        }
        mDialog.setTitle(R.string.installing_ellipse);

        // インストールを開始する。
        startInstallFromFile(mServicePack.getTitle());
        // アイコンをセットする。
        setUrlDrawable(mPackIcon, mServicePack);
        return mDialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        log.d("onAttach()");
        // Pairs with the unregister in onDetach. Because setRetainInstance keeps this instance
        // across activity re-creation, each new host activity registers the receiver again when it
        // attaches.
        activity.registerReceiver(mInstallReceiver, buildBroadcastFilter(activity));
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        log.d("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy()");
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d("DIALOG", "getting decor view");
        // mDialog is set in onCreateDialog, which the framework runs before onStart. The decor
        // view is the root of the dialog window, so it covers the title and buttons as well as the
        // inflated layout.
        final View decor = mDialog.getWindow().getDecorView();
        CustomTextView.applyFonts(decor);
    }

    @Override
    public void onStop() {
        log.d("onStop()");
        super.onStop();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        log.d("onDismiss()");
        super.onDismiss(dialog);

        // ダイアログが閉じられたことを呼び出し元に通知する。
        Message message = Message.obtain();
        Bundle data = new Bundle();
        message.setData(data);
        message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]", message.getData());
                callBackMessenger.send(message);
            }

        } catch (RemoteException e) {
            log.w("onDismiss()", e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // ダイアログオブジェクト保持のため、onDestroy()時にDialogオブジェクトの破棄をしない。
         setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        log.d("onDetach()");
        try {
            // Runs before super.onDetach, while getActivity() still returns the host. An
            // IllegalArgumentException, which Android throws for a receiver not registered with
            // that context, is logged and ignored.
            getActivity().unregisterReceiver(mInstallReceiver);
        } catch (IllegalArgumentException e) {
            log.w("IllegalArgumentException", e);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        log.d("onDestroyView()");
        // For a retained instance, clearing the dismiss message stops the framework from closing
        // the dialog when the view is torn down for re-creation. This lets the same dialog survive
        // configuration changes.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    // インストーラダイアログのテキストをアップデートする。
    /**********************************************************
     *
     * @param status ステータス文字列CharSequence
     *
     **********************************************************/
    final void updateStatus(final CharSequence status) {
        // Changes only the centre text. The progress bar keeps whatever mode and value it already
        // has.
        mCenterText.setText(status);
    }

    /**********************************************************
     *
     * @param status ステータス文字列CharSequence
     * @param statusPercent 経過割合intで0～100
     *
     **********************************************************/
    final void updateStatus(final CharSequence status, final int statusPercent) {
        // Switches the bar to determinate mode with range 0 to 100. For example, statusPercent 75
        // sets progress 75 and the text "75%". A value above 100 appears in the text as given,
        // while ProgressBar clamps the bar itself to the maximum.
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(statusPercent);
        mProgressBar.invalidate();
        mProgressText.setText(statusPercent + "%");
        mProgressText.setTextColor(Color.WHITE);
        mCenterText.setText(status);
    }

    /**********************************************************
     *
     * @param titleText タイトル文字列
     *
     **********************************************************/
    private void startInstallFromFile(final String titleText) {
        // Makes the progress area visible with an indeterminate bar and shows the pack title and
        // the preparing text. The percentage text is not reset here.
        mProgress.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);

        mTopText.setText(titleText);
        mCenterText.setText(getString(R.string.preparing_install));
    }

    /**
     * インストール用broadcastを受け取るためのIntentFilterを作る
     */
    public static IntentFilter buildBroadcastFilter(Context context) {
        // Lists the five actions the receiver subscribes to. onAttach passes the result to
        // registerReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdaro.w.installer.ACTION_UPDATE_STATUS");
        filter.addAction("com.evdaro.w.installer.ACTION_CONFIGURING_HOMESCREEN");
        filter.addAction("com.evdaro.w.installer.ACTION_DISMISS_DIALOG");
        filter.addAction("com.evdaro.w.installer.ACTION_OFFER_DEFAULTS");
        filter.addAction("com.evdaro.w.installer.ACTION_FINISH_PREPARING");

        return filter;
    }

    /**********************************************************
     *
     * @param iv ImageView
     * @param servicePack ServicePackオブジェクト
     *
     **********************************************************/
    protected final void setUrlDrawable(final ImageView iv, final ServicePack servicePack) {
        // Only a ServicePackMts supplies an icon path. Drawable.createFromPath returns null for a
        // path it cannot read, which leaves the ImageView without an image. Other pack types leave
        // the ImageView as the layout set it.
        if (servicePack instanceof ServicePackMts) {
            iv.setImageDrawable(Drawable.createFromPath(((ServicePackMts)servicePack).getIconPath()));
            Log.d("INSTALLING DIALOG","where icon " +((ServicePackMts)servicePack).getIconPath());
            log.d("setUrlDrawable() iconPath:" + ((ServicePackMts)servicePack).getIconPath());
        } else if (servicePack instanceof ServicePack) {
        }
    }
};
