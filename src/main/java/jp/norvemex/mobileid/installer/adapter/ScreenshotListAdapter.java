/*
 * Turns a Vector of image URLs into one item view per URL. Each item view is inflated or reused,
 * and its ImageView, the URL and a fallback-message TextView go to the image loader from
 * DataServerFactory.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;

public class ScreenshotListAdapter extends BaseAdapter {
	private final Context context;
	private final Vector<String> urlAry;

	public ScreenshotListAdapter(Context context, Vector<String> urlAry) {
		this.context = context;
		this.urlAry = urlAry;
	}

	@Override
	public int getCount() {
		// A null vector counts as zero items, so the view never asks getView for a row.
		return urlAry != null ? urlAry.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return urlAry != null ? urlAry.get(position) : null;
	}

	@Override
	public long getItemId(int position) { return position;	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String url = urlAry.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pack_details_screenshots_item_screen, null);
		}

		ImageView ivScreenshot = (ImageView) convertView.findViewById(R.id.ivScreenshot);
		TextView tvNoImage4 = (TextView) convertView.findViewById(R.id.defaultMessage1);

		// The image is requested on every bind, recycled views included, so an item always shows
		// the URL of its current position.
		DataServerFactory.getInstance(this.context).loadImgToView(ivScreenshot, url, tvNoImage4);
		
		return convertView;
	}

}
