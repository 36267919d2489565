/*
 * Lists the cards of a Catalog passed in the intent extras and opens CatalogCardViewer for a
 * tapped card. A card whose id matches the active installed pack is marked as installed or as
 * having an update. handleIntent runs on create and on each new intent: it records progress for
 * any DeliveryRequest, then refills the title, description and list. The adapter reads the catalog
 * field directly, so replacing the catalog and calling notifyDataSetChanged is enough to redraw
 * the rows.
 */
package com.evdaro.w.installer.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.UrlImageViewHelper;

public class CatalogViewer extends Activity {	
	private Catalog catalog;
	private PackInfo mInstalledPack;
	private ProgressBar mProgress;
	private TextView mDescription;
	private TextView mTitle;
	private Bitmap mDefaultIcon;
	private DeliveryRequest mDeliveryRequest;

	private Object mSyncUpdateLock = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_catalog_viewer);

		mTitle = (TextView)findViewById(R.id.feed_title);
		mDescription = (TextView)findViewById(R.id.description);
		mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default); 

		mProgress = (ProgressBar)findViewById(R.id.progress);
		handleIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so handleIntent, which reads getIntent, sees the new extras
		// rather than the ones the activity started with.
		setIntent(intent);
		handleIntent();
	}
	
	private void handleIntent() {
		// The extras must not be null. A missing catalog leaves the progress bar showing, because
		// loadContent only fills the views when catalog is set.
		catalog = (Catalog)getIntent().getExtras().getParcelable(Catalog.class.getName());
		mDeliveryRequest = (DeliveryRequest)getIntent().getExtras().getParcelable(DeliveryRequest.class.getName());
		if (mDeliveryRequest != null) {
			DeliveryStatus.updateRecord(this, mDeliveryRequest.deliveryID, DeliveryState.REACHED_CATALOG_VIEW, null, false);
		}
		loadContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed each time the activity returns; rows pick up the new value the next time the
		// adapter draws them.
		mInstalledPack = PackInfo.getActivePackInfo(this);
	}

	private void loadContent() {
		mProgress.setVisibility(View.VISIBLE);
		// loadContent is called on the UI thread, so runOnUiThread runs this at once rather than
		// queueing it.
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (mSyncUpdateLock) {
					if (catalog != null) {
						mTitle.setText(catalog.title);
						mDescription.setText(catalog.description);
	
						updateListView();
	
						mProgress.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
	
	ListView mListView;
	ListAdapter mAdapter;
	private void updateListView() {
		// The adapter and click listener are attached only on the first call; later catalogs just
		// trigger a redraw through the same adapter.
		if (mListView == null) {
			mListView = (ListView)findViewById(R.id.list);
			mAdapter = new ListAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mClickListener);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	class ItemView extends RelativeLayout {
		ImageView mIcon;
		TextView mTitle;
		TextView mSecondTitle;
		
		public ItemView(Context context) {
			super(context);

			LayoutInflater li = LayoutInflater.from(context);
			li.inflate(R.layout.landing_item, this);
			mIcon = (ImageView)findViewById(R.id.icon);
			mTitle = (TextView)findViewById(R.id.title);
			mSecondTitle = (TextView)findViewById(R.id.secondary_title);
		}
	}

	class ListAdapter extends BaseAdapter {
		public int getCount() {
			// A catalog with no cards list shows an empty list instead of failing.
			return catalog.cards == null ? 0 : catalog.cards.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows come from this adapter, so they are ItemView instances, and every
			// field is set again below so that old text does not carry over.
			ItemView v = (ItemView)convertView;
			if (v == null) {
				v = new ItemView(CatalogViewer.this);
			}

			CatalogCard cc = (CatalogCard)catalog.cards.get(position);

			v.mTitle.setText(cc.title);
			String secondTitle = "";
			if (cc.id != null && mInstalledPack != null && cc.id.equals(mInstalledPack.id)) {
				// Compares version codes: with the installed pack at 5, a card at 5 or lower reads
				// Currently installed, and a card at 6 reads Update available.
				if (cc.versionCode <= mInstalledPack.versionCode) {
					secondTitle = "Currently installed";
				} else {
					secondTitle = "Update available";
				}
			}
			v.mSecondTitle.setText(secondTitle);

			UrlImageViewHelper.setUrlDrawable(v.mIcon, cc.iconUrl, mDefaultIcon);
			
			return v;
		}
	}
	
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			CatalogCard card = catalog.cards.get(position);

			final Intent i = new Intent(getApplicationContext(), CatalogCardViewer.class);
			// The cast selects the Parcelable overload of putExtra, which would otherwise be
			// ambiguous because CatalogCard is also Serializable.
			i.putExtra(CatalogCard.class.getName(), (Parcelable) card);
			// Passes the request on, because the card viewer's install click does nothing without
			// one.
			i.putExtra(DeliveryRequest.class.getName(), mDeliveryRequest);
			startActivity(i);
		}
	};

}
