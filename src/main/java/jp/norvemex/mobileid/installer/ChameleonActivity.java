/*
 * Base activity that keeps at most one dialog fragment on screen, under the tag "dialog", and
 * swaps it whenever a subclass asks for a new one. While the activity is resumed, a change is
 * applied at once. While it is paused, the request is queued instead. Each onResume starts a
 * DelayedDialogChanger task whose background thread drains that queue, posting one change at a
 * time to the UI thread and waiting about one second between changes. onPause clears the resumed
 * flag and cancels the task, so draining stops until the next resume.
 */
package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogNetworkTAndCError;
import jp.norvemex.mobileid.installer.widget.DialogTAndCError;

/**
 * ダイアログ表示Activityをカメレオンにするクラス。
 * サブクラスで何をやっても出てくるダイアログは一つにするし、切り替えるし。
 *
 */
public abstract class ChameleonActivity extends Activity {

	static final Logger log = Logger.getLogger(ChameleonActivity.class);
	
	/** ダイアログ表示用のタグ */
	private static final String TAG_DIALOG = "dialog";
	
	/**
	 * Set in onResume and cleared in onPause; it decides whether a change is applied now or
	 * queued, and the drain task reads it from both its background thread and the UI thread.
	 */
	boolean iIsResumed = false;
	
	private DelayedDialogChanger iDelayedDialogChanger = null;
	
	/**
	 * Shared between UI-thread callers that queue requests and the drain task that dequeues them.
	 */
	DialogChangeDataQueue iQueue = new DialogChangeDataQueue();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.addToStack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		iIsResumed = true;
		// A new drain task is started on every resume; the previous one was cancelled in onPause.
		startDelayedDialogChange();
		
