/*
 * Shows one pack's details, chosen by the pack-id extra: name, version, icon, description, author
 * and contact rows, plus buttons to manage, reinstall and remove it. onCreate loads the PackInfo,
 * fills the shared mListItems list through initListItems, and DetailsAdapter draws each row from
 * that list. onResume registers a download status listener keyed by psiId or srcUrl and sets the
 * buttons to match. Listener callbacks update the buttons on the UI thread and route the reinstall
 * button to mCompleteInstall once a download is ready. Removal is a chain: a confirm dialog, then
 * PackUninstaller for REQUEST_REMOVE_CONTENT, then PackRemover launched from onActivityResult.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.dev.DeveloperPermissions;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;

import java.io.File;
import java.util.ArrayList;

public class PackDetails extends Activity
{
    /**
     * Ids for showDialog. Id 0, the file-path dialog, is not listed here: it comes from
     * DialogFactory and is filled in by onPrepareDialog.
     */
    private static final int DIALOG_CONFIRM_REMOVE = 100;
    private static final int DIALOG_CURRENT_CANT_REMOVE = 101;

	/**
	 * Request codes matched in onActivityResult. A REQUEST_REMOVE_CONTENT result leads to a
	 * PackRemover launch, REQUEST_SWAP_PACK leads to a reinstall, and any other code returning
	 * RESULT_OK closes this screen.
	 */
	static final int REQUEST_SWAP_PACK = 1;
	static final int REQUEST_INSTALL_PACK = 2;
	static final int REQUEST_REMOVE = 3;
	static final int REQUEST_REMOVE_CONTENT = 4;
	
	private static Logger log = Logger.getLogger(PackDetails.class);
	
	PackInfo mPackInfo;
	
	boolean mFromFile;
	
	Button mManageButton;
	Button mReinstallButton;
	Button mRemoveButton;
	
	/**
	 * Read by onResume in the idle state to enable or disable the reinstall button. It is false
	 * when srcUrl is null or empty, or when it is a file URL and loading from SD is not allowed.
	 */
	boolean mShowReInstallButton = true;
	
	/**
	 * True when this pack is the active pack. Remove then shows the switch dialog, and the
	 * reinstall button gets the reinstall label.
	 */
	boolean mCurrent;
	
	ListView mListView;
	
	DetailsAdapter mAdapter;
	/**
	 * Shared by the adapter and the item click listener. A list position indexes this list
	 * directly, one row per item.
	 */
	ArrayList<DetailsItem> mListItems;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pack_details);
        
        setTitle(R.string.pack_details);
        
        // With no id extra, or when the pack cannot be loaded, the activity finishes without
        // setting up any views. This is why onResume checks mPackInfo for null.
        String id = getIntent().getStringExtra("com.evdaro.w.installer.EXTRA_PACK_ID");
        
        if (id == null)
        {
        	finish();
        }
        else
        {	
            mPackInfo = PackInfo.loadPackDetails(this, id);
            
            if (mPackInfo == null)
            {
            	finish();
            }
            else
            {
            	mFromFile = mPackInfo.srcUrl != null && mPackInfo.srcUrl.startsWith("file:");
            	
            	if (mPackInfo.srcUrl == null || mPackInfo.srcUrl.equalsIgnoreCase(""))
            		mShowReInstallButton = false;
            	else if (mFromFile)
            	{
            		DeveloperPermissions dp = new DeveloperPermissions(this);
            		if (!dp.isAllowedLoadSD())
            			mShowReInstallButton = false;
            	}
            		
            	
            	// RESULT_OK is set before any user action, so the caller gets it even if the user
            	// just backs out.
            	setResult(RESULT_OK);
            	
		        mListView = (ListView) findViewById(R.id.pack_details_list);
		        
		        // Must run after mListView is assigned, because the first call to initListItems
		        // attaches the adapter to it.
		        initListItems(mPackInfo);
		        
		        mListView.setOnItemClickListener(mItemClicked);
		        
		        ((TextView) findViewById(R.id.title)).setText(mPackInfo.name);
		        TextView version = (TextView) findViewById(R.id.subtitle);
		        version.setVisibility(View.VISIBLE);
		        version.setText(getString(R.string.version) + " " + mPackInfo.version);
		        
		        if (mPackInfo.iconBytes != null)
		        {
		        	ImageView icon = (ImageView) findViewById(R.id.id_logo);
		        	icon.setImageBitmap(BitmapFactory.decodeByteArray(mPackInfo.iconBytes, 0, mPackInfo.iconBytes.length));
		        }
		        
		        mManageButton = (Button) findViewById(R.id.button_uninstall);
		        mManageButton.setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), PackUninstaller.class);
			        	i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
			        	// A RESULT_OK from the uninstaller falls into the final else of
			        	// onActivityResult and closes this screen.
			        	startActivityForResult(i, REQUEST_INSTALL_PACK);
					}
		        });
		        
		        mReinstallButton = (Button) findViewById(R.id.button_switch);
		        // The button text changes only for the active pack; otherwise the layout's own
		        // text stays.
		        PackInfo installed = PackInfo.getActivePackInfo(this);
		        if (installed.id.equals(mPackInfo.id))
		        {
		        	mCurrent = true;
		        	mReinstallButton.setText(R.string.reinstall_pack);
		        }
		        mReinstallButton.setOnClickListener(mReinstall);
		        
		        mRemoveButton = (Button) findViewById(R.id.button_remove);
		        mRemoveButton.setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v)
					{
						// The active pack gets a different dialog, whose confirm action also asks
						// the uninstaller to load home (mSwitchToOther).
						if (!mCurrent)
							showDialog(DIALOG_CONFIRM_REMOVE);
						else
							showDialog(DIALOG_CURRENT_CANT_REMOVE);
					}
		        });
            }
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// resultCode 1 is Activity.RESULT_FIRST_USER, which differs from RESULT_OK (-1). This path
    	// launches PackRemover with keepUserContent true, while the RESULT_OK path below omits
    	// that extra. Both read EXTRA_LOAD_HOME from data, so the uninstaller must return an
    	// intent.
    	if (REQUEST_REMOVE_CONTENT == requestCode && 1 == resultCode)
    	{
    		Intent i = new Intent(this, PackRemover.class);
    		i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
    		i.putExtra("keepUserContent", true);
    		i.putExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", data.getBooleanExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", false));
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivityForResult(i, REQUEST_REMOVE);
    	}
    	
    	if (Activity.RESULT_OK == resultCode)
    	{
    		if (REQUEST_REMOVE_CONTENT == requestCode)
    		{
    			Intent i = new Intent(this, PackRemover.class);
        		i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
        		i.putExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", data.getBooleanExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", false));
    			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		startActivityForResult(i, REQUEST_REMOVE);
    		}
    		else if (REQUEST_SWAP_PACK == requestCode)
    		{
    			// File sources show the path dialog (id 0); URL sources open PackInstaller with
    			// the stored URL.
    			if (mFromFile)
    			{
    				showDialog(0);	
    			}
    			else if (mPackInfo != null && mPackInfo.srcUrl != null)
		        {
    				Intent i = new Intent(getApplicationContext(), PackInstaller.class);
		        	i.setAction("com.evdaro.ACTION_INSTALL_FROM_URL");
		        	i.setData(Uri.parse(mPackInfo.srcUrl));
		        	i.putExtra("packName", mPackInfo.name);
		        	startActivity(i);	
		        }
    		}
    		else
    		{
    			// Any other request that returns OK, such as REQUEST_REMOVE or
    			// REQUEST_INSTALL_PACK, closes the details screen with RESULT_OK.
    			setResult(RESULT_OK);
    	        finish();
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	// Managed dialogs are built once per id and then reused, so per-show content belongs in
    	// onPrepareDialog.
    	switch(id)
    	{
    	case DIALOG_CONFIRM_REMOVE:
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.confirm_remove_title)
		    	.setMessage(R.string.confirm_remove_message)
		    	.setPositiveButton(R.string.next, mRemoveConfirmed)
		    	.setNegativeButton(android.R.string.cancel, null)
		    	.create();
    		break;
    	case DIALOG_CURRENT_CANT_REMOVE:
    		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_remove_title)
	    	.setMessage(R.string.confirm_remove_message)
	    	.setPositiveButton(R.string.next, mSwitchToOther)
	    	.setNegativeButton(android.R.string.cancel, null)
	    	.create();
		break;
    	default:
    		// Every other id, including 0, comes from DialogFactory. Dialog 0 needs an EditText
    		// with id text_entry for onPrepareDialog to fill.
    		dialog = DialogFactory.createDialog(this, id);
    		break;
    	}
    	
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	if (id == 0 && mPackInfo != null && mPackInfo.srcUrl != null)
    	{
    		File dir = Environment.getExternalStorageDirectory();
        	String prefix = dir.getAbsolutePath() + "/"; //ensure this ends with a slash
        	
	    	String file = mPackInfo.srcUrl;
	    	if (file.startsWith("file:///sdcard/"))
	    		file = file.replace("file:///sdcard/", "");
	    	else if (file.startsWith("file://" + prefix))
	    		file = file.replace("file://" + prefix, "");
	    	
	    	EditText edit = (EditText) dialog.findViewById(R.id.text_entry);
	    	edit.setText(file);
    	}
    }
    
    /**
     * Listener used for when the user clicks the install button
     */
	final View.OnClickListener mReinstall = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicking does nothing when there is no source URL.
			if (mPackInfo.srcUrl != null)
			{
								
				if (mFromFile)
				{
					showDialog(0);	
				}
				else if (mPackInfo != null && mPackInfo.srcUrl != null)
		        {
		        	Intent i = new Intent(getApplicationContext(), PackInstaller.class);
		        	i.setAction("com.evdaro.ACTION_INSTALL_FROM_URL");
		        	i.setData(Uri.parse(mPackInfo.srcUrl));
		        	i.putExtra("packName", mPackInfo.name);
		        	// Unlike the swap path in onActivityResult, this path also passes the
		        	// default-pack flag and skipTc.
		        	i.putExtra("extra.IS_DEFAULT", mPackInfo.isDefaultPack());
		        	i.putExtra("skipTc", true);
		        	startActivity(i);	
		        }
			}
		}
	};
	
	AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id)
		{
			if (mListItems != null)
			{
				// The position maps straight into mListItems because the adapter draws one row per
				// item.
				DetailsItem item = mListItems.get(position);
				
	            // Only clickable rows run an action; separators and plain text rows are also
	            // reported as disabled by the adapter.
	            if (item.getType() == DetailsItem.TYPE_CLICKABLE_ITEM)
	            {
	            	((ClickableItem) item).clicked();
	            }
			}
		}	
	};
    
    /**
     * Builds the rows in fixed order: description, the author header and author, then a header
     * plus a clickable row for each non-null contact URL, email and phone. For example, a pack
     * with only a contact URL gets 5 rows. The first call creates the list and adapter; later
     * calls clear the list and reuse it.
     */
    private void initListItems(PackInfo info)
    {
    	boolean firstTime = false;
    	if (mListItems == null)
        {
            mListItems = new ArrayList<DetailsItem>();
            mAdapter = new DetailsAdapter();
            
            firstTime = true;
        }
        else
        {
            mListItems.clear();
        }
    	ArrayList<DetailsItem> list = mListItems;
    	
    	list.add(new NonClickableItem(info.description));
        list.add(new Separator(getString(R.string.details_author)));
        list.add(new NonClickableItem(info.author));
        
        
        if (info.contactUrl != null)
        {
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.contactUrl));
        	
        	list.add(new Separator(getString(R.string.details_web_site)));
        	list.add(new ClickableItem(
        			getString(R.string.details_visit_web), 
        			info.contactUrl,
        			PackDetails.this,
        			i));
        }
        
        if (info.contactEmail != null)
        {
        	// A mailto URI with the address and the pack name as the subject, so a mail app opens
        	// a prefilled message.
        	Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + info.contactEmail));
        	i.putExtra(android.content.Intent.EXTRA_EMAIL, info.contactEmail);
        	i.putExtra(android.content.Intent.EXTRA_SUBJECT, info.name);
        	
        	list.add(new Separator(getString(R.string.details_email)));
        	list.add(new ClickableItem(getString(R.string.details_email_developer), 
        			info.contactEmail, 
        			PackDetails.this,
        			i));
        }
        
        if (info.contactPhone != null)
        {
        	Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info.contactPhone)); 
        	list.add(new Separator(getString(R.string.details_phone)));
        	
        	list.add(new ClickableItem(getString(R.string.details_call_developer), 
        			info.contactPhone, 
        			PackDetails.this,
        			i));
        }
        
        // The adapter is attached only on the first call; later rebuilds just notify it of the
        // change.
        if (firstTime)
        	mListView.setAdapter(mAdapter);
        else
        	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onResume()
    {
    	// The code treats status 1 as downloading (all buttons disabled) and 2 as ready to install
    	// (reinstall routed to mCompleteInstall). Any other value restores the idle state, where
    	// reinstall depends on mShowReInstallButton.
    	super.onResume();
    	
    	if (mPackInfo != null)
    	{
    		String id;
    		// psiId is preferred and srcUrl is the fallback. mCompleteInstall uses the same rule,
    		// so the two must stay in step or the ready pack will not be found.
    		if (mPackInfo.psiId != null)
    			id = mPackInfo.psiId;
    		else
    			id = mPackInfo.srcUrl;
    		
    		if (id != null)
    		{
    			int sc = DownloadService.addStatusListener(this, id, mDownloadListener);
    			if (sc == 1)
    			{
    				mReinstallButton.setEnabled(false);
    				mReinstallButton.setText(R.string.downloading);
    				mManageButton.setEnabled(false);
    				mRemoveButton.setEnabled(false);
    			}
    			else if (sc == 2)
    			{
    				mReinstallButton.setEnabled(true);
    				mManageButton.setEnabled(true);
    				mRemoveButton.setEnabled(true);
    				mReinstallButton.setText(R.string.ready_to_install);
    				mReinstallButton.setOnClickListener(mCompleteInstall);
    			}
    			else
    			{
    				mReinstallButton.setEnabled(mShowReInstallButton);
    				mReinstallButton.setText(R.string.reinstall_pack);
    				mReinstallButton.setOnClickListener(mReinstall);
    				mManageButton.setEnabled(true);
    				mRemoveButton.setEnabled(true);
    			}
    		}
    		else
    		{
    			// With neither psiId nor srcUrl there is nothing to track or reinstall from, so
    			// only manage and remove stay usable.
    			mReinstallButton.setEnabled(false);
    			mManageButton.setEnabled(true);
    			mRemoveButton.setEnabled(true);
    		}
    	}
    }
	
	/**
	 * Both dialog actions start a partial removal with REQUEST_REMOVE_CONTENT. mSwitchToOther also
	 * sets EXTRA_LOAD_HOME true, and onActivityResult passes that on to PackRemover.
	 */
	final DialogInterface.OnClickListener mRemoveConfirmed = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	Intent i = new Intent(PackDetails.this, PackUninstaller.class);
	    	i.setAction("com.evdaro.w.isntaller.ACTION_REMOVE_PARTIAL");
	    	i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
	    	startActivityForResult(i, REQUEST_REMOVE_CONTENT);
		}
	};
	
	final DialogInterface.OnClickListener mSwitchToOther = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	Intent i = new Intent(PackDetails.this, PackUninstaller.class);
	    	i.setAction("com.evdaro.w.isntaller.ACTION_REMOVE_PARTIAL");
	    	i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
	    	i.putExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", true);
	    	startActivityForResult(i, REQUEST_REMOVE_CONTENT);
		}
	};
    
    /**
     * Callbacks may arrive off the UI thread, so each one posts its work with runOnUiThread. Each
     * is skipped once the activity is finishing.
     */
    final DownloaderThread.StatusListener mDownloadListener = new DownloaderThread.StatusListener()
    {
		@Override
		public void progressChanged(final int percentComplete)
		{
			if (!isFinishing())
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mReinstallButton.setEnabled(false);
						// A value of 42 shows the downloading label followed by " 42%".
						mReinstallButton.setText(getString(R.string.downloading) + " " + percentComplete + "%");
					}
				});
			}
		}

		@Override
		public void downloadFailed()
		{
			if (!isFinishing())
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A failed download returns to the idle state, with reinstall going
						// through mReinstall again.
						mReinstallButton.setEnabled(true);
						mManageButton.setEnabled(true);
						mRemoveButton.setEnabled(true);
						mReinstallButton.setText(R.string.reinstall_pack);
						mReinstallButton.setOnClickListener(mReinstall);
					}
				});
			}
		}

		@Override
		public void downloadCompleted(ServicePack sp, String packFilePath)
		{
			if (!isFinishing())
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						 // Same button state as status 2 in onResume.
						 mManageButton.setEnabled(true);
				         mRemoveButton.setEnabled(true);
				         mReinstallButton.setEnabled(true);
						mReinstallButton.setText(R.string.ready_to_install);
						mReinstallButton.setOnClickListener(mCompleteInstall);
					}
				});
			}
		}
    };
    
    final View.OnClickListener mCompleteInstall = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Intent.getIntent parses the stored URI string. Any failure, including a pack that is
        	// not found, is logged instead of thrown.
        	String id = mPackInfo.psiId != null ? mPackInfo.psiId : mPackInfo.srcUrl;
        	ServicePack sp = DownloadService.getReadyToInstallPack(getApplicationContext(), id);
        	
        	try
        	{
        		startActivity(Intent.getIntent(sp.installIntent));
        	}
        	catch(Exception e)
        	{
        		log.e("Error launching intent", e);
        	}
        }
    };
    
    /**
     * Row view for text rows. mSecondaryTitle is hidden for plain rows and shown for clickable
     * rows.
     */
    class TextItemView extends RelativeLayout
    {
    	TextView mTitle;
    	TextView mSecondaryTitle;
    	
        public TextItemView(Context context)
        {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.pack_details_item, this);
            mTitle = (TextView) findViewById(R.id.title);
            mSecondaryTitle = (TextView) findViewById(R.id.secondary_title);
        }
    }
    
    /**
     * Header row view, holding a single title.
     */
    class SeparatorView extends RelativeLayout
    {
    	TextView mTitle;
    	
        public SeparatorView(Context context)
        {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.details_separator, this);
            mTitle = (TextView) findViewById(R.id.title);
        }
    }
    
    private class DetailsAdapter extends BaseAdapter
    {
    	/**
    	 * Two view types: separators and text rows. getItemViewType keeps recycled views in their
    	 * own type, so the casts in getView always get the matching class.
    	 */
    	static final int VIEW_TYPE_SEPARATOR = 0;
    	static final int VIEW_TYPE_ITEM = 1;
    	
    	@Override
		public int getCount()
		{
			return mListItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Clicks look up rows in mListItems by position, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DetailsItem item = mListItems.get(position);
			View v = null;
			
			switch(item.getType())
			{
			case DetailsItem.TYPE_SEPARATOR:
				SeparatorView sv = (SeparatorView) convertView;
				if (sv == null)
					sv = new SeparatorView(PackDetails.this);
				
				sv.mTitle.setText(((Separator) item).title);
				
				v = sv;
				
				break;
				
			case DetailsItem.TYPE_ITEM:
				TextItemView tv = (TextItemView) convertView;
				if (tv == null)
					tv = new TextItemView(PackDetails.this);
				
				// Description and author are drawn as HTML. Null titles were already replaced by
				// "" in the constructor.
				tv.mTitle.setText(Html.fromHtml(((NonClickableItem) item).title));
				tv.mSecondaryTitle.setVisibility(View.GONE);
				
				v = tv;
				
				break;
			case DetailsItem.TYPE_CLICKABLE_ITEM:
				TextItemView tv1 = (TextItemView) convertView;
				if (tv1 == null)
					tv1 = new TextItemView(PackDetails.this);
				
				tv1.mTitle.setText(((ClickableItem) item).title);
				tv1.mSecondaryTitle.setVisibility(View.VISIBLE);
				tv1.mSecondaryTitle.setText(((ClickableItem) item).secondTitle);
				
				v = tv1;
				
				break;
			}
			
			return v;
		}

		@Override
		public int getItemViewType(int position)
		{
			int type = mListItems.get(position).getType();
			
			//everything but separators are the same view type
			return type == DetailsItem.TYPE_SEPARATOR ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM; 
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Separators and plain text rows are disabled, so only clickable rows respond to
			// touch.
			return mListItems.get(position).isEnabled();
		}
    }
    
    /**
     * Subclass constructors set the type and enabled flag. These TYPE values (1 to 3) are separate
     * from the adapter's view types (0 and 1).
     */
    static abstract class DetailsItem
    {
    	static final int TYPE_SEPARATOR = 1;
    	static final int TYPE_ITEM = 2;
    	static final int TYPE_CLICKABLE_ITEM = 3;
    	static final int TYPE_COUNT = 3;
    	
    	int mType;
    	boolean mEnabled;
    	
    	int getType()
    	{
    		return mType;
    	}
    	
    	boolean isEnabled()
    	{
    		return mEnabled;
    	}
    }
    
    static class Separator extends DetailsItem
    {
    	String title;
    	
    	private Separator(String title)
    	{
    		this.title = title;
    		mType = TYPE_SEPARATOR;
    		mEnabled = false;
    	}
    }
    
    static class NonClickableItem extends DetailsItem
    {
    	String title;
    	
    	private NonClickableItem(String title)
    	{
    		// Null becomes "" so Html.fromHtml always gets a string.
    		this.title = title == null ? "" : title;  
    		mType = TYPE_ITEM;
    		mEnabled = false;
    	}
    }
    
    static class ClickableItem extends DetailsItem
    {
    	String title;
    	String secondTitle;
    	Intent onClickIntent;
    	Context context;
    	
    	/**
    	 * context is the activity, used to start onClickIntent when the row is clicked.
    	 */
    	private ClickableItem(String title, String secondTitle, Context context, Intent onClickIntent)
    	{
    		this.title = title == null ? "" : title;
    		this.secondTitle = secondTitle == null ? "" : secondTitle;
    		this.context = context;
    		this.onClickIntent = onClickIntent;
    		mType = TYPE_CLICKABLE_ITEM;
    		mEnabled = true;
    	}
    	
    	/**
    	 * If no app can handle the intent, such as a dial intent on a device without a phone app,
    	 * the exception is logged instead of crashing the screen.
    	 */
    	void clicked()
    	{
    		try
    		{
    			if (onClickIntent != null)
        			context.startActivity(onClickIntent);
    		}
    		catch(Exception e)
    		{
    			log.e("Failed to start activity", e);
    		}
    	}
    }
}
