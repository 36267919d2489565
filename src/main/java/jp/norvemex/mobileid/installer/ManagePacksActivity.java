/*
 * Shows the installed packs so the user can pick one, or all content, to uninstall. On each resume
 * the fragment copies the auto-update-check setting into its switch and reloads the list. The
 * reload queries the pack content provider for distinct packs other than core and enterprise,
 * moves the active pack to the top, and loads each pack's details on a background thread. The
 * result is posted to the UI thread, which builds a fresh LandingAdapter that draws each Listable
 * as a PackItemView or MixedContentItemView. Tapping a row calls the item's clicked(), which
 * starts PackUninstaller.
 */
package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/*
 * Used to present the Manage Packs view.
 */
public class ManagePacksActivity extends ChameleonActivity {

    /**
     * Request code the all-content row passes when it starts PackUninstaller; onActivityResult
     * acts on the result code alone.
     */
    public static final int REQUEST_UNINSTALL_CONTENT = 2;
    private static final Logger log = Logger.getLogger(ManagePacksActivity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restore the fragment manager recreates the fragment
        // itself, so adding another here would show two copies.
        if (savedInstanceState == null) {
            Fragment manage = new ManagePacksFragment();
            // The intent extras become the fragment arguments so MixedContentItem can forward the
            // exclude-pack id; Bundle.EMPTY keeps getArguments non-null when there are no extras.
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
            manage.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, manage).commit();
        }

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    /**
     * This class displays the available content to uninstall
     */
    public static class ManagePacksFragment extends Fragment {

        ListView mListView;
        LandingAdapter mAdapter;
        /**
         * Id of the active pack, set by loadContent and read by findDistinctPacks to sort that
         * pack to the top.
         */
        String mInstalledPackId;
        PackInfo mInstalledPack;
        LayoutManager mLayoutManager;
        boolean mLimitReached;
        /**
         * Static, so it holds the switch from the most recently created or resumed view until that
         * view is destroyed. updateCheckSwitchRefresh does nothing while no such view exists.
         */
        static Switch updateCheckSwitch;

