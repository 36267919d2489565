/*
 * Shows a network-failure dialog whose title and button depend on the pack. Default packs and CORE
 * packs get a carrier-specific title and a Settings button. Any other pack, or none, gets a Retry
 * button and no title. The message is the network_problem text followed directly by errorCode,
 * which setErrorCode must fill before onCreateDialog. On dismiss, the caller is notified through
 * callBackMessenger while isNeedToSendDismiss is true.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * ネットワークエラーダイアログ
 *
 */
public class DialogNoNetwork extends DialogFragment {
	/**
	 * ログオブジェクト
	 */
	static Logger log = Logger.getLogger(DialogNoNetwork.class);

	/**
	 * Appended with no separator, and empty by default, so the message is then just the
	 * network_problem text.
	 */
	String errorCode = "";

	/**
	 * 呼び出し元へのコールバック用
	 */
	Messenger callBackMessenger;

	/**
	 * servicePack
	 */
	ServicePackMts servicePack;

	/**
	 * Gates the dismiss message in onDismiss. Starts as true.
	 */
	boolean isNeedToSendDismiss = true;

	public DialogNoNetwork() {
		this.callBackMessenger = null;
		this.servicePack = null;
	}
	public DialogNoNetwork(Messenger callBackMessenger, ServicePackMts servicePack) {
		this.callBackMessenger = callBackMessenger;
		this.servicePack = servicePack;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		log.d("onCreate()");
		super.onCreate(savedInstanceState);
		// ダイアログオブジェクト保持のため、onDestroy()時にDialogオブジェクトの破棄をしない。
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.network_problem) + errorCode);

		log.d("servicePack:" + servicePack);
		// The null checks come before isDefaultPack and getPackType, so a null pack falls through
		// to the Retry branch.
		if ((servicePack != null) && servicePack.isDefaultPack()) {
			// 通信に失敗しました
			final String fail = getText(R.string.connection_fail).toString();
			// The carrier name is formatted into the connection_fail pattern to build the title.
			final String carrier = Util.getCarrier();
			builder.setTitle(String.format(fail, carrier));
			builder.setPositiveButton(R.string.settings, mSettings);
		} else if ((servicePack != null) && servicePack.getPackType() == ServicePack.PackType.CORE) {
			// 通信に失敗しました
			final String fail = getText(R.string.connection_fail).toString();
			final String carrier = Util.getCarrier();
			builder.setTitle(String.format(fail, carrier));
			builder.setPositiveButton(R.string.settings, mSettings);
		} else {
			// AlertDialog buttons dismiss the dialog after their listener runs, so Retry closes it
			// and onDismiss then notifies the caller.
			builder.setPositiveButton(R.string.retry, mRetryListener);
		}

		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * 端末の設定画面を表示する
	 */
	DialogInterface.OnClickListener mSettings = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dlg, final int which) {
			final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			getActivity().startActivity(intent);
			// cancel() also dismisses, so onDismiss still sends the dismiss message after Settings
			// has been opened.
			dlg.cancel();
		}
	};

	/**
	 * 配信パックダウンロードリトライ
	 */
	DialogInterface.OnClickListener mRetryListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dlg, final int which) {
		}
	};

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);

		// ダイアログが閉じられたことを呼び出し元に通知する。
		if (isNeedToSendDismiss) {
			final Message message = Message.obtain();
			final Bundle data = new Bundle();
			message.setData(data);
			message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;
			try {
				if (callBackMessenger != null) {
					log.v("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + message.what + "]", message.getData());
					callBackMessenger.send(message);
				}

			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroyView() {
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void setErrorCode(final int errorCode, final int other) {
		if (errorCode >= 0) {
			// The numeric code is joined with an extra code that MtsDownloadActivity derives from
			// other and servicePack, so servicePack should already be set. For example, code 5
			// with an extra string s formats eh_pack_code with "5" followed by s. A negative code
			// leaves errorCode unchanged.
			final String errorCodeText = String.format(
					Util.getApplication().getResources().getString(R.string.eh_pack_code),
					String.valueOf(errorCode) + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(other, servicePack, 0));
			this.errorCode = errorCodeText;
		}
	}
};
