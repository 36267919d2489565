/*
 * Supplies the pages of a ViewPager that switches between packs: one page per PackInfo, or a
 * single progress-spinner page while the list is empty. instantiateItem chooses what a page shows
 * from the pack's state: a downloading pack gets progress text plus a status listener registered
 * through DataServerFactory, a pack with an install intent gets a tap-to-install message, and any
 * other pack gets its cached bitmap and a marker when its id matches the pack given to
 * setCurrentPack. Each pack page also gets its title, its position text, the pack as tag and the
 * fragment's click listener. destroyItem hands removed pages to SoftViewCache, which
 * instantiateItem checks before inflating a new view.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.graphics.Bitmap;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * The ViewPager adapter that is used by {@link MobileIdHomeFragment}.
 */
public class PackSwitchAdapter extends PagerAdapter {

	private static Logger log = Logger.getLogger(PackSwitchAdapter.class);
	private volatile MobileIdHomeFragment mFragment;
	private volatile ArrayList<PackInfo> mPackList;

	private PackInfo mCurrentPack;
	/**
	 * Shared with the caller and keyed by pack id; when a pack has no entry, the image view is
	 * left as it is.
	 */
	private final Hashtable<String, Bitmap> mBitmapCache;
	private final SoftViewCache mViewCache;

	public PackSwitchAdapter(MobileIdHomeFragment fragment,
			ArrayList<PackInfo> packs, Hashtable<String, Bitmap> bitmapCache) {
		super();
		log.d("PackSwitchAdapter() construct packs.size" + packs.size());
		mFragment = fragment;
		mPackList = packs;
		mBitmapCache = bitmapCache;
		mViewCache = new SoftViewCache();
	}

	public void setCurrentPack(PackInfo currentPack) {
		mCurrentPack = currentPack;
	}

	@Override
	public int getCount() {
		// Reports one page when the list is empty so the pager can show the spinner; for example,
		// 3 packs give 3 pages.
		return mPackList.size() != 0 ? mPackList.size() : 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page serves as its own key object, because instantiateItem returns the view it
		// added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mPackList.size() == 0) {
			View progress = mFragment.getActivity().getLayoutInflater()
					.inflate(R.layout.progress_indeterminate, null);

			container.addView(progress);
			return progress;
		}
		final PackInfo pack = mPackList.get(position);
		View view = mViewCache.get(R.layout.sw_itemlayout);
		
		if (view == null) {
			view = mFragment.getActivity().getLayoutInflater()
					.inflate(R.layout.sw_itemlayout, null /* parent */);
		} 
		
		// notReady is checked before installIntent; the object returned by the registration is
		// stored as the text view's tag.
		if (pack.notReady) {
			final TextView textView = (TextView) view
					.findViewById(R.id.sw_download_progress_text);
			textView.setText(Html.fromHtml(String.format(
					mFragment.getString(R.string.pack_downloading_msg),
					pack.downloadPercent)));
			Object listener = DataServerFactory.getInstance(
					mFragment.getActivity()).registerStatusListener(
					mFragment.getActivity(), pack, mFragment, textView,
					mPackList);
			textView.setTag(listener);
			Util.setTypeface(textView, "fonts/Roboto-Medium.ttf");
		} else if(pack.installIntent != null){
			final TextView textView = (TextView) view
					.findViewById(R.id.sw_download_progress_text);
			textView.setText(Html.fromHtml(mFragment
					.getString(R.string.pack_ready_tap_to_install)));
			Util.setTypeface(textView, "fonts/Roboto-Medium.ttf");

		} else {
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// A view without an image view (such as a cached download page) is replaced by a
			// gallery-item layout, taken from the cache or newly inflated.
			if(imageView == null) {
				view = mViewCache.get(R.layout.home_gallery_item);
				
				if(view == null) {
					view = mFragment.getActivity().getLayoutInflater().inflate(R.layout.home_gallery_item, null);
				}
				
				imageView = (ImageView) view.findViewById(R.id.image);
			}
			
			Bitmap bitmap = mBitmapCache.get(pack.id);

			// Compared by id, so a different PackInfo instance with the same id also counts as the
			// current pack.
			boolean isSelected = mCurrentPack != null
					&& mCurrentPack.id.equals(pack.id);

			if (isSelected) {
				view.findViewById(R.id.current_pack).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.current_pack).setVisibility(View.GONE);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}

			Util.setTypeface(((TextView) view.findViewById(R.id.pack_title)),
					"fonts/Roboto-Medium.ttf");
			Util.setTypeface(((TextView) view.findViewById(R.id.pack_number)),
					"fonts/Roboto-Medium.ttf");
		}
		((TextView) view.findViewById(R.id.pack_title)).setText(pack.name);
		((TextView) view.findViewById(R.id.pack_number)).setText(String.format(
				"%d of %d", position + 1, mPackList.size()));
		// The tag lets the shared switch click listener tell which pack was tapped.
		view.setTag(pack);
		view.setOnClickListener(mFragment.getSwitchClickListener());
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		View view = (View) object;
	
		// Each removed page goes into the soft cache before it is detached from the pager.
		mViewCache.put(view);
		
		ViewPager pager = (ViewPager) container;

		pager.removeView((View) object);

	}
	
	/** Keeps soft references to pages removed from the pager, keyed by view id. */
	public class SoftViewCache {
		/**
		 * Maps a view id to soft references of removed views; the garbage collector may clear
		 * these references under memory pressure.
		 */
		private final HashMap<Integer, ArrayList<SoftReference<View>>> multiMap;

		public SoftViewCache() {
			super();

			multiMap = new HashMap<Integer, ArrayList<SoftReference<View>>>();
		}

		public View get(final int layoutId) {
			View bv = null;
			
			if (!multiMap.containsKey(layoutId)) {
				bv = null;
			} else {
				// Always looks at the first reference stored for the id and returns null once that
				// reference has been cleared.
				final SoftReference<View> baseVw = multiMap.get(layoutId)
						.get(0);

				if (baseVw.get() == null) {
					bv = null;
				} else {
					bv = baseVw.get();
				}
			}

			return bv;
		}

		public void put(View v) {
			final SoftReference<View> sr = new SoftReference<View>(v);
			// The key comes from the view's own getId value.
			int layoutId = v.getId();
			if (multiMap.containsKey(layoutId)) {
				multiMap.get(layoutId).add(sr);
			} else {
				final ArrayList<SoftReference<View>> mySet = new ArrayList<SoftReference<View>>();
				mySet.add(sr);
				multiMap.put(layoutId, mySet);
			}
		}
	}// end of class SoftViewCache


}