        @Override
        public void onDestroyView() {
            // Clears the static only if it still points at this view's switch, because a newer
            // view may already have replaced it in onCreateView or onResume.
            if (getView() != null && updateCheckSwitch == getView().findViewById(R.id.update_check_switch)) {
                updateCheckSwitch = null;
            }
            super.onDestroyView();
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Built here, once the fragment is attached to its activity.
            mLayoutManager = new LayoutManager(getActivity());
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                final Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.landing, null);
            // Headless clients get a different empty-list message.
            if (Util.isHeadlessClient()) {
                ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_packs_installed_headless);
            } else {
                ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_packs_installed);
            }
            final ListView listView = (ListView) v.findViewById(R.id.list_landing);
            listView.setDivider(new ColorDrawable(Color.BLACK));
            listView.setDividerHeight(1);
            TextView emptyTextView = (TextView) v.findViewById(android.R.id.empty);
            emptyTextView.setTextColor(Color.WHITE);
            TextView updateBtnTextView = (TextView) v.findViewById(R.id.manage_packs_update);	
            TextView settingsTextView = (TextView) v.findViewById(R.id.manage_packs_settings);	
            Util.setTypeface(emptyTextView, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(updateBtnTextView, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(settingsTextView, "fonts/Roboto-Regular.ttf");

            updateCheckSwitch = (Switch) v.findViewById(R.id.update_check_switch);
            updateCheckSwitch.setTypeface(Util.getDefaultTypeface());
            // The setting is stored as a string; parseBoolean yields false for null or for
            // anything other than "true" in any case.
            updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));
            updateCheckSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // This also fires when onResume or updateCheckSwitchRefresh calls
                            // setChecked with a changed value, which just writes back the value
                            // that was read.
                            ConfigItems.setValue("autoPullCheckUpdatePack", isChecked);
                        }
                    }); 
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-read on every resume because the setting can change while this screen is in the
            // background. The shown view's switch becomes the one updateCheckSwitchRefresh sets.
            updateCheckSwitch = (Switch) getView().findViewById(R.id.update_check_switch);
            updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));
            // Reloads on every resume, so returning from PackUninstaller after a single-pack
            // uninstall refreshes the list without any activity result.
            loadContent();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Accepts RESULT_OK (-1) and 1 for any request code; it passes RESULT_OK up to whoever
            // started this activity, then reloads.
            if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    loadContent();
                }
            }
        }
        
        /**
         * Static so code outside this fragment can push a changed setting to the visible switch.
         */
        public static void updateCheckSwitchRefresh() {
        	if (updateCheckSwitch != null) {
        		updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));
        	}
        }
        
        /**
         * Load the contents of the landing screen on a background thread
         */
        private void loadContent() {
            if (getActivity() == null)
                return;
            // Read on the calling thread before the worker starts, so findDistinctPacks sees the
            // current active pack id.
            mInstalledPack = DownloadCPHelper.getActivePackInfo(getActivity());
            if (mInstalledPack != null)
                mInstalledPackId = mInstalledPack.id;

            // The provider queries run off the UI thread; only updateListView touches views.
            new Thread() {

                @Override
                public void run() {
                    final Vector<Listable> list = new Vector<Listable>();
                    final ArrayList<PackItem> packs = findDistinctPacks();

                    mLimitReached = false;
                    final Activity activity = getActivity();
                    if (packs != null && packs.size() > 0 && activity != null) {
                        // The "all packs" row appears only with two or more packs. For example,
                        // three packs give four rows with that row first, while one pack gives a
                        // single row.
                        if (packs.size() > 1) {
                            list.add(new MixedContentItem(activity.getString(R.string.all_packs), ManagePacksFragment.this));
                        }

                        // get details for each pack
                        for (PackItem item : packs) {
                            // A pack whose details come back null is left out, though it was still
                            // counted toward the two-pack threshold above.
                            PackInfo packInfo = PackCPHelper.loadPackDetails(activity, item.id);
                            if (packInfo != null) {
                                item.setInfo(packInfo);
                                list.add(item);
                            }
                        }
                    }

                    // Called even for an empty list, so the adapter is replaced and the empty view
                    // shows.
                    updateListView(list);
                }
            }.start();
        }

        /**
         * Queries the distinct installed packs, putting the active pack on the top of the list
         */
        final ArrayList<PackItem> findDistinctPacks() {
            ArrayList<PackItem> packs = new ArrayList<PackItem>();
            // Skips rows with _id not above zero and core or enterprise packs; the two
            // placeholders take the pack type strings in selectionArgs order.
            String selection = "_id > 0 " +
                    "and packType != ? " +
                    "and packType != ? ";
            String[] selectionArgs = {
                    ServicePack.PackType.CORE.get(), ServicePack.PackType.ENTERPRISE.get() };
            String[] columns = { "id", "name",
                    "verName" };
            if (getActivity() == null)
                return null;
            // Rows are sorted by name, which sets the order of every pack except the active one.
            Cursor cursor = getActivity().getContentResolver().query(ContentProvider.URI_PACKS,
                    columns, selection, selectionArgs, "name");
            try {
                if (cursor.moveToFirst()) {
                    // The provider can return several rows with the same id; only the first in
                    // name order becomes a PackItem.
                    HashSet<String> idList = new HashSet<String>();
                    int idIndex = cursor.getColumnIndex("id");
                    int nameIndex = cursor.getColumnIndex("name");
                    int versionNameIndex = cursor.getColumnIndex("verName");
                    do {
                        String id = cursor.getString(idIndex);
                        if (!idList.contains(id)) {
                            PackItem item = new PackItem(id, cursor.getString(nameIndex),
                                    cursor.getString(versionNameIndex), this);
                            // put the current pack first in the list
                            if (mInstalledPackId != null && mInstalledPackId.equals(id)) {
                                // The active pack goes to index 0 and the rest keep name order.
                                // For example, with A, B, C and B active, the result is B, A, C.
                                packs.add(0, item);
                            } else {
                                packs.add(item);
                            }
                            idList.add(id);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closes the cursor even if reading a row throws.
                cursor.close();
            }
            return packs;
        }

        /**
         * Updates the list view with the landing screen content
         * @param list A Vector<Listable> containing various types of {@link Listable}
         */
        final void updateListView(final Vector<Listable> list) {
            if (getActivity() == null)
                return; // we may have been navigated away from
            // ListView and adapter changes must happen on the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again because the fragment can detach or lose its view between
                    // posting and running.
                    if (getActivity() != null) {
                        if (getView() != null) {
                            mListView = (ListView) getView().findViewById(R.id.list_landing);
                            // Builds a new adapter on each load instead of changing the old one,
                            // so the list the worker built is never shared with a running adapter.
                            mAdapter = new LandingAdapter(getActivity());
                            mAdapter.setListItems(list);
                            mListView.setAdapter(mAdapter);
                            mListView.setOnItemClickListener(mItemClicked);
                            mListView.setOnCreateContextMenuListener(getActivity());
                            mListView.setEmptyView(getView().findViewById(android.R.id.empty));
                        }
                    }
                }
            });
        }
        
        /**
         * Public entry point for triggering the same background reload that onResume does.
         */
        public void refresh() {
            loadContent();
        }
        
        final AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // Position indexes the adapter's Vector directly, so the "all packs" row, when
                // present, is position 0.
                final Listable item = (Listable) mAdapter.getItem(position);
                item.clicked();
            }
        };
    }

    /**
     * Adapts Listable items to list views
     */
    static class LandingAdapter extends BaseAdapter {
        private final Context mContext;
        private Vector<Listable> mListItems;

        public LandingAdapter(Context context) {
            mContext = context;
        }

        void setListItems(final Vector<Listable> listItems) {
            mListItems = listItems;
        }

        @Override
        public int getCount() {
            // mListItems must be set before the adapter is attached; updateListView calls
            // setListItems before setAdapter.
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Listable item = mListItems.get(position);
            View v = null;
            // getItemViewType returns the item's type, so ListView only passes in a convertView
            // built for the same type, which makes these casts hold.
            switch (item.getType()) {
            case Listable.TYPE_PACK:
                PackItemView packItemView = (PackItemView) convertView;
                v = packItemView;
                if (v == null)
                    v = packItemView = new PackItemView(mContext);
                // The active pack id is read from the provider each time a row is bound, so
                // highlighting follows the current active pack and not the one seen at load time.
                packItemView.setItem((PackItem) item,
                        DownloadCPHelper.getActivePackInfo(mContext) != null ? DownloadCPHelper.getActivePackInfo(mContext).id : null);
                break;
            case Listable.TYPE_MIXED_CONTENT:
                MixedContentItemView mixedContentItemView = (MixedContentItemView) convertView;
                v = mixedContentItemView;
                if (v == null)
                    v = mixedContentItemView = new MixedContentItemView(mContext);
                mixedContentItemView.setItem((MixedContentItem) item);
                break;
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Types 1 and 2 fall within the 0 to 2 range that a view type count of 3 permits.
            return mListItems.get(position).getType();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

    }

    /**
     * A list row: its type picks the view class in LandingAdapter, and clicked() runs the row's
     * action.
     */
    static interface Listable {
        static final int TYPE_PACK = 1;
        static final int TYPE_MIXED_CONTENT = 2;

        public int getType();

        public void clicked();
    }

    static class PackItem implements Listable {
        String name;
        String version;
        String id;
        PackInfo info;
        Bitmap icon;
        Fragment fragment;
        

        public PackItem(String id, String name, String version, Fragment fragment) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.fragment = fragment;
        }

        @Override
        public int getType() {
            return TYPE_PACK;
        }

        /**
         * Decoded lazily and cached; decodeFile returns null when the file is missing or
         * unreadable, in which case the next call tries again.
         */
        Bitmap getIconBitmap() {
            if (icon == null && info != null) {
                icon = BitmapFactory.decodeFile(InstallerUtil.getIconFile(info.id, MtsServicePackParser.ICON));
            }
            return icon;
        }

        @Override
        public void clicked() {
            // info must be set; loadContent only lists items after setInfo. Both branches start
            // PackUninstaller with the pack id and default-pack flag.
            if (info.isAllContentAvailable()) {
            	// This intent is used for the user selecting a pack already installed
                final Intent i = new Intent(fragment.getActivity(), PackUninstaller.class);
                i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", id);
                i.putExtra("isDefaultPack", info.isDefaultPack());
                log.v("CallStartActivity", i);
                // Started without a result request, so onActivityResult does not run; onResume
                // reloads the list on return.
                fragment.startActivity(i);

            } else {
            	// This intent is used for the user selecting a pack not all installed
                Intent i = new Intent(fragment.getActivity(), PackUninstaller.class);
                i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", id);
                i.putExtra("isDefaultPack", info.isDefaultPack());
                log.v("CallStartActivity", i);
                fragment.startActivity(i);
            }
        }

        public void setInfo(final PackInfo packInfo) {
            info = packInfo;
        }
    }

    static class MixedContentItem implements Listable {

        String title;
        Fragment fragment;
        
        @Override
        public int getType() {
            return TYPE_MIXED_CONTENT;
        }

        public MixedContentItem(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }

        @Override
        public void clicked() {
            Intent i = new Intent(fragment.getActivity(), PackUninstaller.class);
            // Passes on the pack id that the caller of this activity asked to exclude, taken from
            // the fragment arguments.
            if (fragment.getArguments() != null && fragment.getArguments().getString("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID") != null) {
                i.putExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID", fragment.getArguments().getString("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID"));
                i.putExtra("allContent", true);
            }
            i.putExtra("allContent", true);
            log.v("CallStartActivityForResult", i);
            // Started for a result so onActivityResult can set RESULT_OK on this activity and
            // reload the list.
            fragment.startActivityForResult(i, REQUEST_UNINSTALL_CONTENT);
        }
    }

    static class PackItemView extends RelativeLayout {
        PackItem mItem;
        TextView mTitle;
        TextView mSecondatyTitle;
        ImageView mIcon;
        ImageView mAlertIcon;
        ImageView mCopIcon;

        public PackItemView(Context context) {
            super(context);
            // Same row layout as MixedContentItemView, with this class also looking up the
            // copImage view.
            LayoutInflater.from(context).inflate(R.layout.mangage_packs_item, this);
            this.setBackgroundResource(R.drawable.selectable_background_manage_packs);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondatyTitle = (TextView) findViewById(R.id.secondary_title);
            mIcon = (ImageView) findViewById(R.id.icon);
            mAlertIcon = (ImageView) findViewById(R.id.alert_icon);
            mCopIcon = (ImageView) findViewById(R.id.copImage);
            mSecondatyTitle.setTextColor(context.getResources().getColor(R.color.pack_secondary_text));
            Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondatyTitle, "fonts/Roboto-Regular.ttf");
        }

        void setItem(PackItem item, String activePackId) {
            mItem = item;
            mTitle.setText(item.name);
            // Headless clients never highlight the current pack. For example, when the ids match
            // on a headless client, the row still shows white text and "installed".
            if (!item.id.equals(activePackId) || Util.isHeadlessClient()) {
                mTitle.setTextColor(Color.WHITE);
                mSecondatyTitle.setText(R.string.installed_pack);
            } else {
                mTitle.setTextColor(getContext().getResources().getColor(R.color.current_pack_color));
                mSecondatyTitle.setText(R.string.current_pack);
            }
            // item.info is expected to be non-null here, because only items with details are
            // listed; the alert checks below rely on it too.
            if (item.info != null)
                mIcon.setImageBitmap(item.getIconBitmap());

            // Update-available wins over missing content, and its text replaces the secondary
            // title set above; only one alert icon is shown.
            if (item.info.isUpdateAvailable()) {
                mAlertIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.alert_update));
                mAlertIcon.setVisibility(VISIBLE);
                mSecondatyTitle.setText(R.string.update_available);
            } else if (!item.info.isAllContentAvailable()) {
                mAlertIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.alert_not_available));
                mAlertIcon.setVisibility(VISIBLE);
                mSecondatyTitle.setText(R.string.installed_with_errors);
            } else {
                // Needed because a recycled view may still show the alert from the row it last
                // displayed.
                mAlertIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Row for the "all packs" entry: fixed icon, fixed secondary text and no alert.
     */
    static class MixedContentItemView extends RelativeLayout {
        MixedContentItem mItem;
        TextView mTitle;
        TextView mSecondraryTitle;
        ImageView mIcon;
        ImageView mAlertIcon;

        public MixedContentItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.mangage_packs_item, this);
            this.setBackgroundResource(R.drawable.selectable_background_manage_packs);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondraryTitle = (TextView) findViewById(R.id.secondary_title);
            mIcon = (ImageView) findViewById(R.id.icon);
            mAlertIcon = (ImageView) findViewById(R.id.alert_icon);
            mSecondraryTitle.setTextColor(context.getResources().getColor(R.color.pack_secondary_text));
            Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondraryTitle, "fonts/Roboto-Regular.ttf");
        }

        void setItem(MixedContentItem item) {
            mItem = item;
            mTitle.setText(item.title);
            mSecondraryTitle.setText(R.string.manage_all_content);
            mIcon.setImageResource(R.drawable.ic_all_id);
            mAlertIcon.setVisibility(GONE);
        }
    }
}
