/*
 * Supplies the common layout for pack dialogs. onCreateDialog reads the service pack and callback
 * messenger from the arguments, inflates a custom view, keeps its parts in protected fields and
 * returns a non-cancelable AlertDialog. Subclasses call super.onCreateDialog first and then fill
 * those fields and add buttons to mDialog, so the fields stay null until that call. The messenger
 * is how subclasses report dialog events back to whoever opened the dialog.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;

/**
 * Abstract class for displaying progress dialog during content download
 */
public abstract class DialogBase extends DialogFragment {

    private static Logger log = Logger.getLogger(DialogBase.class);
    protected TextView mCenterText;
    protected ProgressBar mProgressBar;
    protected RelativeLayout mProgress;
    protected ImageView mPackIcon;
    RelativeLayout mTopLayout;
    TextView mTopSubtext;
    protected TextView mTopText;
    protected TextView mProgressText;
    /**
     * Decoded from the default icon resource on every onCreateDialog call; nothing here puts it
     * into mPackIcon.
     */
    Bitmap mDefaultIcon;
    /**
     * Never null once onCreateDialog has run, because a missing "sp" argument is replaced by a new
     * pack.
     */
    protected ServicePackMts mServicePack;

    /**
     * The dialog returned by onCreateDialog. It is kept so subclasses can set a title and buttons
     * after calling super, and so onStart can reach its window.
     */
    protected AlertDialog mDialog;

    /**
     * Messenger instance for reporting  events that occur in dialog to
     * external module
     */
    Messenger callBackMessenger;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // pick current service pack from the bundle
        mServicePack = (ServicePackMts) getArguments().getSerializable("sp");
        // getArguments() must be set. Only the "sp" entry may be absent, in which case the pack
        // carries nothing but the title from the "name" argument.
        if (mServicePack == null) {
            mServicePack = new ServicePackMts();
            mServicePack.setTitle(getArguments().getString("name"));
        }
        // setting Messenger instance for reporting event occured in dialog in external module
        callBackMessenger = (Messenger) getArguments().getParcelable("callBackMessage");

        // Get Alert Dialog Fragment instance
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // setting up UI design of the dialog
        View view = View.inflate(getActivity(), R.layout.pack_installer_dialog, null);
        // Fonts are applied to the inflated view here, and again to the whole window in onStart
        // for views the AlertDialog adds.
        CustomTextView.applyFonts(view);

        mPackIcon = (ImageView) view.findViewById(R.id.pack_icon);
        mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);

        mTopLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        mTopText = (TextView) view.findViewById(R.id.top_text);
        mCenterText = (TextView) view.findViewById(R.id.center_text);
        mProgress = (RelativeLayout) view.findViewById(R.id.progress);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The bar starts indeterminate, with no known total.
        mProgressBar.setIndeterminate(true);
        mProgressText = (TextView) view.findViewById(R.id.progress_percentage);
        // Both flags are set because the fragment's own cancelable setting is applied to its
        // dialog and would otherwise override the builder's.
        mBuilder.setCancelable(false);
        setCancelable(false);
        mBuilder.setView(view);
        mDialog = mBuilder.create();
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Loads the icon from a local file path only for ServicePackMts; other packs leave the view
     * unchanged. If the file cannot be decoded, createFromPath gives null and the view is cleared.
     */
    protected final void setUrlDrawable(ImageView view, ServicePack servicePack) {
        if (servicePack instanceof ServicePackMts) {
            view.setImageDrawable(Drawable
                .createFromPath(((ServicePackMts) servicePack).getIconPath()));
            log.d("setUrlDrawable() iconPath:" + ((ServicePackMts) servicePack).getIconPath());
        } else if (servicePack instanceof ServicePack) {
            ;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DIALOG", "getting decor view");
        // mDialog is the same object the fragment shows, so its window is available once the
        // dialog has started.
        CustomTextView.applyFonts(mDialog.getWindow().getDecorView());
    }

}
