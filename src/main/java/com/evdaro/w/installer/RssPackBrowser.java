/*
 * Shows the packs listed in an RSS 2.0 feed whose URL is the intent's data, fetched with optional
 * username and password extras. A background thread parses the feed into mChannel and mFeedItems,
 * then the UI thread fills the header and list; a feed with exactly one item opens RssPackDetails
 * at once. mSyncLock is held around loading and list updates so the two threads do not touch the
 * feed data together. Tapping a row passes its FeedItem, with the credentials added, to
 * RssPackDetails, and rows are labelled against the active pack read in onResume.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.util.HttpUtil;
import com.evdaro.w.installer.util.UrlImageViewHelper;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RssPackBrowser extends Activity {

	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_PASSWORD = "password";

	private Logger log = Logger.getLogger(RssPackBrowser.class);
	private Object mSyncLock = new Object();

	private String mUrl;
	private String mUsername;
	private String mPassword;
	private Bitmap mDefaultIcon;
	private Channel mChannel;
	private ArrayList<FeedItem> mFeedItems;

	private ProgressBar mProgress;

	ListAdapter mAdapter;
	ListView mListView;
	private TextView mTitle;
	private TextView mDescription;

	private PackInfo mInstalledPack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delivery_catalog_viewer);

		mUrl = getIntent().getDataString();
		// Without a data URL nothing is loaded and the activity closes.
		if (mUrl == null) {
			log.e("Data url expected");
			finish();
		} else {
			mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
			mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);

			mTitle = (TextView) findViewById(R.id.feed_title);
			mDescription = (TextView) findViewById(R.id.description);
			mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);
			mProgress = (ProgressBar) findViewById(R.id.progress);
			loadContent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume so row labels follow the pack that is active when the screen
		// returns to the front.
		mInstalledPack = PackInfo.getActivePackInfo(this);
	}
	
	/**
	 * Can run on any thread; it hands the list refresh to the UI thread, where mUpdateList takes
	 * the lock.
	 */
	final Runnable mIconReady = new Runnable() {
		public void run() {
			runOnUiThread(mUpdateList);
		}
	};

	final Runnable mUpdateList = new Runnable() {
		public void run() {
			synchronized (mSyncLock) {
				updateListView();
			}
		}
	};

	private void loadContent() {
		mProgress.setVisibility(View.VISIBLE);
		// Network and parsing run off the UI thread; view changes are posted back with
		// runOnUiThread.
		Thread t = new Thread() {
			public void run() {
				synchronized (mSyncLock) {
					loadFeed();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						synchronized (mSyncLock) {
							if (mChannel != null) {
								mTitle.setText(mChannel.title);
								mDescription.setText(mChannel.description);
							}
							updateListView();
							mProgress.setVisibility(View.INVISIBLE);
							
							// loadFeed creates mFeedItems before any network call, so it is
							// non-null here even after a failed load.
							if (mFeedItems.size() == 1) {
								//Feed contains single pack, launch detail screen immediately
								FeedItem fi = mFeedItems.get(0);
								fi.userId = mUsername;
								fi.password = mPassword;
								Intent i = new Intent(RssPackBrowser.this, RssPackDetails.class);
								i.putExtra("feedItem", fi);
								startActivity(i);
							}
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Reuses the existing list, clearing it first, so a reload replaces earlier items. Only the
	 * first channel element is read. Any exception from the connection or the parse is logged and
	 * passed to displayError, which ends the activity; items added before the failure stay in the
	 * list.
	 */
	private void loadFeed() {

		try {
			ArrayList<FeedItem> list = mFeedItems;
			if (list == null) {
				mFeedItems = list = new ArrayList<FeedItem>();
			} else {
				list.clear();
			}

			InputStream is = HttpUtil.openUrl(this, mUrl, mUsername, mPassword);

			Document doc;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed for the sop-namespace lookups below; entity
				// references are left unexpanded.
				dbf.setNamespaceAware(true);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(is);
			} finally {
				// The stream is closed whether or not parsing succeeds; a failure to close is
				// ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
			NodeList nl = doc.getElementsByTagName("channel");
			if (nl.getLength() == 0) {
				log.e("Expected rss 2.0 'channel' tag");
			} else {
				Element elem = (Element) nl.item(0);
				Channel ch = new Channel();
				ch.title = Util.getChildElementValue(elem, null, "title");
				ch.description = Util.getChildElementValue(elem, null, "description");
				mChannel = ch;

				nl = elem.getElementsByTagName("item");
				for (int i = 0; i < nl.getLength(); i++) {
					FeedItem fi = new FeedItem();
					Element elem1 = (Element) nl.item(i);
					fi.title = Util.getChildElementValue(elem1, null, "title");
					fi.date = Util.getChildElementValue(elem1, null, "pubDate");
					fi.description = Util.getChildElementValue(elem1, null, "description");
					fi.iconUrl = Util.getChildElementAttrs(elem1, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "icon", "url");
					fi.id = Util.getChildElementValue(elem1, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "id");
					// Items without a sop id fall back to the RSS guid.
					if (fi.id == null) {
						fi.id = Util.getChildElementValue(elem1, null, "guid");
					}
					fi.link = Util.getChildElementValue(elem1, null, "link");
					fi.version = Util.getChildElementAttrs(elem1, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "version", "name");
					// A missing or non-numeric code leaves versionCode at 0, since parseInt throws
					// NumberFormatException for both, and the item is still added.
					try {
						fi.versionCode = Integer.parseInt(Util.getChildElementAttrs(elem1,
								"http://developer.evdaro.com/dtds/sop-1.0.dtd", "version", "code"));
					} catch (NumberFormatException nfe) {
						log.w("version code is not a number");
					}
					fi.terms = Util.getChildElementValue(elem1, null, "terms");
					list.add(fi);
				}
			}
		} catch (Exception e) {
			log.e("Error opening feed", e);
			displayError();
		}
	}

	/**
	 * The first call creates the adapter and click listener; later calls only tell the adapter its
	 * data changed. Must run on the UI thread.
	 */
	private void updateListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.list);
			mAdapter = new ListAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mClickListener);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			FeedItem fi = mFeedItems.get(position);
			fi.userId = mUsername;
			fi.password = mPassword;
			Intent i = new Intent(getApplicationContext(), RssPackDetails.class);
			i.putExtra("feedItem", fi);
			startActivity(i);
		}
	};

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts zero until loadFeed has created the list.
			return mFeedItems == null ? 0 : mFeedItems.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is returned; getView and the click listener read mFeedItems by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; this adapter only ever creates ItemView rows, so the cast
			// holds.
			ItemView v = (ItemView) convertView;
			if (v == null) {
				v = new ItemView(RssPackBrowser.this);
			}
			FeedItem fi = mFeedItems.get(position);
			v.mTitle.setText(fi.title);

			//Set text for second title line
			String secondTitle = "";
			// Compared by id with the active pack: with installed versionCode 3, a feed item at 3
			// or lower reads Currently installed and one at 4 reads Update available; a different
			// or missing id leaves the line blank.
			if (fi.id != null && mInstalledPack != null) {
				if (fi.id.equals(mInstalledPack.id)) {
					if (fi.versionCode <= mInstalledPack.versionCode) {
						secondTitle = "Currently installed";
					} else {
						secondTitle = "Update available";
					}
				}
			}
			
			v.mSecondTitle.setText(secondTitle);
			UrlImageViewHelper.setUrlDrawable(v.mIcon, fi.iconUrl, mDefaultIcon);
			return v;
		}
	}

	/**
	 * Called from the loader thread, so the toast and finish are posted to the UI thread.
	 */
	private void displayError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RssPackBrowser.this, "Please check the URL and try again.", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	class ItemView extends RelativeLayout {
		public ItemView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.landing_item, this);
			mIcon = (ImageView) findViewById(R.id.icon);
			mTitle = (TextView) findViewById(R.id.title);
			mSecondTitle = (TextView) findViewById(R.id.secondary_title);
		}

		ImageView mIcon;
		TextView mTitle;
		TextView mSecondTitle;
	}

	static class Channel {
		String icon;
		String title;
		String description;
	}

	/**
	 * Serializable so it can travel as the feedItem intent extra; userId and password are filled
	 * only just before the details screen is launched.
	 */
	static class FeedItem implements Serializable {
		private static final long serialVersionUID = 1L;

		String userId;
		String password;
		String id;
		String title;
		String version;
		String iconUrl;
		String date;
		String description;
		String link;
		String terms;
		int versionCode;
	}
}
