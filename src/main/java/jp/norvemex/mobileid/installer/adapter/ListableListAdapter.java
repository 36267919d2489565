/*
 * Binds a list of Listable items to rows of three kinds, chosen by each item's type: folder tiles
 * with an icon, service pack rows with a title, status icons and a note, and a placeholder row
 * that runs a callback when shown. The constructor takes one snapshot of the active pack and of
 * all installed pack details from DownloadCPHelper. getView uses that snapshot to mark installed
 * packs, while update and failed-install flags are queried from the content provider for each pack
 * row as it is bound. The item list is the same one handed to ArrayAdapter, so the add and remove
 * methods change what the base adapter sees.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.Listable;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

public class ListableListAdapter extends ArrayAdapter<Listable>{
	private final Activity activity;
	private final ArrayList<Listable> mItems;
	private final Runnable mCallback;
	private static Logger log = Logger.getLogger(ListableListAdapter.class);
	
	/**
	 * Keyed by psiId, or by id when psiId is null, empty or "MTS" in any case; a later pack with
	 * the same key replaces an earlier one.
	 */
	Map<String,PackInfo>mInstalledPacks = new HashMap<>();
	private final PackInfo mActivePackInfo;
	public ListableListAdapter(Activity activity, ArrayList<Listable> mItems, Runnable callback) {
		super(activity, R.layout.horizontal_folder_item, mItems);
		this.mCallback = callback;
		this.mItems = mItems;
		this.activity = activity;
		this.mActivePackInfo = DownloadCPHelper.getActivePackInfo(activity);
		
		for(PackInfo pif :DownloadCPHelper.loadAllPackDetails(activity) ){
			// Example: psiId "MTS" with id "p7" is stored under "p7"; psiId "abc" is stored under
			// "abc".
			String key = (pif.psiId == null || pif.psiId.length() == 0 || pif.psiId.equalsIgnoreCase("MTS"))?pif.id:pif.psiId;

			mInstalledPacks.put(key,pif);
		}
	}
	public int getAdapterSize(){
		return mItems.size();
	}
	
	public void removeAllItems(){
		mItems.clear();
	}
	
	public void addItems(ArrayList<? extends Listable> items){
		mItems.addAll(items);
	}
	
	public void removeLastItem(){
		// The list must not be empty, since an empty ArrayList makes remove(-1) throw
		// IndexOutOfBoundsException.
		mItems.remove(mItems.size() - 1);
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		DataServerInterface server = null;
		View v = convertView;
		
		Listable item = mItems.get(position);
		server = DataServerFactory.getInstance(activity);
		ImageView image;
		
		// getItemViewType returns this same value, so a recycled convertView always comes from a
		// row of the same type, which keeps the casts below valid.
		switch(item.getType()){
		case 0:
			if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.horizontal_folder_item, null);
                image = ((ImageView) v.findViewById(R.id.icon));
			} else {
				image = ((ImageView) v.findViewById(R.id.icon));
			}
			v.setTag(item);
			
			server.loadImgToView(image, ((Folder)item).getIconUrl(), R.drawable.all_id_categories);
			break;
		case 1:
			// A null convertView casts to null and triggers creation of a new PackItemView below.
			PackItemView packItem = (PackItemView) v;
			if (packItem == null) {
				packItem = new PackItemView(getContext());
				v = packItem;
			} 
			ServicePack pack = (ServicePack)item;
			
			packItem.mIcon.setVisibility(View.VISIBLE);
			if(log.isVerboseLoggable()){
				log.v("getView() url: " + pack.getIconUrl());
			}
			server.loadImgToView(packItem.mIcon, pack.getIconUrl(), R.drawable.ic_default);
			
			Boolean hasUpdate = false;
			Boolean failInstall = false;
			Cursor isUpdateAvailable= null;
			try{
				// Looks up the row for this pack id; with no matching row, moveToFirst fails and
				// both flags stay false.
				isUpdateAvailable = getContext().getContentResolver().query(ContentProvider.URI_PACKS, new String[]{  "updateAvailable", "id", "name", "isFailInstall"}, "id=?", new String[]{pack.getId()}, "");
				
				if (isUpdateAvailable.moveToFirst()) {
					int indexHasUpdates = isUpdateAvailable.getColumnIndex("updateAvailable");
					int indexFailInstall = isUpdateAvailable.getColumnIndex("isFailInstall");

					int failInstallValue = isUpdateAvailable.getInt(indexFailInstall);
					failInstall = failInstallValue == 1;
				
					int updateValue = isUpdateAvailable.getInt(indexHasUpdates);
					hasUpdate = (updateValue == 1);
				}
				packItem.mUpdateIcon.setImageResource(R.drawable.ic_update);
				packItem.mUpdateIcon.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
				
				packItem.mPackFailInstallIcon.setImageResource(R.drawable.alert_not_available);
				// The fail icon shows only without a pending update: updateAvailable=1 and
				// isFailInstall=1 show just the update icon.
				packItem.mPackFailInstallIcon.setVisibility((hasUpdate == false && failInstall ==true)? View.VISIBLE : View.GONE);
				
			}catch(Exception e){
				// a failed lookup leaves the status icons unchanged
			}finally{
				if(isUpdateAvailable != null){
					isUpdateAvailable.close();
				}
			}
			
			packItem.setTag(pack);
			packItem.mTitle.setText(pack.getTitle());
			
			PackInfo currentPackInfo = null;
			String noteText = "";
			if(pack.getId() != null){
				// The active pack matches on psiId, or on id when psiId is null or empty; unlike
				// the map keys, "MTS" gets no special case here.
				if(mActivePackInfo != null && pack.getId().equals((mActivePackInfo.psiId == null || mActivePackInfo.psiId.length() == 0)?
						mActivePackInfo.id:mActivePackInfo.psiId)){
					currentPackInfo = mActivePackInfo;
				}else{
					// Packs that are not active are found through the psiId-or-id key built in the
					// constructor.
					currentPackInfo = mInstalledPacks.get(pack.getId());
				}
				if(currentPackInfo != null)
				{
					noteText = packItem.getContext().getString(R.string.installed_pack);
				}
				// The in-progress text overrides the installed text when both apply.
				if(failInstall){
					noteText = packItem.getContext().getString(R.string.in_progress);
				}
			}
			packItem.mNote.setText(noteText);
			// An empty note hides the view, so rows with no status take no space.
			if(noteText.length() > 0){
				packItem.mNote.setVisibility(View.VISIBLE);
			}else{
				packItem.mNote.setVisibility(View.GONE);
			}
			
			break;
		case 2:
			if(v == null){
				v = new TempView(getContext());
			}

			// Runs each time a type-2 row is bound, so it can fire repeatedly as that row scrolls
			// back into view.
			if(mCallback != null){
				mCallback.run();
			}
			
			break;
			
		default:
			// Any type other than 0 to 2 yields a null view.
			v = null;
	}
		
		return v;
	}

	@Override
	public int getViewTypeCount(){
		// Must stay above every value getItemViewType can return, which is the item type 0, 1 or
		// 2.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position){
		
		Listable item = this.mItems.get(position);
		
		return item.getType();
	}

	/**
	 * Pack row that looks up its child views once and keeps them in fields, so rebinding a
	 * recycled row needs no further lookups.
	 */
	class PackItemView extends RelativeLayout{
		TextView mTitle;
		TextView mNote;
		ImageView mIcon;
		ImageView mUpdateIcon;
		ImageView mPackFailInstallIcon;
		
		public PackItemView(Context ctx) {
			super(ctx);
			LayoutInflater vi = LayoutInflater.from(ctx);
			vi.inflate(R.layout.pack_list_item, this);
			
			mTitle = (TextView)this.findViewById(R.id.title);
			mNote = (TextView)this.findViewById(R.id.note);
			mIcon = (ImageView)this.findViewById(R.id.icon);
			mUpdateIcon = (ImageView)this.findViewById(R.id.updateImage);
			mPackFailInstallIcon = (ImageView)this.findViewById(R.id.mPackFailInstallIcon); // icon for a failed installation
		}
	}
	
	
	/**
	 * Placeholder row that only inflates temp_item into itself and holds no state.
	 */
	class TempView extends RelativeLayout{

		public TempView(Context ctx) {
			super(ctx);
			
			LayoutInflater vi = LayoutInflater.from(ctx);
			vi.inflate(R.layout.temp_item, this);
		}
		
	}
}
