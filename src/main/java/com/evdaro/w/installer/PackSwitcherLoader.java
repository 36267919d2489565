/*
 * Drives a cover-flow pack switcher and the background switch from one pack to another. LoadThread
 * builds the pack list off the UI thread: the home pack, an optional OEM pack, the stored packs,
 * and packs that are ready to install or still downloading. It also loads their icons, then hands
 * both lists to the adapter on the UI thread. A click starts an install, shows details, returns to
 * the home screen, or starts ConfigThread, which saves the outgoing pack's desktop, wallpaper and
 * ringtones to the provider and private files and then restores the incoming pack's. The static
 * sBusy flag, tested and set under the class lock, lets only one switch run at a time; static
 * drawables cache the reserved packs' thumbnails and are nulled when their wallpaper is saved
 * again. Per-pack state lives in files named from the pack id: wp-<id>.png, th-wp-<id>.png,
 * wp-<id>.txt, rt-ringtone<id> and rt-notification<id>.
 */
package com.evdaro.w.installer;

import android.app.IWallpaperManager;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.PackUninstaller.Item;
import com.evdaro.w.installer.launcher.DesktopModelBuilder;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.ItemType;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.psi.PsiPackDetails;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.ImageReflectionCreator;
import com.evdaro.w.installer.util.Util;
import com.evdaro.w.installer.widget.CoverFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PackSwitcherLoader {

    private static Logger log = Logger.getLogger(PackSwitcherLoader.class);

    public static final int MAX_PACKS = 6;
    /**
     * Reserved ids for the built-in entries. getView draws their images from the static drawables
     * rather than from mPackIcons, and their saved wallpaper files are created world-readable.
     */
    public static final String PACK_HOME = "HOME";
    public static final String PACK_OEM = "OEM";
	public static final String PACK_OEM_AFTER_UPDATE = "OEM_AFTER_UPDATE";

    /**
     * Thumbnails shared by all instances for the reserved packs. A null value makes the next
     * LoadThread reload it from disk, so code that saves a new wallpaper for one of these packs
     * nulls the matching drawable.
     */
    static BitmapDrawable sHomeDrawable = null;
    static BitmapDrawable sOemDrawable = null;

	static BitmapDrawable sOemAfterUpdateDrawable = null;

	/**
	 * Thumbnail size in density-independent units; saveWallpaperAndThumb multiplies it by display
	 * density, so at density 2.0 the thumbnail is 250 x 190 pixels.
	 */
	static final int SWITCHER_IMAGE_WIDTH_MDPI  = 125;
    static final int SWITCHER_IMAGE_HEIGHT_MDPI = 95;

    /**
     * True while a switch runs. The click listener and switchId read it without locking only to
     * avoid starting a thread, while ConfigThread.run does the real test-and-set under the class
     * lock.
     */
    static volatile boolean sBusy;
    /**
     * Pack icons keyed by pack id, held through soft references so the collector may drop them;
     * LoadThread falls back to this cache when the provider has no icon bytes for a pack.
     */
    private static ConcurrentHashMap<String, SoftReference<Bitmap>> sBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * Content of the pack being switched to, filled by loadContent and split by item type;
     * mWallpaperItems supplies the fallback wallpaper in loadDefault.
     */
    private ArrayList<Item> mAppItems = null;
    private ArrayList<Item> mRingtoneItems = null;
    private ArrayList<Item> mWallpaperItems = null;

	/**
	 * The packs that are available for the user to select, indexed by their position.
	 */
	private ArrayList<PackInfo>   mPackList;

	/**
	 * Parallel to mPackList: the entry at a position is the icon for the pack at that position, or
	 * null. Both lists are replaced together on the UI thread so their indexes stay aligned.
	 */
	private ArrayList<Bitmap>     mPackIcons;

	/**
	 * Active pack as last read by the constructor or LoadThread; getView marks it as active, and
	 * the click listener compares against it to choose between going home and switching.
	 */
	private PackInfo              mCurrentPack;

	private PackGridAdapter       mPackAdapter;
	private SprintIdHome          mActivity;
	private CoverFlow             mCoverFlow = null;
	private TextView              mPackTitle;

	/**
	 * Puts the name of the centered pack into the title view and marks that view as selected.
	 */
	AdapterView.OnItemSelectedListener mGalleryItemSelected = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				PackInfo p = mPackList.get(pos);
				if (p != null) {
					mPackTitle.setText(p.name);
					mPackTitle.setSelected(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

	/**
	 * Constructor.
	 */
	public PackSwitcherLoader(SprintIdHome activity) {

		mActivity = activity;

		// Needs the activity's layout to be set already, since the cover flow and title views are
		// looked up by id; the list stays empty until a refresh runs a LoadThread.
		mCoverFlow = (CoverFlow) mActivity.findViewById(R.id.my_packs);

		mCoverFlow.setOnItemClickListener(
				new PackOnClickListener()
		);
		// With false, the selection listener fires only for the item a fling stops on, not for
		// every item passing by.
		mCoverFlow.setCallbackDuringFling(false);
		mCoverFlow.setOnItemSelectedListener(mGalleryItemSelected);

		// Read right away so getCurrentPackInfo has a value before the first LoadThread finishes.
		mCurrentPack = PackInfo.getActivePackInfo(activity);
		mPackIcons = new ArrayList<Bitmap>();
		mPackList = new ArrayList<PackInfo>();
		mPackAdapter = new PackGridAdapter();
		mCoverFlow.setAdapter(mPackAdapter);

		mPackTitle = (TextView) mActivity.findViewById(R.id.PackTitle);
	}

	public PackInfo getCurrentPackInfo() {
		return mCurrentPack;
	}

	/**
	 * which is a cover flow position; a position outside the current list throws
	 * IndexOutOfBoundsException.
	 */
	public PackInfo getPackInfo(int which) {
		return mPackList.get(which);
	}

	/**
	 * Reloads the list in the background and keeps the pack centered in the cover flow selected if
	 * it is still listed, else selects the active pack.
	 */
	public void refresh() {
		log.d("refresh()");
		new LoadThread("PackSwitcherRefresh").start();
	}

	/**
	 * After loading, selects the pack with this id, or the active pack's position when that id is
	 * not in the list.
	 */
	public void refresh(String selectedPackId) {
		log.d("refresh(): packId = " + selectedPackId);
		new LoadThread("PackSwitcherRefresh", selectedPackId).start();
	}

	/**
	 * With true, the active pack read from storage is selected after loading instead of the item
	 * that is currently centered.
	 */
	public void refresh(boolean selectCurrentPack) {
		log.d("refresh(): selectCurrentPack = " + selectCurrentPack);
		new LoadThread("PackSwitcherRefresh", selectCurrentPack).start();
	}

	/**
	 * Snapshots the device's current ringtones and wallpaper into the OEM pack's files, when an
	 * OEM pack exists, and into the home pack's files, then clears their cached thumbnails so they
	 * are rebuilt. Runs on its own max-priority thread and returns before the saves finish.
	 */
	public static void setVirtualPackDetail(final Context c) {
		log.d("setVirtualPackDetail()");
		Thread t = new Thread() {
				@Override
				public void run() {
					if(Util.getOemPack() != null) {
						saveCurrentRingTones(c, PACK_OEM);
						saveCurrentWallpaper(c, PACK_OEM);
						sOemDrawable = null;
					}
					saveCurrentRingTones(c, PACK_HOME);
					saveCurrentWallpaper(c, PACK_HOME);
					sHomeDrawable = null;
				}
		    };
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

    /**
     * The pack's old favorites are deleted before the new ones are saved so repeated saves do not
     * duplicate rows. If the launcher call fails, the old favorites are kept.
     */
    public static void saveHomeScreenConfig(Context activity, String packId) {
		log.d("Saving home for pack ID : "+packId);

		// The same packId is bound first to the favorites delete and then, below, to the pack row
		// update.
		String where = "packId=?";
		String[] whereArgs = new String[] {packId};

		Desktop currentDesktop;
		try{
			IDLauncherFacade idLauncherFacade = IDLauncherFacadeFactory.getFacadeInstance();
			log.d("saveHomeScreenConfig(): Launcher.getDesktop()");
			currentDesktop = idLauncherFacade.getDesktop();
			activity.getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES, where, whereArgs);
			currentDesktop.log(log);
			ContentValues desktopCv = new ContentValues();
			// The desktop's extras go onto the pack's own row in the packs table, matched by its
			// id column, separately from the per-item favorites rows.
			desktopCv.put("extras", currentDesktop.getExtras());
			where = "id=?";
			whereArgs = new String[] {packId};
			activity.getContentResolver().update(ContentProvider.URI_PACKS, desktopCv, where, whereArgs);

			final List<DesktopItem> desktopItems = currentDesktop.getDesktopItems();

			// Each desktop item becomes one favorites row tagged with packId; a null result leaves
			// the pack with no favorites, since the old rows were already deleted above.
			List<ContentValues> favs = DesktopModelBuilder.convertToCVForDB(desktopItems, packId);
			if(favs != null) {
				log.d("Saving current Favorites. "+favs.size());

				ContentResolver cr = activity.getContentResolver();
				for(ContentValues cv : favs) {
					cr.insert(ContentProvider.URI_INSTALLER_FAVORITES, cv);
					log.v("ContentValues: "+cv.toString());
				}

			} 

		} catch (LauncherFacadeException e) {
			log.e("Error getting favorites from the Launcher", e);
		} 
    
	}
	
	/**
	 * Adapter over mPackList whose item ids are the positions themselves, which
	 * PackOnClickListener uses as an index back into mPackList.
	 */
	private class PackGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPackList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPackList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Picks one of three looks: a downloading pack shows its percent, a downloaded pack
			// not yet installed shows a tap-to-install prompt, and any other pack shows its image
			// plus the active marker when it is the current pack.
			PackInfo p = mPackList.get(position);

			View view;

			if (p.notReady) {

					// A recycled view is reused only if it is the progress layout, recognized by
					// its progress text view; an image view from the other layout is replaced by a
					// fresh inflate.
					if (convertView == null || convertView.findViewById(R.id.sw_download_progress_text) == null) {
							view = mActivity.getLayoutInflater().inflate(R.layout.sw_itemlayout, parent, false);
					} else {
							view = convertView;
					}

					TextView progressText = (TextView) view.findViewById(R.id.sw_download_progress_text);
					// The localized format string receives downloadPercent and the result is
					// parsed as HTML so the message can carry styling.
					progressText.setText(Html.fromHtml(String.format(mActivity.getString(R.string.pack_downloading_msg), p.downloadPercent)));

			} else if (p.installIntent != null) {

					if (convertView == null || convertView.findViewById(R.id.sw_download_progress_text) == null) {
							view = mActivity.getLayoutInflater().inflate(R.layout.sw_itemlayout, parent, false);
					} else {
							view = convertView;
					}

					TextView progressText = (TextView) view.findViewById(R.id.sw_download_progress_text);
					progressText.setText(Html.fromHtml(mActivity.getString(R.string.pack_ready_tap_to_install)));

				} else {
					// The image layout is recognized by its image view; a recycled progress view
					// has none and is replaced.
					ImageView image;
					if (convertView == null) {
						view = mActivity.getLayoutInflater().inflate(R.layout.home_gallery_item, parent, false);
						image = (ImageView) view.findViewById(R.id.image);

					} else {
						image = (ImageView) ((convertView.findViewById(R.id.image))) ;

						if(image != null) {
							view = convertView ;
						} else {
							view = mActivity.getLayoutInflater().inflate(R.layout.home_gallery_item, parent, false);
							image = (ImageView) view.findViewById(R.id.image);
						}
					}
					Bitmap bmp = null;
					// Reserved packs take their image from the static thumbnails that LoadThread
					// prepared; other packs use the icon at the same position in mPackIcons, which
					// may be null.
					if (p.id.equals(PACK_HOME)) {
						if (sHomeDrawable != null) {
							bmp = sHomeDrawable.getBitmap();
						}
					} else if (p.id.equals(PACK_OEM)) {
						if (sOemDrawable != null) {
							bmp = sOemDrawable.getBitmap();
						} 
					} else if (p.id.equals(PACK_OEM_AFTER_UPDATE)) {
						if (sOemAfterUpdateDrawable != null) {
							bmp = sOemAfterUpdateDrawable.getBitmap();
						}
					} else {
						bmp = mPackIcons.get(position);
					}

					boolean isActive;
					// mCurrentPack is null before any pack has been activated, and then no item is
					// marked active.
					if(mCurrentPack == null) {
						isActive = false;
					} else {
						isActive = mCurrentPack.id.equals(p.id) ;
					}
					if(isActive) {
						view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.textView).setVisibility(View.GONE);
					}

					// The reflection is built only after the bitmap is set on the view, and the
					// active flag is passed along with it.
					if (bmp != null) {
						image.setImageBitmap(bmp);
						new ImageReflectionCreator(image, isActive).run();
					}
				}

			return view;
		}

	}

	/**
	 * Chooses an action by the clicked pack's state, in this order: an install intent, a download
	 * in progress, the already active pack, and otherwise a switch.
	 */
	private class PackOnClickListener implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter's item id equals the position, so id indexes mPackList directly.
				PackInfo p = mPackList.get((int) id);

				if (p.installIntent != null) {
					try {
						// installIntent holds an intent serialized as a URI string, which parseUri
						// turns back into an Intent.
						mActivity.startActivity(Intent.parseUri(p.installIntent, 0));
					} catch (Exception e) {
						// This should not happen.  Out of paranoia, deal with it anyway.
						log.e("Error attempting to install downloaded pack", e);
						// The ready-to-install record is cleared so the next refresh no longer
						// lists this pack as installable.
						DownloadService.clearReadyToInstallDownload(mActivity, p.id);
					}
				} else if (p.notReady) {
						// An id starting with "http" is taken as a feed URL and opened through the
						// app's own details scheme, with the whole id URL-encoded into the query.
						if (p.id.startsWith("http")) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sop://rssDetails?url=" + Uri.encode(p.id)));
								mActivity.startActivity(i);
							} else if (p.detailsIntent != null) {
								try {
									mActivity.startActivity(Intent.parseUri(p.detailsIntent, 0));
								} catch (Exception e) {
									log.e("Error attempting to view detailsIntent", e);
								}
							} else {
								// With no details intent, a ServicePack is built from the list
								// entry so the details screen can show the pack from these fields
								// alone.
								try {
									ServicePack sp = new ServicePack();
									sp.setId(p.id);
									sp.setTitle(p.name);
									sp.setDefaultPack(p.isDefaultPack());
									sp.setLocked(p.isLocked());
									Intent i = new Intent(mActivity, PsiPackDetails.class);
									i.putExtra("sp", sp);
									mActivity.startActivity(i);
								} catch (RuntimeException e) {
									log.e("Error starting PsiPackDetails activity", e);
								}
							}
					} else if (mCurrentPack != null && p.id.equals(mCurrentPack.id)) {
							// Tapping the active pack does not switch. It opens the pack's OEM
							// launcher as the home activity when it has one, else the usual home
							// screen, and then closes this activity.
							if (p.getOemLauncher() != null) {
									Intent i = new Intent(Intent.ACTION_MAIN);
									i.addCategory(Intent.CATEGORY_HOME);
									i.setComponent(p.getOemLauncher());
									mActivity.startActivity(i);
								} else {
									Util.startHomeScreen(mActivity);
								}
							mActivity.finish();

						} else {
							// The dialog is stored on the activity, indeterminate and not
							// cancelable. When a switch is already running it shows the
							// still-working text and no new thread is started.
							mActivity.mProgressDialog = ProgressDialog.show(
									mActivity, null, mActivity.getString(
											sBusy ? R.string.still_working : R.string.please_wait), true, false);
							if (!sBusy) {
							    // The position-based constructor is used here, so ConfigThread
							    // resolves the target from mPackList by this position.
							    ConfigThread ct = new ConfigThread(id);
							    ct.start();
							}
						}
			}
		}

	/**
	 * Builds the full pack list and icons in the background and publishes both at once on the UI
	 * thread; the three constructors choose how the item to select afterward is found.
	 */
	private class LoadThread extends Thread {

		/**
		 * Stays -1 when neither the requested pack nor the active pack is in the list.
		 */
		private int selectedPosition = -1;
		private String selectedPackId;
		private boolean selectCurrentPack = false;

		public LoadThread(String name) {
			super(name);
		}

		public LoadThread(String name, String packId) {
			super(name);
			selectedPackId = packId;
		}

		public LoadThread(String name, boolean selectCurrentPack) {
			super(name);
			this.selectCurrentPack = selectCurrentPack;
		}

		@Override
		public void run() {

			log.d("LoadThread:run(): ");
			// Read again on every load so a switch made since the constructor ran is reflected.
			mCurrentPack = PackInfo.getActivePackInfo(mActivity);
			if (mCurrentPack != null && log.isLoggable(Log.DEBUG)) {
			    log.d("LoadThread:CurrentPack = " + mCurrentPack.toString());
			}

			final Context context = mActivity;
			final ArrayList<PackInfo> packList = PackInfo.loadAllPackDetails(mActivity);
			// The home pack is placed at position 0 and, when one exists, the OEM pack at position
			// 1.
			packList.add(0, getHomePack());

			PackInfo oemPack = Util.getOemPack();
			if(oemPack != null) {
				packList.add(1, oemPack);

				// With no stored active pack, the OEM pack counts as current, so it is marked
				// active and used as the selection fallback.
				if(mCurrentPack == null) {
					mCurrentPack = oemPack;
				}
			}

			// Moves the after-update pack, if listed, to position 1, ahead of the OEM pack. The
			// loop breaks right after changing the list, so the iterator is never advanced over
			// the modified list.
			for (PackInfo p : packList) {
				if(p.id.equals(PACK_OEM_AFTER_UPDATE)) {
					packList.remove(p);
					packList.add(1, p);

					break;
				}
			}


			// Packs ready to install are appended after the stored packs, followed by packs still
			// downloading; each gets a fresh PackInfo carrying only what the adapter and click
			// listener read.
			ServicePack[] arr = DownloadService.getReadyToInstallPacks(context);
			for (ServicePack sp : arr) {
					PackInfo p = new PackInfo();
					p.id = sp.getId();
					p.name = sp.getTitle();
					p.installIntent = sp.installIntent;
					p.setDefaultPack(sp.isDefaultPack());
					p.setLocked(sp.isLocked());
					packList.add(p);
			}

			arr = DownloadService.getDownloadingPacks(context);
			for (ServicePack sp : arr) {
					PackInfo p = new PackInfo();
					p.id = sp.getId();
					p.name = sp.getTitle();
					p.notReady = true;
					p.downloadPercent = sp.downloadPercent;
					p.detailsIntent = sp.detailsIntent;
					p.setDefaultPack(sp.isDefaultPack());
					p.setLocked(sp.isLocked());
					packList.add(p);
			}

			// The selection target is, in order: the pack id passed in; else the active pack when
			// selectCurrentPack is set, or the centered item otherwise; else, if that id is not
			// found, the active pack's position.
			PackInfo selectPack;
			if(selectCurrentPack) {
				selectPack = PackInfo.getActivePackInfo(mActivity);
			} else {
				selectPack = (PackInfo) mCoverFlow.getSelectedItem();
			}
			if(selectPack != null && selectedPackId == null) {
				selectedPackId = selectPack.id;
			}
			int current = -1;
			boolean notfound = true;
			// A match on selectedPackId wins, while current records the active pack's position as
			// a fallback. Example: list [HOME, OEM, A, B], selectedPackId B and active pack A give
			// selectedPosition 3; if B were missing it would be 2.
			for (int i = 0; i < packList.size(); i++) {
				if (selectedPackId != null && selectedPackId.equals(packList.get(i).id)) {
				    selectedPosition = i;
					notfound = false;
				} else if (mCurrentPack != null && mCurrentPack.id.equals(packList.get(i).id)) {
					current = i;
				}
			}			
            if(notfound) {
            	selectedPosition = current;
            }
			// The reserved thumbnails are read from disk only while their static drawable is null,
			// which after the first load means only after a wallpaper save has cleared it.
			prepareHomeIcon();
			if(Util.getOemPack() != null) {
				prepareOemIcon();
			}

			// The after-update thumbnail is prepared only when that pack can be loaded from
			// storage.
			if (PackInfo.loadPackDetails(mActivity, PACK_OEM_AFTER_UPDATE) != null) {
				prepareOemAfterUpdateIcon();
			}

			// Built in the same order as packList, so index i holds the icon for pack i; entries
			// with _id 0 and the after-update pack always get null.
			final ArrayList<Bitmap> packIcons = new ArrayList<Bitmap>();
			for (PackInfo p : packList) {
				if (p._id == 0) {
					packIcons.add(null);
				} else if (p.id.equals(PACK_OEM_AFTER_UPDATE)) {
					packIcons.add(null);
				} else {
					// The switcher-specific icon is preferred and the general pack icon is the
					// fallback; when the provider returns neither, the soft-reference cache is the
					// last resort.
					byte[] bytes = PackInfo.loadPackSwitcherIcon(mActivity, p._id);
					if (bytes == null) {
						bytes = PackInfo.loadPackIcon(mActivity, p._id);
					}

					if (bytes != null) {
						Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						packIcons.add(bmp);
						// Decoded icons are cached by pack id so a later load can still show them
						// if the provider returns no bytes.
						PackSwitcherLoader.putPackIcon(p.id, bmp);
					} else {
						Bitmap b = PackSwitcherLoader.getPackIcon(p.id);
						if (b != null) {
							packIcons.add(b);
						} else {
							packIcons.add(null);
						}
					}
				}
			}

			// Both lists are swapped in on the UI thread before the adapter is notified, so the
			// adapter never pairs a new pack list with an old icon list.
			mActivity.runOnUiThread(
					new Runnable() {
							@Override
							public void run() {
								mPackList = packList;
								mPackIcons = packIcons;
								mPackAdapter.notifyDataSetChanged();
								mCoverFlow.setSelection(selectedPosition);
							}
					}
			);
            log.d("LoadThread:run(): DONE");
		}

		private PackInfo getHomePack() {
			PackInfo p = PackInfo.loadPackDetails(mActivity, PACK_HOME);

			return p;
		}

		/**
		 * Tries the saved thumbnail, then the full saved wallpaper, then the bundled home
		 * drawable. Each successful read returns at once, so a later source is used only when the
		 * earlier file is missing or cannot be read.
		 */
		private void prepareHomeIcon() {
			if (sHomeDrawable == null) {
				final String packPngFile = "wp-" + PACK_HOME + ".png";
				final String packThumbPngFile = "th-" + packPngFile;
				try {
					FileInputStream iStream = mActivity.openFileInput(packThumbPngFile);
					sHomeDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();
					return;
				} catch (FileNotFoundException e) {
					log.w("prepareHomeIcon(): Icon file not found: " + packThumbPngFile);
				} catch (IOException e) {
					log.w("prepareHomeIcon(): IO exception: " + packThumbPngFile);
				}

				try {
					FileInputStream iStream = mActivity.openFileInput(packPngFile);
					sHomeDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();
					return;
				} catch (FileNotFoundException e) {
					log.w("prepareHomeIcon(): Wallpaper file not found: " + packPngFile);
				} catch (IOException e) {
					log.w("prepareHomeIcon(): IO exception: " + packPngFile);
				}

				// The bundled resource is cast to BitmapDrawable, so it must be a bitmap resource.
				sHomeDrawable = (BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.my_home);
			}
		}

		/**
		 * Same fallback order as prepareHomeIcon, ending with the icon resource named by the OEM
		 * pack; it expects Util.getOemPack() to return a pack, which its caller checks first.
		 */
		private void prepareOemIcon() {
			if (sOemDrawable == null) {
				final String packPngFile = "wp-" + PACK_OEM + ".png";
				final String packThumbPngFile = "th-" + packPngFile;

				try {
					FileInputStream iStream = mActivity.openFileInput(packThumbPngFile);
 					sOemDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();

					return;
				} catch (FileNotFoundException e) {
					log.w("Icon file not found: " + packThumbPngFile);
				} catch (IOException e) {
					log.w("IO exception: " + packThumbPngFile);
				}

				try {
					FileInputStream iStream = mActivity.openFileInput(packPngFile);
 					sOemDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();

					return;
				} catch (FileNotFoundException e) {
					log.w("Wallpaper file not found: " + packPngFile);
				} catch (IOException e) {
					log.w("IO exception: " + packPngFile);
				}

				final PackInfo pi = Util.getOemPack();
				sOemDrawable = (BitmapDrawable) mActivity.getResources().getDrawable(pi.oemIconResource);
			}
		}

		/**
		 * Same fallback order as prepareHomeIcon, ending with the icon resource supplied by the
		 * launcher strategy.
		 */
		private void prepareOemAfterUpdateIcon() {
			if (sOemAfterUpdateDrawable == null) {
				final String packPngFile = "wp-" + PACK_OEM_AFTER_UPDATE + ".png";
				final String packThumbPngFile = "th-" + packPngFile;

				try {
					FileInputStream iStream = mActivity.openFileInput(packThumbPngFile);
 					sOemAfterUpdateDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();
					return;
				} catch (FileNotFoundException e) {
					log.w("Icon file not found: " + packThumbPngFile);
				} catch (IOException e) {
					log.w("IO exception: " + packThumbPngFile);
				}

				try {
					FileInputStream iStream = mActivity.openFileInput(packPngFile);
 					sOemAfterUpdateDrawable = new BitmapDrawable(mActivity.getResources(), iStream);
					iStream.close();
					return;
				} catch (FileNotFoundException e) {
					log.w("Wallpaper file not found: " + packPngFile);
				} catch (IOException e) {
					log.w("IO exception: " + packPngFile);
				}

				final int drawable = WInstallerApp.getLauncherStrategy().getIconResource();
				sOemAfterUpdateDrawable = (BitmapDrawable) mActivity.getResources().getDrawable(drawable);
			}
		}
	}

	/**
	 * Performs one pack switch. It saves the outgoing pack's desktop, wallpaper and ringtones and
	 * records the new active pack. It then applies the new pack's content, desktop and wallpaper,
	 * restores its ringtones, finishes the activity and broadcasts the activation.
	 */
	private class ConfigThread extends Thread {

	    private long id;
	    private String packId;

	    public ConfigThread(long id) {
	        super("PackSwitcher");
	        this.id = id;
	        // run resolves packId only when mPackList is empty and otherwise indexes mPackList
	        // with id.
	        packId = null;
	    }

	    public ConfigThread(String id) {
	        super("PackSwitcher");
	        packId = id;
	        this.id = 0;
	    }

	    @Override
	    public void run() {
	        boolean busy;
	        // Test-and-set under the class lock: only the thread that found sBusy false goes on,
	        // and any other thread logs and exits.
	        synchronized (PackSwitcherLoader.class) {
	            busy = sBusy;
	            sBusy = true;
	        }
	        if (busy) {
	            log.w("Ignoring switch request -- already working on a pack switch!");
	        } else {
	            try {
	                sBusy = true;
	                PackInfo newPackInfo;
	                // Null when no pack has been activated yet, which makes this the first switch.
	                PackInfo currentPackInfo = PackInfo.getActivePackInfo(mActivity);

	                if (mPackList.isEmpty()) {
	                	/**
	                	 * mPackList is empty if the thread is spun outside of ServicePackSwitcher.
	                	 */
						log.d("mPackList is null if the thread is spun outside of ServicePackSwitcher");
	                	PackInfo tmpPackInfo;
	                	// The reserved home and OEM ids are built in memory with only a name and
	                	// an id. Any other id is loaded from storage, and when that fails the
	                	// switch targets the current pack.
	                	if (PACK_HOME.equals(packId) || PACK_OEM.equals(packId)) {
						    if (PACK_HOME.equals(packId)) {
							    tmpPackInfo = new PackInfo();
							    tmpPackInfo.name = "My ID";
							    tmpPackInfo.id = PACK_HOME;
							} else {
							  	tmpPackInfo = new PackInfo();
							  	tmpPackInfo.name = "OEM";
							  	tmpPackInfo.id = PACK_OEM;
							}
						} else {
							tmpPackInfo = PackInfo.loadPackDetails(mActivity, packId);
						}

	                	if (tmpPackInfo == null) {
	                		newPackInfo = currentPackInfo;
	                	} else {
	                		newPackInfo = tmpPackInfo;
	                	}
	                } else {
	                	newPackInfo = mPackList.get((int) id);
	                }
	                // On a first switch the device's existing state is saved as HOME, or as OEM
	                // when switching to HOME on a device with an OEM pack. Example: no active
	                // pack, OEM pack present, target HOME gives oldPackId OEM.
	                final boolean firstFlag = (currentPackInfo == null);
	                String oldPackId;
	                if (firstFlag) {
	                    oldPackId = PACK_HOME;
	                    if (PACK_HOME.equals(newPackInfo.id) && Util.getOemPack() != null) {
	                        oldPackId = PACK_OEM;
	                    }
	                } else {
	                    oldPackId = currentPackInfo.id;
	                }

	                // The OEM pack's desktop is never saved to the favorites table.
	                if(!PACK_OEM.equals(oldPackId))
	                	saveHomeScreenConfig(mActivity, oldPackId);
	                
	                // When the old pack has no saved wallpaper file yet, its cached thumbnail is
	                // also cleared after saving so the switcher rebuilds it from the new file.
	                if(!hasPackWallpaper(mActivity, oldPackId)) {
	                	saveCurrentWallpaper(mActivity, oldPackId);
		                if(PACK_OEM.equals(oldPackId))
	                		sOemDrawable = null;
	                	else if(PACK_HOME.equals(oldPackId))
	                		sHomeDrawable = null;
						else if(PACK_OEM_AFTER_UPDATE.equals(oldPackId))
							sOemAfterUpdateDrawable = null;
	                }
	                
	                // The current wallpaper and ringtones are saved under the old pack on every
	                // switch, overwriting what that pack had stored.
	                saveCurrentWallpaper(mActivity, oldPackId);
	                saveCurrentRingTones(mActivity, oldPackId);
	                // The new pack is recorded as active before any of its content is applied.
	                PackInfo.saveActivePackInfo(mActivity, newPackInfo, false);

	                // Switching to OEM restores only the wallpaper and makes the pack's OEM
	                // launcher the preferred home activity; the activity is then finished without
	                // starting the home screen.
	                if (PACK_OEM.equals(newPackInfo.id)) {

	                	try {
                            loadNewWallpaper(newPackInfo);
                        } catch (RuntimeException e) {
                            // Failures while setting the wallpaper are ignored.
                        }

                        final PackageManager pm = mActivity.getPackageManager();
                        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                        filter.addCategory(Intent.CATEGORY_HOME);
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        sBusy = false;
                        PackInstaller.setAsPreferred(mActivity, pm, filter, intent, newPackInfo.getOemLauncher(), true);
                        onDone(false);

	                } else {

	                	// On a first switch there is no previous pack to restore, so the device's
	                	// desktop and wallpaper are left as they are; only the ringtones and the
	                	// activation broadcast follow.
	                	if (!firstFlag) {
						    // loadContent has to run before loadNewWallpaper, since the
						    // default-wallpaper fallback reads the mWallpaperItems filled here.
						    loadContent(newPackInfo);

						    loadHomeScreenConfig(newPackInfo.id);

							try {
								loadNewWallpaper(newPackInfo);
							} catch (RuntimeException e) {
								// Failures while setting the wallpaper are ignored.
							}
						}
						sBusy = false;
                        onDone(true);
	                }
	                
	                // Runs on this thread after onDone has only posted the finish, so ringtones
	                // are restored for both the OEM and the regular branch.
	                setDefaultRingtone(newPackInfo.id);

	                String ctn = newPackInfo.psiId;
	                if (ctn == null && newPackInfo.srcUrl != null && newPackInfo.srcUrl.startsWith("psi://content/")) {
		                String content = newPackInfo.srcUrl.substring("psi://content/".length());
	                }
	                // Announces the activated pack; an exception anywhere above skips this
	                // broadcast and is only logged.
	                BroadcastNotifier n = new BroadcastNotifier(mActivity);
		            n.notifyPackActivated(newPackInfo, true) ;

	            } catch (Exception e) {
	                log.e("Caught an exception trying to switch IDs", e);
	            } finally {
                    // Clears the flag even when the switch throws, so later switch requests are
                    // accepted again.
                    sBusy = false;
                }
	        }
	    }

	    /**
	     * Tries the saved live wallpaper component, then the saved image file, then the pack's
	     * first wallpaper item; the first one that succeeds wins.
	     */
	    private void loadNewWallpaper(PackInfo packInfo) {
	    	log.d("loadNewWallpaper(): packId = " + packInfo.id);
	    	final WallpaperManager wpm = (WallpaperManager) mActivity.getSystemService(Context.WALLPAPER_SERVICE);
	        if (!loadLive(wpm, packInfo) && !loadBitmap(wpm, packInfo)) {
	            loadDefault(wpm, packInfo);
	        }

	    }

	    /**
	     * Expects loadContent to have filled mWallpaperItems. Since that query orders rows by
	     * title, the first wallpaper by title is used, and nothing happens when the pack has none.
	     */
	    private void loadDefault(final WallpaperManager wpm, final PackInfo packInfo) {
	    	log.d("loadDefault(): packId = " + packInfo.id);
	        if (mWallpaperItems.size() == 0) {
	            return;
	        }

	        final Item item = mWallpaperItems.get(0);
	        try {
	            FileInputStream f = new FileInputStream(item.path);
	            try {
	                wpm.setStream(f);
	            } finally {
	                f.close();
	            }
	            log.i("Wallpaper loaded from default"
	                    + ", pack=" + packInfo.id);
	        } catch (Exception e) {
	            log.i("Wallpaper failed to load from default"
	                    + ", pack=" + packInfo.id + ", path=" + item.path);
	        }
	    }

	    /**
	     * Returns false on any failure, including a missing file, so the caller moves on to the
	     * next source.
	     */
	    private boolean loadBitmap(final WallpaperManager wpm, final PackInfo packInfo) {
	        log.d("loadBitmap(): packId = " + packInfo.id);
	        final String packPngFile = "wp-" + packInfo.id + ".png";

	        try {
	            FileInputStream iStream = mActivity.openFileInput(packPngFile);
	            try {
	                wpm.setStream(iStream);
	            } finally {
	                iStream.close();
	            }
	            return true;
	        } catch (Exception e) {
	        }
	        return false;
	    }

	    /**
	     * Reads the component name that saveCurrentWallpaper wrote on the file's first line and
	     * sets it through IWallpaperManager. Any exception, including a missing file, returns
	     * false.
	     */
	    private boolean loadLive(final WallpaperManager wpm, final PackInfo packInfo) {
	        log.d("loadLive(): packId = " + packInfo.id);
            final String packTxtFile = "wp-" + packInfo.id + ".txt";

            try {
                FileInputStream iStream = mActivity.openFileInput(packTxtFile);
                BufferedReader inr = new BufferedReader(new InputStreamReader(iStream));
                String data;
                try {
                    data = inr.readLine();
                } finally {
                    inr.close();
                }
                final ComponentName comp = ComponentName.unflattenFromString(data);

                final IWallpaperManager iwman = wpm.getIWallpaperManager();
                iwman.setWallpaperComponent(comp);

                log.i("Wallpaper loaded from a live wp"
                          + ", pack=" + packInfo.id);
                return true;

            } catch (Exception e) {
            }

	        return false;
	    }

	    private void onDone(final boolean startHome) {
	        // Invoked from a background thread. Post to the UI thread.
	        mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (startHome) {
                        Util.startHomeScreen(mActivity);
                    }
                    mActivity.finish();
                }
	        });
	    }

    /**
     * This will be run in a background thread.
     */
    private void loadHomeScreenConfig(String packId) {
    	
        // The pack's saved desktop is rebuilt by the provider from the rows that
        // saveHomeScreenConfig wrote.
        Desktop d = ContentProvider.getDesktop(mActivity, packId);
    	
        try{
            IDLauncherFacade idLauncherFacade = IDLauncherFacadeFactory.getFacadeInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // A per-pack flag marks a pack installed before an update. For such a pack the desktop
            // is reset and installed as a new one once, and the flag is then cleared so later
            // switches restore normally.
            String prefId = "WInstallerApp.ID_INSTALLED_BEFORE_UPDATE_" + packId;
            boolean prefsValue = prefs.getBoolean(prefId, false);
            log.d("loadHomeScreenConfig(): prefId = " + prefId + " = " + prefsValue);
            
			if (prefsValue) {
				// resetDesktop clears ids, widget ids and containers so the launcher assigns new
				// ones instead of matching the saved ids.
				resetDesktop(d);
				log.d("loadHomeScreenConfig(): LauncherFacade.setNewDesktop()");
				idLauncherFacade.setNewDesktop(d);
				prefs.edit().putBoolean(prefId, false).commit();
			} else {
			    log.d("loadHomeScreenConfig(): LauncherFacade.restoreDesktop()");
				idLauncherFacade.restoreDesktop(d);
			}

            log.d("loadHomeScreenConfig(): Desktop set to value below:");
	        d.log(log);

		} catch (LauncherFacadeException e) {
			log.w("Remote Error trying to restore the launcher", e);
		}
    
    }

	/**
	 * Reads the first line of each of the pack's two tone files and sets it as the default. A
	 * missing, unreadable or empty file sets that default to null, since readLine returns null for
	 * an empty file.
	 */
	private void setDefaultRingtone(String packId) {

		// The name is the prefix followed directly by the pack id, for example rt-ringtoneHOME,
		// matching what saveCurrentRingTones writes.
		String packRingtoneFile = "rt-ringtone" + packId;
        String ringToneUri = null;
        
        FileInputStream iStream = null;
		try {
			iStream = mActivity.openFileInput(packRingtoneFile);
			BufferedReader inr = new BufferedReader(new InputStreamReader(iStream));
			ringToneUri = inr.readLine();
		} catch (Exception e) {
			log.v("Error reading ringtone for pack " + packId, e);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
				}
			}
		}
        
        if(ringToneUri != null) {

        	// Now set the value of the desired default ringtone to the new one
			RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, Uri.parse(ringToneUri));
        } else {
        	// we don't have a ringtone for this pack - reset to the default ringtone
        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, null);
        }
        
        String notificationUri = null;
		String packNotificationFile = "rt-notification" + packId;
    	iStream = null;
    	
		try {
			iStream = mActivity.openFileInput(packNotificationFile);
			BufferedReader inr = new BufferedReader(new InputStreamReader(iStream));
			notificationUri = inr.readLine();
		} catch (Exception e) {
			log.v("Error reading notification for pack " + packId, e);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
				}
			}
		}
    	
        if(notificationUri != null) {

        	// Now set the value of the desired default notification tone to the new one
			RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(notificationUri));
        } else {
        	// we don't have a notification tone for this pack - reset to the default notification tone
        	RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_NOTIFICATION, null);
        }
	}

    /**
     * Loads every content row tagged with the pack id, ordered by title, into the three item
     * lists. The lists are created on the first call and cleared on later ones, so they hold only
     * the last pack loaded.
     */
    private void loadContent(PackInfo packInfo) {
        final String[] projection = { "_id", "package", "path", "packId", "packName",
                "packVersion", "title", "itemType" };
        final String where = "packId=?";
        final String[] whereArgs = {
            packInfo.id
        };

        final Cursor cur = mActivity.getContentResolver().query(ContentProvider.URI, projection,
                where, whereArgs, "title");
        try {
            if (mAppItems == null) {
                mAppItems = new ArrayList<Item>();
                mRingtoneItems = new ArrayList<Item>();
                mWallpaperItems = new ArrayList<Item>();
            } else {
                mAppItems.clear();
                mRingtoneItems.clear();
                mWallpaperItems.clear();
            }

            if (cur.moveToFirst()) {
                do {
                    final Item item = new Item(false);
                    item.id = cur.getInt(cur.getColumnIndex("_id"));
                    item.type = cur.getInt(cur.getColumnIndex("itemType"));
                    item.title = cur.getString(cur.getColumnIndex("title"));
                    item.packId = cur.getString(cur.getColumnIndex("packId"));
                    item.packName = cur.getString(cur.getColumnIndex("packName"));
                    item.packVersion = cur.getString(cur.getColumnIndex("packVersion"));
                    item.path = cur.getString(cur.getColumnIndex("path"));
                    item.packageName = cur.getString(cur.getColumnIndex("package"));

                    // Only types 0, 1 and 2 are kept; rows of any other type match no case and are
                    // dropped.
                    switch (item.type) {
                        case 0: // application
                            // An app row is kept only while its package is installed, with its
                            // title replaced by the installed app's label. The continue in a
                            // do-while jumps to the moveToNext condition, so the loop still
                            // advances.
                            try {
                                final ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(
                                        item.packageName, /* flag */0);
                                item.title = mActivity.getPackageManager()
                                        .getApplicationLabel(info).toString();
                                mAppItems.add(item);
                            } catch (Exception e) {
                                log.d("App seems to no longer be installed: "
                                        + item.packageName);
                                continue;
                            }
                            break;
                        case 1: // ringtone
                            mRingtoneItems.add(item);
                            break;
                        case 2: // wallpaper
                            mWallpaperItems.add(item);
                            break;
                    }
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
    }

	}

	/**
	 * Switches by pack id without a progress dialog and does nothing while a switch is running;
	 * ConfigThread uses this id only when mPackList is empty.
	 */
	public void switchId(String packId) {
	    if(!sBusy) {
	    	ConfigThread ct = new ConfigThread(packId);
	    	ct.start();
	    }
	}

	/**
	 * Acts only when a live wallpaper is set. It deletes the pack's image and thumbnail files and
	 * writes the flattened component name to the pack's text file; with a static wallpaper nothing
	 * is saved.
	 */
	public static void saveCurrentLiveWallpaper(Context context, final String packId) {

		log.d("saveCurrentLiveWallpaper(): packId = " + packId
			  + "using WallpaperManager from WALLPAPER_SERVICE system service.");
		PrintStream out = null;
		WallpaperManager wpm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);

		final String packTxtFile = "wp-" + packId + ".txt";
		final String packPngFile = "wp-" + packId + ".png";
		final String packThumbPngFile = "th-" + packPngFile;

		WallpaperInfo wpinfo = wpm.getWallpaperInfo();
		if (wpinfo != null) {
			ComponentName comp = wpinfo.getComponent();
			context.deleteFile(packPngFile);
			context.deleteFile(packThumbPngFile);
			try {
				out = new PrintStream(context.openFileOutput(packTxtFile, Context.MODE_PRIVATE));
				out.println(comp.flattenToString());
				out.flush();

				log.d("saveCurrentLiveWallpaper(): packId = " + packId
					  + "wallpaper file: " + packTxtFile);
			} catch (IOException e) {
				log.e("Error saving Live Wallpaper info", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// we tried
					}
				}
			}
		}
	}
	

	/**
	 * Writes each current default tone URI as text to the pack's file. A null default leaves the
	 * file empty, so setDefaultRingtone later reads null and clears that default.
	 */
	public static void saveCurrentRingTones(final Context context, final String packId) {
		log.d("saveCurrentRingTones(): using RingtoneManager");
		FileOutputStream fos = null;
        Uri valueNotification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		Uri valueRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

    	try {
    		String packRingtoneFile = "rt-ringtone" + packId;
			fos = context.openFileOutput(packRingtoneFile, Context.MODE_PRIVATE);
			if(valueRingtone != null)
				fos.write(valueRingtone.toString().getBytes());

			fos.flush();
		
		} catch (Exception e) {
			log.e("Error saving current ringtone Uri", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
				// fos is nulled so that if opening the notification file fails, the second finally
				// does not close the ringtone stream again.
				fos = null;
			}
		}
		
    	try {
    		String packNotificationFile = "rt-notification" + packId;
			fos = context.openFileOutput(packNotificationFile, Context.MODE_PRIVATE);
			if(valueNotification != null)
				fos.write(valueNotification.toString().getBytes());

			fos.flush();
		
		} catch (Exception e) {
			log.e("Error saving current notification Uri", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * True if either the saved image or the live-wallpaper text file can be opened; the thumbnail
	 * is not checked.
	 */
	public static boolean hasPackWallpaper(final Context context, final String packId) {

		final String packTxtFile = "wp-" + packId + ".txt";
		final String packPngFile = "wp-" + packId + ".png";

		boolean result = false;
		try {
			FileInputStream f = context.openFileInput(packPngFile);
			f.close();
			result = true;			
		} catch (Exception e) {
			try {
				FileInputStream f = context.openFileInput(packTxtFile);
				f.close();
				result = true;			
			} catch (Exception e2) {
			}	
		}

		return result;
	}

	/**
	 * Saves the current wallpaper under the pack id. A live wallpaper is saved as its component
	 * name, replacing any image and thumbnail; a static one is saved as a PNG with a thumbnail,
	 * replacing any text file, so each kind replaces the other.
	 */
	public static void saveCurrentWallpaper(final Context context, final String packId) {
		log.d("saveCurrentWallpaper(): using WallpaperManager from WALLPAPER_SERVICE system service. PACK = "+packId);
		PrintStream out = null;
		WallpaperManager wpm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);

		final String packTxtFile = "wp-" + packId + ".txt";
		final String packPngFile = "wp-" + packId + ".png";
		final String packThumbPngFile = "th-" + packPngFile;

		WallpaperInfo wpinfo = wpm.getWallpaperInfo();
		if (wpinfo != null) {
			ComponentName comp = wpinfo.getComponent();
			context.deleteFile(packPngFile);
			context.deleteFile(packThumbPngFile);
			// A live wallpaper is saved as its flattened component name.
			try {
			    // Files for the reserved packs are created world-readable; files for other packs
			    // are private to the app.
			    if (!PACK_HOME.equals(packId) && !PACK_OEM.equals(packId) && !PACK_OEM_AFTER_UPDATE.equals(packId)) {
			        out = new PrintStream(context.openFileOutput(packTxtFile, Context.MODE_PRIVATE));
			    } else {
			        out = new PrintStream(context.openFileOutput(packTxtFile, Context.MODE_WORLD_READABLE));
			    }
			} catch (FileNotFoundException e) {
			  log.w("saveCurrentWallpaper(): ", e);
			}

			if (out != null) {
				out.println(comp.flattenToString());
				out.close();
			}

			log.d("saveCurrentWallpaper(): Saved file: " + packTxtFile);
		} else {
		    context.deleteFile(packTxtFile);
		    try
		    {
			Drawable dr = wpm.getDrawable();
		        // For some reason it is always a BitmapDrawable
		        // get the bitmap and copy it
		        BitmapDrawable bmd = (BitmapDrawable) dr;
		        // copy(..., true) yields a mutable bitmap, which a Canvas needs as its drawing
		        // target.
		        Bitmap bitmap = bmd.getBitmap().copy(bmd.getBitmap().getConfig(), true);

			// And then draw the drawable on it in case there is an image
			// underneath.
			Canvas bdc = new Canvas(bitmap);
			bmd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			bmd.draw(bdc);

			saveWallpaperAndThumb(context, bitmap, packPngFile, packId);
		    }
	            catch (OutOfMemoryError ome) {
	                log.e("Not enough memory to save the wallpaper!");
	            }
	            catch (RuntimeException e) {
		        log.e("Unable to save current wallpaper for pack " + packId, e);
	            }
		}
	}

	/**
	 * Writes the PNG to a .tmp file, then deletes the old file and renames the temp over it, so a
	 * failed compress or write leaves the previous image in place. For reserved packs it also
	 * writes a scaled thumbnail named th- plus the file name.
	 */
	private static void saveWallpaperAndThumb(final Context context, final Bitmap bitmap, final String filename, String packId) {
	    FileOutputStream fos = null;
	    try {
		// We want this to be atomic so we only update it if we have been
		// successful
		String tmpfile = filename + ".tmp";
		if (!PACK_HOME.equals(packId) && !PACK_OEM.equals(packId) && !PACK_OEM_AFTER_UPDATE.equals(packId)) {
		    fos = context.openFileOutput(tmpfile, Context.MODE_PRIVATE);
		} else {
		    fos = context.openFileOutput(tmpfile, Context.MODE_WORLD_READABLE);
		}

		// The quality argument does not matter for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.flush();
		fos.close();

		File tmpFilePath = context.getFileStreamPath(tmpfile);
		File newFilePath = context.getFileStreamPath(filename);

		// Need to delete the old file first, otherwise the renameTo() will
		// fail.
		newFilePath.delete();
		tmpFilePath.renameTo(newFilePath);
		log.d("saveWallpaperAndThumb(): Renamed " + tmpFilePath + " to " + newFilePath);

		if (packId.equals(PACK_HOME) || packId.equals(PACK_OEM) || packId.equals(PACK_OEM_AFTER_UPDATE)) {
		    String packThumbPngFile = "th-" + filename;

		    // Thumbnail size is the dp size times density, truncated to int; at density 1.5 that
		    // is 187 x 142 pixels.
		    float scale = context.getResources().getDisplayMetrics().density;

		    Bitmap thBitmap = Bitmap.createScaledBitmap(bitmap, (int) (SWITCHER_IMAGE_WIDTH_MDPI * scale),
			    (int) (SWITCHER_IMAGE_HEIGHT_MDPI * scale), true);

		    fos = context.openFileOutput(packThumbPngFile, Context.MODE_WORLD_READABLE);

		    thBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.flush();
		    fos.close();

		    log.d("saveWallpaperAndThumb(): Saved file: " + packThumbPngFile);
		}

		// Nulled once both streams are closed so finally does not close them again; after an
		// exception fos still holds the open stream and finally closes it.
		fos = null;
	    } catch (Exception e) {
		log.e("Error saving wallpaper", e);
	    } finally {
		if (fos != null) {
		    try {
			fos.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}

    /**
     * Returns null both when the id was never cached and when the collector has cleared the
     * bitmap.
     */
    public static Bitmap getPackIcon(String packId) {
		SoftReference<Bitmap> sr = sBitmapCache.get(packId);
		return sr != null ? sr.get() : null;
	}

	public static void putPackIcon(String packId, Bitmap iconBmp) {
		sBitmapCache.put(packId, new SoftReference<Bitmap>(iconBmp));
	}

	
	public ArrayList<PackInfo> getmPackList() {
		return mPackList;
	}

	public void setmPackList(ArrayList<PackInfo> mPackList) {
		this.mPackList = mPackList;
	}

	public ArrayList<Bitmap> getmPackIcons() {
		return mPackIcons;
	}

	public void setmPackIcons(ArrayList<Bitmap> mPackIcons) {
		this.mPackIcons = mPackIcons;
	}		

	public int getSelected() {
		return mCoverFlow.getSelectedItemPosition();
	}

	/**
	 * Null when the cover flow has no selected item, for example while the list is empty.
	 */
	public String getSelectedPackId() {
		PackInfo pi = (PackInfo) mCoverFlow.getSelectedItem();
		return pi == null ? null : pi.id;
	}

	/**
	 * Selects the first pack with a matching id; does nothing when no pack matches.
	 */
	public void setSelected(String packId) {
	    for (int i = 0; i < mPackList.size(); i++) {
	        if (mPackList.get(i).id.equals(packId)) {
	            mCoverFlow.setSelection(i);
	            break;
	        }
	    }
	}

	public void notifyCoverFlow() {
		mPackAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces a reserved pack's thumbnail; passing null makes the next LoadThread reload it from
	 * disk.
	 */
	public static void setHomeDrawable(BitmapDrawable drawable) {
		sHomeDrawable = drawable;
	}

	public static void setOemDrawable(BitmapDrawable drawable) {
		sOemDrawable = drawable;
	}

	public static void setOemAFterUpdateDrawable(BitmapDrawable drawable) {
		sOemAfterUpdateDrawable = drawable;
	}

	/**
	 * Prepares a saved desktop for restoring: remaps screens where the device needs it,
	 * moves DesktopItems that reside in a DesktopFolder into that folder, clears the extras
	 * and resets the ids, widget ids and containers of all items.
	 */
    public static void resetDesktop(final Desktop desktop) {
		log.d("resetDesktop()");

    		// Folders are reconciled before ids are reset, because reconciliation matches children
    		// to folders by the saved container ids that resetDesktopItems later clears.
    		convertScreensToScreenPriorities(desktop);
		reconcileAnyDesktopFolders(desktop);
		desktop.setExtras(null);
		resetDesktopItems(desktop.getDesktopItems());

    }
    
    /**
     * On the devices matched by deviceRequiresScreenConversion, each item's screen priority is
     * remapped through a fixed table for priorities 0 to 4; for example 0 becomes 3 and 2 becomes
     * 0.
     */
    private static void convertScreensToScreenPriorities(Desktop desktop) {
		if (deviceRequiresScreenConversion()) {
			final HashMap<Integer, Integer> screenPriorityMap = new HashMap<Integer, Integer>();
			screenPriorityMap.put(0, 3);
			screenPriorityMap.put(1, 1);
			screenPriorityMap.put(2, 0);
			screenPriorityMap.put(3, 2);
			screenPriorityMap.put(4, 4);
   		
    		for (DesktopItem item : desktop.getDesktopItems()) {
        		int screenPriorityBefore = item.getScreenPriority();
        		int screenPriorityAfter = screenPriorityMap.get(screenPriorityBefore);
        		item.setScreenPriority(screenPriorityAfter);
        		if(log.isLoggable(Log.DEBUG))
        			log.d("convertScreensToScreenPriorities(): before [" + screenPriorityBefore + "] - after [" + screenPriorityAfter + "]");
    		}
		}		
    }
    
    /**
     * True only for one manufacturer's models whose lowercased model name starts with the listed
     * prefixes, one of those prefixes also requiring a particular carrier.
     */
    private static boolean deviceRequiresScreenConversion() {
		boolean requiresConversion = false;
		final String manufacturer = Build.MANUFACTURER.toLowerCase();
		final String model = Build.MODEL.toLowerCase();
		log.d("deviceRequiresScreenConversion(): manufacturer = " + manufacturer + " model = " + model);
		if (model != null) {
			if("samsung".equals(manufacturer)) {
	 
				if(Util.getCarrier().equals("Sprint") && model.startsWith("sph-l300")) {
					requiresConversion = true;
				} else if (model.startsWith("sph-m830") || model.startsWith("sph-m950")) {
					requiresConversion = true;
				}
	  
			}
		}
		return requiresConversion;
    }
    
    /**
     * An item whose container is not -100, the root, and names a folder on this desktop is added
     * to that folder if it is not already a child. It is then dropped from the top-level list in a
     * second loop, so the list being iterated is not changed during iteration.
     */
    private static void reconcileAnyDesktopFolders(Desktop desktop) {
		final Vector<DesktopItem> reconciledItems = new Vector<DesktopItem>();

		for (DesktopItem item : desktop.getDesktopItems()) {
			long containerId = item.getContainer();
			if (containerId != -100) {
				DesktopItem desktopItem = desktop.findDesktopItemById(containerId);
				if (desktopItem != null && desktopItem.getItemType().equals(ItemType.FOLDER)) {
					DesktopFolder desktopItemFolder = (DesktopFolder)desktopItem;
					// Need to ensure that this item is a child of that container.

					if (!desktopItemFolder.containsChild(item)) {
						desktopItemFolder.addChild(item);
						reconciledItems.add(item);
					}
				}
			}
		}

		// If there is a child in the desktop items, that is a child
		// in another items folder, then we remove it from the desktop items.
		for (DesktopItem item : reconciledItems) {
			desktop.removeDesktopItem(item);
		}
    }
    
  /**
   * Recurses into each folder's children, so items at every depth are reset.
   */
  private static void resetDesktopItems(List<DesktopItem> desktopItems) {
    	
		if (desktopItems != null) {
			for (DesktopItem item : desktopItems) {
				//Reset desktop item id to zero since this value will be reset to next new value
				item.setId(0);
				//setting to an invalid appwidget id since we have to assign a new appwidgetId 
				//once the item is added to the screen
				item.setAppWidgetId(-1L);
				//reset the container to the root since the item may be also contained within a folder
				//and we know that the new item ids won't be the same as the old ids.
				item.setContainer(-100L);
				if (item.getItemType().equals(ItemType.FOLDER)) {
					DesktopFolder folder = (DesktopFolder)item;
					resetDesktopItems(folder.getChildren());
				}
			}
		}
    }

}
