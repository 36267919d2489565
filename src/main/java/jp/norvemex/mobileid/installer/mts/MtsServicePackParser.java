/*
 * Turns a parsed pack list into a ServicePackMts and stores it. parsePack gives each icon, logo,
 * screenshot, terms and content item a local path, mostly under the pack's temporary folder. It
 * marks items already on the device as installed and copies the pack's metadata. It throws
 * MtsRequirePermissionException when an application item needs a permission this app's manifest
 * does not request. packIntoDB copies the first logo and first icon into per-pack icon folders,
 * then replaces the pack's row in ContentProvider.URI_PACKS. saveActivePackInfo records the active
 * pack in the default shared preferences and in a private file named "pack"; savePackIcon reads
 * the stored paths that parsePack sets.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsServicePackParser
{
	
	/**
	 * One logger shared by every static method; most debug messages are built only when
	 * isDebugLoggable() is true.
	 */
	static Logger log = Logger.getLogger(MtsServicePackParser.class);
	
	
    /**
     * Folder names handed to InstallerUtil.getFilePath as the service part of an icon directory;
     * savePackIcon picks one of them from content.isSwitcherIcon().
     */
    public static String SWITCHER_ICON = "switcher";
    public static String ICON = "icon";



	/**
	 * Parses only the first pack; returns null when the list or its pack vector is null, while an
	 * empty vector makes firstElement throw NoSuchElementException.
	 */
	public static ServicePackMts parseFirstPack(MtsPackListGson mtsPackList, Context context ) throws MtsRequirePermissionException
	{
		if(mtsPackList != null && mtsPackList.getPackList() != null){
			MtsPackListGson.PackMts packMts = mtsPackList.getPackList().firstElement();
			return parsePack(packMts, context);			
		}
		return null;
	}
	
	
	/**
	 * Builds the ServicePackMts by mutating the content items in packMts in place, setting stored
	 * paths and install state, and then hands those vectors to the result; packMts, its pack info
	 * and its content vector must be non-null.
	 */
	public static ServicePackMts parsePack(MtsPackListGson.PackMts packMts, Context context) throws MtsRequirePermissionException
	{
		
		
		ServicePackMts servicePack = new ServicePackMts();
	
		MtsPackListGson.PackMts.PackInfo mtsPackInfo = packMts.getPackInfo();
		// Only the first author supplies support details; with no authors the support fields on
		// the result stay unset.
		MtsPackListGson.PackMts.PackInfo.Author mtsAuthor = null;
		
		if(packMts.getPackInfo().getAuthorList() != null && packMts.getPackInfo().getAuthorList().size() > 0){
			mtsAuthor = packMts.getPackInfo().getAuthorList().firstElement();
		}
		
		// The icon loop does not break, so with two "icon" entries the path of the last one
		// becomes the pack icon path.
		String iconTmpPath = null;
		
		// Same Vector that reorderScreenShot later sorts in place, so the indexes read at the end
		// see the sorted order.
		Vector<MtsPackListGson.PackMts.Content> screenShotlist = packMts.getPackInfo().getScreenshotList();
		
		
			if(packMts.getPackInfo().getIconList() != null){
				for (MtsPackListGson.PackMts.Content content : packMts.getPackInfo().getIconList()) {
					if(content.getType().equalsIgnoreCase("icon")){
						// Each path is the pack's temporary folder plus a unique name built from
						// the item id and its file name.
						String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
						iconTmpPath = filePath;
						
						content.setStoredPath(filePath);
						log.d("parsePack() ICON filePath:" +content.getStoredPath());
					}
				}
			}

			
			if(packMts.getPackInfo().getLogoList() != null){
				for (MtsPackListGson.PackMts.Content content : packMts.getPackInfo().getLogoList()) {
					if(content.getType().equalsIgnoreCase("logo")){
						String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
						content.setStoredPath(filePath);						
					}
				}
			}
			
			if(packMts.getPackInfo().getScreenshotList() != null){
				for (MtsPackListGson.PackMts.Content content : packMts.getPackInfo().getScreenshotList()) {
					if(content.getType().equalsIgnoreCase("SCREENSHOT")){
						String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
						content.setStoredPath(filePath);					
					}
				}
			}
			
			// Terms items get a temporary path first; if the component table already lists that id
			// and version as installed, the path, version and file name are overwritten from that
			// row.
			if(packMts.getPackInfo().getTandCList() != null){
				for (MtsPackListGson.PackMts.Content content : packMts.getPackInfo().getTandCList()) {
					if(content.getType().equalsIgnoreCase("TERMSANDCOND")){
						String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) +  InstallerUtil.getUniFileName(content.getId(), content.getFileName());
						content.setStoredPath(filePath);			
					}
									
					
					// Install checks are skipped whenever core pack files are reported missing, so
					// every item is then treated as not installed.
					if(!Preferences.isCorePackFilesMissing()) {
						ComponentsRow componentsRow = DownloadCPHelper.queryIsInstalled(content.getId(),content.getVersion());					
						if(componentsRow!=null && componentsRow.isInstalled ){
							log.d("parsePack() componentsRow:" +componentsRow.MTS_contentID + " isInstalled:" + componentsRow.isInstalled);			
							content.setIsInstalled(true);
							content.setStoredPath(componentsRow.path);
							content.setVersion(componentsRow.componentVersion);
							content.setFileName(componentsRow.title);
						}
					}					
					
					
				}
			}
			

			// Remove unwanted content before displaying. For example: Large HT XML files
			scrubContent(packMts.getContent());

			// Iterate through the remaining content items
			for (MtsPackListGson.PackMts.Content content : packMts.getContent()) {
				
				
				// Wallpapers go into a "wallpapers/" subfolder of the pack's temporary folder.
				if(content.getType().equalsIgnoreCase("wallpaper")){
					String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) + "wallpapers/" + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
					content.setStoredPath(filePath);
					
					if (log.isDebugLoggable()) {
						log.d("parsePack() wallpaper filePath: " + filePath);
					}					
				}else if(content.getType().equalsIgnoreCase("thumb")){
					// A thumb takes the path of the item named in its "relation" attribute,
					// falling back to its own path.
					String filePath = getThumbFilePath(content, packMts, context);
					content.setStoredPath(filePath);
					
					if (log.isDebugLoggable()) 
					{
						log.d("parsePack() thumb filePath: " + filePath);
					}
				}
				else{
					
	                // On Nougat and later, ringtones are taken from the preset path
	                if(content.getType().equalsIgnoreCase("ringtone") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                    // On API 24 and later, ringtones point at the configured preset folder
	                    // instead of the temporary folder; with no configured value the path is
	                    // the bare file name.
	                    String presetRingtonePath = ConfigItems.getValue("RingtonePreSetPath");
	                    String filePath = presetRingtonePath != null ? presetRingtonePath + content.getFileName() : content.getFileName();
	                    if (log.isDebugLoggable()) {
	                        log.d("parsePack() N ringtone preset filePath: " + filePath);
	                    }
	                    content.setStoredPath(filePath);
	                } else {
	                    if(content.getType().equalsIgnoreCase("application")){
	                        // The path is set before the permission check, and a missing
	                        // permission aborts the whole parse; a null permission list counts as
	                        // satisfied.
	                        ArrayList<String> requiredPermissions = (ArrayList<String>) content.getAttributeObject("requiresPermission");
	                        String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
	                        content.setStoredPath(filePath);
	                        if (!hasRequirePermission(requiredPermissions))
	                            throw new MtsRequirePermissionException();
	                    } else {
	                        String filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackInfo.getId()) +  InstallerUtil.getUniFileName(content.getId(), content.getFileName());
	                        content.setStoredPath(filePath);
	                        if (log.isDebugLoggable()) {
	                            log.d("parsePack() filePath:" + filePath);
	                        }
	                    }
	                    
	                    
	                }
						
						// Install state is resolved here for every item except wallpapers, thumbs,
						// and items whose type or file name made an earlier step throw.
						if(!Preferences.isCorePackFilesMissing()) {
							
								if(content.getType().equalsIgnoreCase("application")){
									String packagename = content.getAttributeValue("package");
									String apkVersion = content.getVersion();	
									PackageInfo packageInfo = Util.getPackageInfo(packagename);
									// An app counts as installed when its versionCode is at least
									// the pack version: installed 12 against pack "10" marks it
									// installed and rewrites the version to "12". A version that
									// is not a whole number makes Long.valueOf throw
									// NumberFormatException.
									if(packageInfo !=null && packageInfo.packageName.equals(packagename) && (packageInfo.versionCode >= Long.valueOf(apkVersion))){
										content.setIsInstalled(true);
										content.setVersion(String.valueOf(packageInfo.versionCode));
										log.d("parsePack() APK: " + packagename + " isInstalled; versionCode = " + packageInfo.versionCode);
									}
								} // CORE components
								else{

									// Non-app items are looked up by id and version in the
									// component table; an installed row replaces the path with the
									// already-installed file.
									ComponentsRow componentsRow = DownloadCPHelper.queryIsInstalled(content.getId(),content.getVersion());					
									if(componentsRow!=null && componentsRow.isInstalled ){
										log.d("parsePack() componentsRow:" +componentsRow.MTS_contentID + " isInstalled:" + componentsRow.isInstalled);			
										content.setIsInstalled(true);
										content.setStoredPath(componentsRow.path);
										content.setVersion(componentsRow.componentVersion);
										content.setFileName(componentsRow.title);
									} // if installed
								} // Core component
								
						} // if cp files missing
					}
						
				} // outer loop.
		
			// Metadata that is null in the pack leaves the matching field on the result at its
			// default.
			servicePack.setId(mtsPackInfo.getId());
			
			if(mtsPackInfo.getName() != null){
				servicePack.setTitle(mtsPackInfo.getName());
			}
	
			if(mtsPackInfo.getDesc() != null){
				servicePack.setDescription(mtsPackInfo.getDesc());
			}
		
			if(mtsPackInfo.getVersion()!=null){
				servicePack.setVersion(mtsPackInfo.getVersion());
			}
			// Without an attributes object, the default flag, pack type and UI lock are left at
			// the ServicePackMts defaults.
			if(mtsPackInfo.getAttributes()!=null){
				servicePack.setDefaultPack(mtsPackInfo.getAttributes().getIsDefault());
				servicePack.setPackType(ServicePack.PackType.parse(mtsPackInfo.getAttributes().getPackType()));
				servicePack.setLockAppUi(mtsPackInfo.getAttributes().getLockAppUi());
			}

			servicePack.setTandCList(mtsPackInfo.getTandCList());

			if(mtsAuthor!=null){
				servicePack.setSupportName(mtsAuthor.getName());
				servicePack.setSupportWebsite(mtsAuthor.getURL());
				servicePack.setSupportEmail(mtsAuthor.getEmail());
				servicePack.setSupportPhone(mtsAuthor.getPhone());
			}

			servicePack.setIconPath(iconTmpPath);		
			servicePack.setContentList(packMts.getContent());
			servicePack.setIconList(packMts.getPackInfo().getIconList());										
			// The icon URL comes from the first icon entry whatever its type, unlike iconTmpPath,
			// which only looks at "icon" entries.
			if(packMts.getPackInfo().getIconList() != null && packMts.getPackInfo().getIconList().size() > 0 )
				servicePack.setIconUrl(packMts.getPackInfo().getIconList().firstElement().getURL());
			
			servicePack.setLogoList(packMts.getPackInfo().getLogoList());
			
			
			
			// Sorted before being stored so that screenshots 1 and 2 below are the two lowest
			// "order" values.
			reorderScreenShot(packMts.getPackInfo().getScreenshotList());
			servicePack.setScreenshotList(packMts.getPackInfo().getScreenshotList());
	
			if(screenShotlist != null && screenShotlist.size() > 0)
				servicePack.setScreenShot1(screenShotlist.get(0).getURL());
			if(screenShotlist != null && screenShotlist.size() > 1)
				servicePack.setScreenShot2(screenShotlist.get(1).getURL());

		return servicePack;
	}
	
	

	/**
	 * Removes unwanted content items.
	 * In particular, layout files ending in large.xml are removed.
	 * 
	 * @param contentVect
	 */
	private static void scrubContent(Vector<MtsPackListGson.PackMts.Content> contentVect)
	{
		if (log.isDebugLoggable()) {
			log.d("scrubContent(): ");
		}			
		

		// Matches are gathered first and removed after the loop, because removing from a Vector
		// during a for-each makes its iterator throw ConcurrentModificationException.
		ArrayList<MtsPackListGson.PackMts.Content> deletions = new ArrayList<MtsPackListGson.PackMts.Content>();
		
		// Iterate through the content items
		for (MtsPackListGson.PackMts.Content content : contentVect) {

    		// The type test ignores case but the "large.xml" suffix test does not, so "LARGE.XML"
    		// is kept.
    		if ("layout".equalsIgnoreCase(content.getType())) {
    			if (content.getFileName() != null && content.getFileName().endsWith("large.xml")) {
    				deletions.add(content);
    			}
    		}
		}
		
		for(MtsPackListGson.PackMts.Content content : deletions) {
			if (log.isDebugLoggable()) {
				log.d("scrubContent(): Removing content ID: " + content.getId() + "; filename: " + content.getFileName());
			}		
			// Vector.remove(Object) removes the first element equal to this one.
			contentVect.remove(content);
		}
	}



	
	/**
	 * Sorts the given vector in place in ascending order of the numeric "order" attribute and
	 * returns that same vector.
	 */
	public static Vector<MtsPackListGson.PackMts.Content> reorderScreenShot(Vector<MtsPackListGson.PackMts.Content> contentItems){
		log.d("reorderScreenShot()");
		Collections.sort(contentItems, new Comparator<MtsPackListGson.PackMts.Content>()
		{
			public int compare(final MtsPackListGson.PackMts.Content object1, final MtsPackListGson.PackMts.Content object2)
			{
				int result = 0;
				String order1 = object1.getAttributeValue("order");
				String order2 = object2.getAttributeValue("order");
				
				// Orders compare as numbers, so "2" sorts before "10". A missing or non-numeric
				// order makes Float.valueOf throw, and the pair is then logged and treated as
				// equal.
				try{
					if(Float.valueOf(order1) > Float.valueOf(order2)){
						result = 1;
					}else if(Float.valueOf(order1).floatValue() == Float.valueOf(order2).floatValue()) {
						result = 0;
					}					
					else
					{
						result = -1;
					}											
				}
				catch(Exception e)
				{
					log.w("reorderScreenShot()",e);
				}
				return result;
			}
		});	
		
		
		if (log.isDebugLoggable()) {
			for(MtsPackListGson.PackMts.Content content :contentItems){
				log.d("reorderScreenShot() url:" + content.getURL());			
			}
			
		}
		return contentItems;
	}
	
	/**
	 * Scans the pack's content for the first item whose id equals this item's "relation" value,
	 * ignoring case, and returns that item's temporary path. A missing relation, or no match,
	 * yields the item's own temporary path.
	 */
	private static String getThumbFilePath(MtsPackListGson.PackMts.Content content, MtsPackListGson.PackMts packMts ,Context context){
		String filePath = null;		
				for (MtsPackListGson.PackMts.Content contentTemp : packMts.getContent()) {	

					String relationId = content.getAttributeValue("relation");	
					if(relationId != null && relationId.equalsIgnoreCase(contentTemp.getId())){
						filePath = InstallerUtil.getPackTmpFolderPath(context, packMts.getPackInfo().getId()) + InstallerUtil.getUniFileName(contentTemp.getId(), contentTemp.getFileName());
						return filePath;
					}	
				}
		filePath = InstallerUtil.getPackTmpFolderPath(context, packMts.getPackInfo().getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
		return filePath;
	}



	/**
	 * Saves only the first "logo" item as the switcher icon and the first "icon" item as the pack
	 * icon, then writes the pack row. Icon copy failures are only logged, so the row is saved
	 * either way.
	 */
	public static void packIntoDB(ServicePackMts servicePack, Context context, boolean isFailInstall) {
		
		// Process the MTS Logos
		for (MtsPackListGson.PackMts.Content content : servicePack.getLogoList()) {							
			if(content.getType().equalsIgnoreCase("logo")){
				// Set to distinctly-switcher-icon
				savePackIcon(servicePack, content, SWITCHER_ICON);	
				break;	// only process the first one.
			}
		}			
			
		// Process the MTS Icons
		for (MtsPackListGson.PackMts.Content content : servicePack.getIconList()) {							
			if(content.getType().equalsIgnoreCase("icon")){
				// Save as the pack icon
				savePackIcon(servicePack, content, ICON);	
				break;	//  same as above
			}
		}			

		savePackDetails(servicePack, context, isFailInstall);	
	}
				

	/**
	 * Copies the item's stored file into the pack's icon folder as contentId_fileName. The folder
	 * is emptied first, so it holds only the latest icon. If the copy then fails, the folder is
	 * left empty.
	 */
	private static void savePackIcon(ServicePackMts servicePack, MtsPackListGson.PackMts.Content content, String iconType)
	{
		InputStream in = null;
		OutputStream out = null;	
		String iconName = content.getContentId() + "_" + content.getFileName();
		String service = null;
		File iconDir = null;
		
		// The folder comes from isSwitcherIcon(); iconType is used only in the warning log.
		if (content.isSwitcherIcon()) {		service = SWITCHER_ICON;			}
		else								service = ICON;			
		
		iconDir = new File(InstallerUtil.getFilePath(servicePack.getId(), service));
				
		if (log.isDebugLoggable()) {
			log.d("savePackIcon(): Clearing iconDir = " + iconDir.getAbsolutePath());
		}
		Util.cleanDirectory(iconDir.getAbsolutePath());
		try {
			// 32 KiB buffer; the loop copies until read returns -1 at end of file.
			byte[] buff = new byte[8 * 4096];
			int nRead = 0;
			File srcFile = new File(content.getStoredPath());
			File dstFile = new File(iconDir, iconName);
			// Rejects a name whose canonical path falls outside iconDir, such as one containing
			// "../". The IOException is caught below, so the failure is only logged.
			if (!isInsideDirectory(iconDir, dstFile)) {
				throw new IOException("Icon path outside icon directory: " + iconName);
			}

			in = new BufferedInputStream(new FileInputStream(srcFile));
			out = new BufferedOutputStream(new FileOutputStream(dstFile));
			
			while( (nRead=in.read(buff)) != -1 ) {
				out.write(buff, 0, nRead);
			}
			out.flush();
			if (log.isDebugLoggable()) {
				log.d("savePackIcon(): Success; icon written to path = " + dstFile.getAbsolutePath());
			}
	        // After a switcher icon is written, the home fragment's cached bitmap for this pack id
	        // is dropped when that fragment exists.
	        if (content.isSwitcherIcon() && MobileIdHomeFragment.getInstance() != null)
	        	MobileIdHomeFragment.getInstance().invalidateBitmapCache(servicePack.getId());
		}  
		catch(IOException ioe) {
			log.w("savePackIcon(): iconType = " + iconType + " Exception: " + ioe.getMessage());
		} 
		finally{
			// Each stream is closed on its own, so a failure closing one still lets the other
			// close.
			if(in != null) {
				try{ in.close();
				} catch(IOException ignore) {
					log.i("savePackIcon(): ", ignore);
				}
			}
			if(out != null) {
				try{ out.close();
				} catch(IOException ignore) {
					log.i("savePackIcon(): ", ignore);
				}
			}
		}
	}

	
	
	/**
	 * Compares canonical paths, which resolves "..". The trailing separator keeps a sibling from
	 * matching: for dir "/a/icon", "/a/iconX/f" fails the "/a/icon/" prefix test.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Writes one row per pack id by deleting any existing row and then inserting. It returns the
	 * inserted row's Uri, or null if any step throws.
	 */
	public static Uri savePackDetails(ServicePackMts servicePack, Context context, boolean isFailInstall)
	{
		Uri uri = null;
		try { 
			log.d("Saving mts pack details...");
			
			// Save the DB record
			ContentValues cv = new ContentValues();
			cv.put("id", 		servicePack.getId());				
			// Unlike the PackInfo overload of saveActivePackInfo, MTS packs always store psiId
			// "MTS", version code "0" and unlocked.
			cv.put("psiId", 	"MTS");	
			cv.put("name", 		servicePack.getTitle());
			cv.put("descr", 		servicePack.getDescription());
			cv.put("author", 	servicePack.getSupportName());
			cv.put("contEmail", servicePack.getSupportEmail());
			cv.put("contUrl", 	servicePack.getSupportWebsite());
			cv.put("contPhone", servicePack.getSupportPhone());
	
			cv.put("verName", servicePack.getVersion());
			cv.put("verCode", "0");

			cv.put("srcUrl", "mts://");      // src_url marks this as an MTS pack

			cv.put("isDefault", servicePack.isDefaultPack() ? 1 : 0);
			cv.put("isLocked", 0);
			cv.put("packType", servicePack.getPackType().get());
			cv.put("isFailInstall", isFailInstall ? 1 : 0);
			String coreSaveDateLocalized ="";
			// Only CORE packs record the save time in epoch milliseconds; the localized string is
			// used only for the debug log.
			if(servicePack.getPackType().equals(ServicePack.PackType.CORE)){
				Long coreSaveDate = System.currentTimeMillis();
				coreSaveDateLocalized = new Date(coreSaveDate).toString();
				log.d("Save date:" + coreSaveDate + " ->" + coreSaveDateLocalized);			
				cv.put("coreSaveDate", coreSaveDate);
			}
			ContentResolver cr = context.getContentResolver();

			// Replace any existing record for this pack ID
			cr.delete(ContentProvider.URI_PACKS, "id=?", new String[]{servicePack.getId()});			
			
			uri = cr.insert(ContentProvider.URI_PACKS, cv);
		}
		catch(Exception e)
		{
			log.w("Error saving pack details", e);
		}
		return uri;
	}	//savePackDetails()


	/**
	 * Records the pack as active with commit(), which writes synchronously before returning. It
	 * then overwrites the private "pack" file with the pack id in the platform default charset.
	 */
	public static void saveActivePackInfo(ServicePackMts servicePack, Context context, boolean isNewInstall)
	{
		log.d("saveActivePackInfo(): Recording installed packId = " + servicePack.getId());


		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit()
			.putString("packId", servicePack.getId())
			.putString("packName", servicePack.getTitle())
			.putString("packVersion", servicePack.getVersion())
			.putInt("packVersionCode", 0)
			.putString("packPsiId", "MTS")
			.putLong("activationTime", System.currentTimeMillis())
			.putBoolean("isNewInstall", isNewInstall)
			.putBoolean("isDefault", servicePack.isDefaultPack())
			.putBoolean("isLocked", false)
			.commit();

		FileOutputStream writer = null;
		try {
			writer = context.openFileOutput("pack", Context.MODE_PRIVATE);
			writer.write(servicePack.getId().getBytes());
			writer.flush();
			writer.close();
		} 
		catch(Exception e) {
			log.w("Error writing the pack file", e);
		}
	}	//saveActivePackInfo()

	
	/**
	 * Same records as the MTS overload, but taken from PackInfo. It also stores isUpdateAvailable
	 * and closes the file in finally.
	 */
	public static void saveActivePackInfo(Context context, PackInfo packInfo, boolean isNewInstall)
	{
		if (log.isDebugLoggable()) {
			log.d("saveActivePackInfo(): Recording installed packId = " + packInfo.id);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit()
			.putString("packId", packInfo.id)
			.putString("packName", packInfo.name)
			.putString("packVersion", packInfo.version)
			.putInt("packVersionCode", packInfo.versionCode)
			.putString("packPsiId", packInfo.psiId)
			.putLong("activationTime", System.currentTimeMillis())
			.putBoolean("isNewInstall", isNewInstall)
			.putBoolean("isDefault", packInfo.isDefaultPack())
			.putBoolean("isLocked", packInfo.isLocked())
			.putBoolean("isUpdateAvailable", packInfo.isUpdateAvailable())
			.commit();
        
		FileOutputStream writer = null;
        try {
            writer = context.openFileOutput("pack", Context.MODE_PRIVATE);
            writer.write(packInfo.id.getBytes());
            writer.flush();
        } 
        catch(Exception e) {
            log.w("saveActivePackInfo(): Error writing the pack file", e);
        } 
        finally {
        	if(writer != null) {
	        	try{ writer.close();
        		}  catch(IOException ignore) {
        			log.d("saveActivePackInfo(): " + ignore.getMessage());
        		}
	        }
        }					
	}	//saveActivePackInfo()
	
	

	/**
	 * Returns true if all required permissions are requested in this app's manifest
	 */
	private static boolean hasRequirePermission(Collection<? extends String> requiredPermissions)
	{
		
		// Starts true, so a null list, or a failed lookup of this app's own package, counts as all
		// permissions present.
		boolean granted = true;
		if(requiredPermissions != null) {
			
			try {
				// get all permission requested in the manifest.
				PackageInfo info = Util.getApplication().getPackageManager().getPackageInfo(
								  Util.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
			              
				// look for each requiredPermission in the manifest.
				String[] reqPermissions = info.requestedPermissions;
				// Each required permission must match an entry in requestedPermissions exactly.
				// With required [A, B] and manifest [A], B is not found and the result is false.
				for (String requiredPermission : requiredPermissions) {
					// seek this permission
					boolean found = false;
					for (String reqPermission : reqPermissions) {
						if (requiredPermission.equals(reqPermission)) {
							found = true;
							break;
						}
					}
						
					if (!found) {
						granted = false;
						break;
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				log.w("hasRequirePermission()", e);
			}
		}
		
		return granted;
	}	//hasRequirePermission()
	
}	// class MtsServicePackParser