        String title = "action_bar_title";
        String subTitle = "action_bar_subtitle";
		// アクションバータイトルフォントの変更
		int titleId = 0;
		int subtitleId =0;
		// getIdentifier returns 0 when no such resource exists, and on older platforms the ids
		// stay 0, so the checks below skip the font change.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			titleId = getResources().getIdentifier(title,
                    "id", "android");
			subtitleId = getResources().getIdentifier(subTitle,
                    "id", "android");
		}
        
        if(titleId > 0) {
    		TextView actionBarTitle = (TextView) findViewById(titleId);
    		if(actionBarTitle != null) {
    			actionBarTitle.setTypeface(Util.getDefaultTypeface());
    		}
        }
        
        if(subtitleId > 0) {
            TextView actionBarTitle = (TextView) findViewById(subtitleId);
            if(actionBarTitle != null) {
                actionBarTitle.setTypeface(Util.getDefaultTypeface());
            }
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 利用規約エラーダイアログを表示する
	 * @param aPack パック
	 * @param aHandler ハンドラ
	 * @return 成功の場合は true、失敗の場合は false
	 */
	public boolean showTAndCErrorDialog(
			ServicePack aPack, Messenger aHandler) {
		return changeDialog(new DialogTAndCError(aPack, aHandler));
	}
	
	/**
	 * ネットワーク接続時の利用規約エラーダイアログを表示する
	 * @param aPack パック
	 * @param aHandler ハンドラ
	 * @return 成功の場合は true、失敗の場合は false
	 */
	public boolean showNetworkTAndCErrorDialog(
			ServicePack aPack, Messenger aHandler) {
		return changeDialog(new DialogNetworkTAndCError(aHandler));
	}

	/**
	 * フラグメントを表示する。
	 * @param aFragment フラグメント
	 * @return 成功なら true、失敗なら false
	 */
	public boolean changeDialog(DialogFragment aFragment) {
		// Always queues when paused, yet still returns false in that case even though the request
		// will be shown later.
		return changeDialogInternal(aFragment, true);
	}

	/**
	 * フラグメントを表示する。
	 * @param aFragment フラグメント
	 * @param aQueueWhenPause 一時停止中ならキューに積むかどうか
	 * @return 成功なら true、失敗なら false
	 */
	protected boolean changeDialogInternal(DialogFragment aFragment,
			boolean aQueueWhenPause) {
		
		boolean result = false;
		
		if(log.isDebugLoggable()){
			log.d("changeDialog(): ");
		}
		
		// For example, a paused call with aQueueWhenPause true queues the fragment and returns
		// false; the drain task passes false so that a request it has already dequeued is not
		// queued again if a pause slips in.
		if(iIsResumed == false){
			log.d("changeDialog(): "
					+ "Activity is not resumed.");
			if(aQueueWhenPause == true){
				log.d("changeDialog(): Queueing fragment.");
				iQueue.queue(aFragment);
			}
			return result;
		}
		
		// The old dialog's removal is committed in its own transaction before the new one is
		// shown; a commit rejected with IllegalStateException is only logged, and the show is
		// still attempted.
		final Fragment currentFragment =
			getFragmentManager().findFragmentByTag(TAG_DIALOG);
		
		FragmentTransaction ft = null;
		if(currentFragment != null){
			if(log.isDebugLoggable()){
				log.d("changeDialog(): removing current dialog");
			}
			
			ft = getFragmentManager().beginTransaction();
			ft.remove(currentFragment);
		}
		
		if(currentFragment != null){
			try{
				ft.commit();
			}
			catch (final IllegalStateException e) {
				log.w("changeDialog(): can't remove fragment. IllegalStateException");
			}
		}

		// A null fragment means "remove only", which counts as success once the removal step has
		// run.
		if(aFragment != null){
			try{
				ft = getFragmentManager().beginTransaction();
				// DialogFragment.show adds the fragment under the tag and commits the transaction
				// itself.
				aFragment.show(ft, TAG_DIALOG);
				if(log.isVerboseLoggable()){
					log.v("changeDialog(): successful");
				}
				result = true;
			}
			catch (final IllegalStateException e) {
				log.w("changeDialog(): can't show fragment. IllegalStateException");
			}
		}
		else{
			result = true;
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		iIsResumed = false;
		if(iDelayedDialogChanger != null){
			// cancel(true) interrupts the background thread, so a pending await or sleep throws
			// InterruptedException; the loop then continues, sees isCancelled and exits.
			iDelayedDialogChanger.cancel(true);
		}
	}
	
	/**
	 * キューに溜まったダイアログ切替要求を非同期に処理するタスクを開始する。
	 */
	private void startDelayedDialogChange() {
		iDelayedDialogChanger = new DelayedDialogChanger();
		iDelayedDialogChanger.execute((Void[]) null);
	}
	
	/**
	 * キューに溜まったダイアログ切替要求を、Activityが再開している間、
	 * UIスレッド上で1件ずつ1秒間隔で処理するタスク。
	 * 一時停止またはキャンセルされた時点で処理を打ち切る。
	 *
	 */
	private final class DelayedDialogChanger extends AsyncTask<Void, Void, Void> {
		
		@Override
		public Void doInBackground(Void... aDummy) {
			while(iQueue.hasNext() == true){
				if(isCancelled() || iIsResumed == false){
					log.d("DelayedDialogChanger#doInBackground() "
							+ "Activity paused again!!!!");
					break;
				}

				// The latch keeps the background thread waiting until the UI-thread runnable has
				// finished, so at most one change runs per second.
				final CountDownLatch latch = new CountDownLatch(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pause may happen between posting and running; in that case nothing
						// is dequeued, and the entry waits for the next resume.
						if(isCancelled() || iIsResumed == false){
							log.d("DelayedDialogChanger#doInBackground()$Runnable#run() "
									+ "double check for activity paused.");
						}
						else{
							DialogFragment fragment = iQueue.dequeue();
							
							log.v("DelayedDialogChanger#doInBackground() "
									+ "change to " + fragment);
							
							changeDialogInternal(fragment, false);
						}
						latch.countDown();
						
						log.v("DelayedDialogChanger#doInBackground()$Runnable#run() "
								+ "finish. CountDownLatch#countDown() called.");
					}
				});
				
				try {
					log.v("DelayedDialogChanger#doInBackground() "
							+ "runOnUiThread() CountDownLatch#await() start.");
					latch.await();
					log.v("DelayedDialogChanger#doInBackground() "
							+ "runOnUiThread() CountDownLatch#await() end.");
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					// Do nothing.
					continue;
				}
			}
			return null;
		}
	}
	
	/**
	 * ダイアログ切替種別
	 */
	private enum DialogChangeType {
		
		/** ダイアログ表示 */
		SHOW_DIALOG,
		
		/** ダイアログ消去 */
		DELETE_DIALOG,
	}
	
	/**
	 * ダイアログ切替のデータ
	 */
	private static class DialogChangeData {
		
		/** ダイアログ切替種別 */
		DialogChangeType iType = DialogChangeType.SHOW_DIALOG;
		
		/** 表示するフラグメント */
		DialogFragment iFragment = null;

		DialogChangeData(DialogFragment aFragment) {
			// A null fragment is recorded as a delete request.
			iType = (aFragment != null) ?
				DialogChangeType.SHOW_DIALOG : DialogChangeType.DELETE_DIALOG;
			iFragment = aFragment;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{").
				append("Type:").append(iType.name()).
				append(", FragmentClass = ");
			if(iFragment != null){
				builder.append(iFragment.getClass().getName());
			}
			else{
				builder.append("(null)");
			}
			builder.append("}");
			return builder.toString();
		}
	}
	
	/**
	 * ダイアログの表示切替要求を表すデータのキュー。
	 */
	private static class DialogChangeDataQueue {
		
		/**
		 * FIFO list: index 0 is the oldest request.
		 */
		ArrayList<DialogChangeData> iArray = new ArrayList<DialogChangeData>();
		
		private synchronized void queue(DialogFragment aFragment){
			synchronized (iArray) {
				// Example: [SHOW A, DELETE] followed by queue(B) becomes [SHOW A, SHOW B], and
				// queue(null) twice leaves a single DELETE; a trailing SHOW entry is never
				// replaced.
				if(iArray.size() > 0){
					// 前回のが"消去"なのは削除しても構わない。
					if(iArray.get(iArray.size() - 1).iType == DialogChangeType.DELETE_DIALOG){
						iArray.remove(iArray.size() - 1);
					}
				}
				
				iArray.add(new DialogChangeData(aFragment));
			}
		}

		private synchronized boolean hasNext(){
			log.d("hasNext() data count = " + iArray.size());
			return iArray.size() > 0;
		}
		
		synchronized final DialogFragment dequeue(){
			synchronized (iArray) {
				// get(0) throws on an empty list, so callers check hasNext first. A delete entry
				// yields null, which changeDialogInternal treats as remove-only.
				DialogChangeData result = iArray.get(0);
				iArray.remove(0);
				log.w("dequeue() NextData = " + result);
				return result.iFragment;
			}
		}
	}
}
