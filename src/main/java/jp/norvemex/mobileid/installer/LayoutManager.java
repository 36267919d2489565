/*
 * Parses a layout XML document into a Desktop model and hands that model to the launcher facade.
 * LayoutManager.parse builds a Layout, whose parse walks the document one tag name at a time and
 * turns each element into a DesktopItem through the matching Meta helper. Any item that throws is
 * logged and skipped. The helpers share getScreenPriority and parseContainer for placement
 * attributes. apply forwards a parsed Layout's Desktop to the facade, so it needs a Layout whose
 * parse succeeded. Top-level shortcut parsing also writes the shortcut's intent URI into a content
 * provider, keyed by pack id.
 */
package jp.norvemex.mobileid.installer;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * 機能概要：レイアウト定義ファイルlayout.xmlの解析を行う。
 * 		およびレイアウトをDesktopに反映させる機能を持つ。
 * 
 */
public class LayoutManager {
	private static Logger log = Logger.getLogger(LayoutManager.class);
	
	/**
	 * The two maps are exact inverses: screenPriorities turns a "screen" attribute into a
	 * priority, and prioritiesScreen turns a priority back into a screen index. For example,
	 * screen "0" gives priority 3, and priority 3 maps back to screen 0.
	 */
	public static Map<String,Integer> screenPriorities = new HashMap<String,Integer>();
	public static Map<Integer,Integer> prioritiesScreen = new HashMap<Integer,Integer>();
	
	static {
		screenPriorities.put("0",3); 
		screenPriorities.put("1",1); 
		screenPriorities.put("2",0); 
		screenPriorities.put("3",2); 
		screenPriorities.put("4",4); 
		
		prioritiesScreen.put(3,0);
		prioritiesScreen.put(1,1);
		prioritiesScreen.put(0,2);
		prioritiesScreen.put(2,3);
		prioritiesScreen.put(4,4);
	}
	
	/**
	 * A screenpriority attribute wins over screen, and -1 is returned when neither is present. For
	 * example, screen="2" gives 0. A screen value outside "0" to "4" makes get return null, and
	 * unboxing that null throws; the calling loops catch this and skip the item.
	 */
	static int getScreenPriority(Element el) {
		int screenPriority = -1;
		if (el.hasAttribute("screenpriority")) {
			screenPriority = Integer.parseInt(el.getAttribute("screenpriority"));
		} else if (el.hasAttribute("screen")) {
			screenPriority = LayoutManager.screenPriorities.get(el.getAttribute("screen"));
		}
		return screenPriority;
	}
	
	/**
	 * mContext is set once by the constructor and supplies the PackageManager and ContentResolver
	 * to parsing. mFacade is only assigned inside apply.
	 */
	Context mContext;
	IDLauncherFacade mFacade;
	
	public LayoutManager (Context context) {
		mContext = context;
	}

	/**
	 * Returns null rather than a half-filled Layout when Layout.parse reports failure.
	 */
	public Layout parse(InputStream in, String packId){
		Layout layout = new Layout();
		if(!layout.parse(in, mContext, packId))
			return null;
		return layout;
	}
	
	/**
	 * A new facade instance is fetched on every call. A LauncherFacadeException is logged at
	 * warning level and not rethrown, so the caller cannot tell whether the desktop was set.
	 */
	public void apply(Layout layout){
		log.i("Applying layout to desktop");
		
		// Instantiate facade
		mFacade = IDLauncherFacadeFactory.getFacadeInstance();
		try {
			log.i("apply(): LauncherFacade.setNewDesktop()");
			// Passes layout.mDesktop directly, so a Layout that was never parsed passes whatever
			// Desktop it holds, possibly null.
			mFacade.setNewDesktop(layout.mDesktop);
		} catch (LauncherFacadeException e) {
			log.w("Error calling LauncherFacade.setNewDesktop()", e);
		}		
	}
	
	/**
	 * Returns cn as given. AppMeta passes every package/class component through here before it
	 * builds the launch intent.
	 */
	static ComponentName rewriteShortcutTarget(ComponentName cn) {
		return cn;
	}
	
	/**
	 * A missing container attribute and a non-numeric one other than "hotseat" both give -100.
	 * "hotseat" is matched ignoring case, so "HotSeat" also gives -101. A numeric string such as
	 * "5" is stored as 5.
	 */
	static void parseContainer(Element el, DesktopItem item) {
		if (el.hasAttribute("container")) {
			String container = el.getAttribute("container");
			try {				
				// This works if the value is actually an integer
				item.setContainer(Long.parseLong(container));							
			} catch (NumberFormatException e) {
				// If it's not an integer, it might be the special "hotseat" keyword
				if (container.equalsIgnoreCase("hotseat")) {
					item.setContainer(-101);
				} else {
					// Anything else defaults to the desktop
					item.setContainer(-100);
				}
			}
		} else {
			item.setContainer(-100);
		}
	}
	
	/**
	 * 
	 * 機能概要：Desktopの設定をモデルとし、各種XMLから読み込んだ情報からそれぞれの情報を設定する。
	 * 
	 */
	public static class Layout{
		/**
		 * This flag is static, so it is shared by every Layout. parse only ever sets it to true,
		 * so once any layout with a wallpaper or live-wallpaper element parses, it stays true for
		 * the class.
		 */
		public static boolean   wallpaperPresent		= false;
		private String        mDefaultWallpaper;								// layout xml からwallpaper.jpgの位置
		private ComponentName mDefaultLiveWallpaper;							// layout xml からself-installable live wallpaperのcomponent name
		/**
		 * Restricted items are kept here and not added to mDesktop; getRestrictedSpaces exposes
		 * the list.
		 */
		private ArrayList<DesktopItem> mRestrictedDesktopItemList;				// layout xml から
		
		/**
		 * Replaced with a fresh Desktop at the start of each parse call, so a Layout reused for a
		 * second parse drops the first document's items.
		 */
		Desktop mDesktop;
		
		/**
		 * Elements are collected by tag name, in this order: applications, widgets, shortcuts,
		 * search widgets, restricted spaces, folders, then wallpapers. That is also the order
		 * items are added to the Desktop. A failure in one item is caught per element, but a
		 * failure reading or parsing the whole document returns false.
		 */
		public boolean parse (InputStream in, Context context, String packId) {
			
			boolean success = false;
			
			try{
				 mRestrictedDesktopItemList = new ArrayList<DesktopItem>();
				 this.mDesktop = new Desktop();
				 
				 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				 // If the parser rejects these features, the exception is only logged at info
				 // level and parsing continues with the parser's default entity handling.
				 try {
					 // Keep external entities out of the layout document
					 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				 } catch (ParserConfigurationException e) {
					 log.i("External entity features not supported by the XML parser", e);
				 }
				 DocumentBuilder builder = factory.newDocumentBuilder();
				 // getElementsByTagName below returns matching elements at any depth, in document
				 // order. That is why several loops check the parent node to keep only direct
				 // children of the layout element.
				 Document doc = builder.parse(in);
				 NodeList nodes;
				 
				 // App layout:
				 NodeList applications = doc.getElementsByTagName("application");
				 int applicationCount = applications.getLength();
				 for (int i = 0; i < applicationCount; i++) {
					 Element el = (Element) applications.item(i);
					 try {
						 // Applications nested in a folder are skipped here so they are not added
						 // twice; FolderMeta adds them as that folder's children instead.
						 if (!"layout".equals(el.getParentNode().getNodeName())) {
							 // Only parse children of <layout>
							 // (programes in other containers are parsed by FolderMeta)
							continue;
						}
						 
						DesktopItem item = AppMeta.fromElement(el,context.getPackageManager());
						// AppMeta returns null when the intent URI cannot be resolved or no
						// activity matches, so such apps are left out without being logged as
						// invalid.
						if (item == null) continue;
						if (log.isDebugLoggable()) log.d("parse(): Found app: " + item.toString());
						// Add item to the desktop
						mDesktop.addDesktopItem(item);						
					} catch (Exception e) {
						log.i("Skipping invalid item " + el.toString(), e);
					}
				 }

				 nodes = doc.getElementsByTagName("voicemail"); 
	
				 // Widgets:
				 nodes = doc.getElementsByTagName("widget");
				 // Widgets, search widgets and restricted elements have no parent check, so they
				 // are taken from anywhere in the document.
				 int widgetCount = nodes.getLength();
				 for (int i = 0; i < widgetCount; i++) {
					 Element el = (Element) nodes.item(i);
					 try {
						DesktopItem item = WidgetMeta.fromElement(el);
						if (log.isDebugLoggable()) log.d("parse(): Found widget: " + item.getAppWidgetProvider().getClassName());
						// Add item to the desktop
						mDesktop.addDesktopItem(item);
					} catch (Exception e) {
						log.i("Skipping invalid item " + el.toString(), e);
					}
				 }
				 
				 // Shortcuts:
				 nodes = doc.getElementsByTagName("shortcut");
				 int nodesCount = nodes.getLength();
				 for (int i = 0; i < nodesCount; i++) {
					 Element el = (Element) nodes.item(i);
					 // This parent check sits outside the try, unlike the application and folder
					 // loops. getParentNode of an element inside a parsed document is its element
					 // or document parent.
					 if (!"layout".equals(el.getParentNode().getNodeName())) {
						 // Only parse children of <layout>
						 // (programes in other containers are parsed by FolderMeta)
						 continue;
					 }
					 try {
						 // Passing true makes ShortcutMeta read and possibly insert rows through
						 // the ContentResolver while parsing.
						 DesktopItem item = ShortcutMeta.fromElement(el, packId, context, true);
						 if (log.isDebugLoggable()) log.d("parse(): Found shortcut: " + item.getTitle() + " - " + item.getIntent());
						 // Add item to the desktop
						 mDesktop.addDesktopItem(item);
					} catch (Exception e) {
						log.i("Skipping invalid item " + el.toString(), e);
					}
				 }
				 
				 /* Search widgets */
				 nodes = doc.getElementsByTagName("search");
				 nodesCount = nodes.getLength();
				 for (int i = 0; i < nodesCount; i++) {
					 // Search widgets are built inline from screen, x and y only. A missing x or y
					 // makes parseInt throw on the empty string, and the item is skipped.
					 DesktopItem item = new DesktopItem();
					 item.setItemType(ItemType.WIDGET_SEARCH);
					 Element el = (Element) nodes.item(i);
					 try {
						 item.setScreenPriority(getScreenPriority(el));
						 item.setCellX(Integer.parseInt(el.getAttribute("x")));
						 item.setCellY(Integer.parseInt(el.getAttribute("y")));
						 if (log.isDebugLoggable()) log.d("Found search widget");
						 // Add item to the desktop
						 mDesktop.addDesktopItem(item);
					} catch (Exception e) {
						log.i("Skipping invalid item " + el.toString(), e);
					}
				 }
				 
				 /* Restricted spaces (spaces that should not be used for the placement of items) */
				 nodes = doc.getElementsByTagName("restricted");
				 nodesCount = nodes.getLength();
				 for (int i = 0; i < nodesCount; i++) {
					 Element el = (Element) nodes.item(i);
					 try {
						// Restricted items go only to mRestrictedDesktopItemList and never into
						// mDesktop.
						DesktopItem item = RestrictedMeta.fromElement(el);
						this.mRestrictedDesktopItemList.add(item);
						log.i("restrictedDesktopItemList size " + this.mRestrictedDesktopItemList.size());
					 } catch (Exception e) {
					 	log.i("Skipping invalid item " + el.toString(), e);
					 }
				 }		
				 
				 // App folders:
				 nodes = doc.getElementsByTagName("folder");
				 nodesCount = nodes.getLength();
				 for (int i = 0; i < nodesCount; i++) {
					 Element el = (Element) nodes.item(i);
					 
					 try {
						 // Only top-level folders are parsed here. Nested folders are reached
						 // through FolderMeta's recursion.
						 if (!"layout".equals(el.getParentNode().getNodeName())) {
							 // Only parse children of <layout>
							 // (programes in other containers are parsed by FolderMeta)
							 continue;
						 }
						   
						 // Add folder to list
						 DesktopFolder folder = FolderMeta.fromElement(el, context.getPackageManager());
						 log.i("Found folder: " + folder.getTitle());
						 mDesktop.addDesktopItem(folder);								
					 } catch (Exception e) {
						 log.i("Skipping invalid item " + el.toString(), e);
					 }
				 }
				 
				 /* Default wallpaper, the last definition wins */
				 nodes = doc.getElementsByTagName("wallpaper");
				 nodesCount = nodes.getLength();
				 // When several wallpaper elements exist, the last one in document order is used.
				 // For example, with three elements, item(2) is read.
				 if (nodesCount > 0) {
					 if (log.isDebugLoggable()) log.d("Layout.parse(): found 'wallpaper' element in layout.xml");
					 wallpaperPresent = true;
					 Element el = (Element) nodes.item(nodesCount-1);
					 this.setDefaultWallpaper(el.getAttribute("src"));
					 if (nodesCount > 1) {
						 log.w("Ignoring all wallpaper definitions before the last one.");
					 }
				 }
				 
				 /* Check for a live wallpaper */
				 nodes = doc.getElementsByTagName("live-wallpaper");
				 nodesCount = nodes.getLength();
				 if (nodesCount > 0) {
					 if (log.isDebugLoggable()) log.d("Layout.parse(): found 'live-wallpaper' element in layout.xml");
					 wallpaperPresent = true;
					 Element el = (Element) nodes.item(nodesCount-1);
					 // getAttribute returns an empty string for a missing attribute, so the null
					 // check in setDefaultLiveWallpaper does not fire for missing package or
					 // class. A ComponentName with empty parts is stored instead.
					 this.setDefaultLiveWallpaper(el.getAttribute("package"), el.getAttribute("class"));
					 if (nodesCount > 1) {
						 log.w("Ignoring all wallpaper definitions before the last one.");
					 }
				 }
				 
				 // Reached only if no exception escaped the per-item catches; the wallpaper steps
				 // have no per-item catch of their own.
				 success = true;
			 } catch (IOException e) {
				 log.w("Error reading layout.xml file", e);
			 } catch (ParserConfigurationException e) {
				 log.w("Error creating XML parcer", e);
			 } catch (FactoryConfigurationError e) {
				 log.w("Error creating XML parcer", e);
			 } catch (SAXException e) {
				 log.w("Error parsing layout.xml", e);
			 }
			 catch (RuntimeException e){
				 log.w("Error parsing layout.xml", e);
			 }
			 catch (Exception e){
				 log.w("Error adding desktop item", e);
			 }
			 
			 return success;
		}
		
		public String getDefaultWallpaper() {
			return mDefaultWallpaper;
		}
		
		public void setDefaultWallpaper(String defaultWallpaper) {
			this.mDefaultWallpaper = defaultWallpaper;
		}
		
		public ComponentName getDefaultLiveWallpaper() {
			return mDefaultLiveWallpaper;
		}

		/**
		 * Throws IllegalArgumentException when either part is null, before any ComponentName is
		 * built; the previous value is then kept.
		 */
		public void setDefaultLiveWallpaper(String pkg, String cls) {
			if (pkg == null || cls == null)
			{
				throw new IllegalArgumentException("pkg [" + pkg + "] or cls [" + cls + "] is null");
			}
			
			this.mDefaultLiveWallpaper = new ComponentName(pkg, cls);
		}
		
		/**
		 * Returns the live list rather than a copy, and returns null before the first parse call.
		 */
		public List<DesktopItem> getRestrictedSpaces() {
			return mRestrictedDesktopItemList;
		}

		public Desktop getDesktop(){
			return mDesktop;
		}

		public void setDesktop(Desktop desktop){
			this.mDesktop = desktop;
		}
	}
	
	/**
	 * 
	 * 機能概要：人間用Bookmarkクラス
	 * 
	 */
	public static class Bookmark{
		private String title;
		private String url;
		
		/**
		 * Values are routed through the setters, so any change to the setters also applies to
		 * construction.
		 */
		public Bookmark(String title, String url) {
			setTitle(title);
			setUrl(url);
		}
		
		@Override
		public String toString() {
			// For example, title "A" and url "u" give: [bookmark] title='A' url='u'.
			return String.format("[bookmark] title='%s' url='%s'", getTitle(), getUrl()); 
		}
		
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
	}
	
	/**
	 * A plain holder for a ringtone's path, title, MIME type and its ringtone, alarm and
	 * notification roles and defaults.
	 */
	public static class RingtoneMeta{

		private String path;
		private String title;
		private String mimeType;
		private boolean isRingtone;
		private boolean isDefaultRingtone;
		private boolean isAlarm;
		private boolean isDefaultAlarm;
		private boolean isNotification;
		private boolean isDefaultNotification;		
		
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getMimeType() {
			return mimeType;
		}
		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		public boolean isRingtone() {
			return isRingtone;
		}
		public void setRingtone(boolean isRingtone) {
			this.isRingtone = isRingtone;
			
		}
		public boolean isDefaultRingtone() {
			return isDefaultRingtone;
		}
		public void setDefaultRingtone(boolean isDefaultRingtone) {
			this.isDefaultRingtone = isDefaultRingtone;
		}
		public boolean isAlarm() {
			return isAlarm;
		}
		public void setAlarm(boolean isAlarm) {
			this.isAlarm = isAlarm;
		}
		public boolean isDefaultAlarm() {
			return isDefaultAlarm;
		}
		public void setDefaultAlarm(boolean isDefaultAlarm) {
			this.isDefaultAlarm = isDefaultAlarm;
		}
		public boolean isNotification() {
			return isNotification;
		}
		public void setNotification(boolean isNotification) {
			this.isNotification = isNotification;
		}
		public boolean isDefaultNotification() {
			return isDefaultNotification;
		}
		public void setDefaultNotification(boolean isDefaultNorification) {
			this.isDefaultNotification = isDefaultNorification;
		}
		
		@Override
		public String toString() {
			// The path field is not included in this text.
			StringBuilder sb = new StringBuilder();
			
			sb.append("RingtoneMeta")
			.append(" title = ").append(this.title)
			.append(",mimetype = ").append(this.mimeType)
			.append(",isRingTone = ").append(this.isRingtone)
			.append(",isDefaultRingtone = ").append(this.isDefaultRingtone)
			.append(",isNotification = ").append(this.isNotification)
			.append(",isDefaultNotification = ").append(this.isDefaultNotification)
			.append(",isAlarm = ").append(this.isAlarm)
			.append(",isDefaultAlarm = ").append(this.isDefaultAlarm);
		
			return sb.toString();
			
		}
			
		
	}
	
	/**
	 * Implementers report TYPE_APPLICATION or TYPE_SHORTCUT; RestrictedMeta also reports
	 * TYPE_APPLICATION.
	 */
	static interface Folderable {
		public static final int TYPE_APPLICATION = 0;
		public static final int TYPE_SHORTCUT = 1;
		int getType();
	}
	
	static class AppMeta implements Folderable {
		
		public int getType() {
			return TYPE_APPLICATION;
		}
		
		/**
		 * Returns null when the target cannot be resolved, which callers treat as "not installed,
		 * skip". Missing or non-numeric x, y, w, h or priority values throw NumberFormatException
		 * instead, and callers turn that into a skipped item.
		 */
		static DesktopItem fromElement(Element el, PackageManager pm) {
			DesktopItem item = new DesktopItem();
			item.setItemType(ItemType.APPLICATION);
			
			// Get container
			LayoutManager.parseContainer(el, item);
			
			// Get x+y
			item.setScreenPriority(getScreenPriority(el));
			item.setCellX(Integer.parseInt(el.getAttribute("x")));
			item.setCellY(Integer.parseInt(el.getAttribute("y")));
			// getAttribute gives "" when w is absent, so the span defaults to 1. For example,
			// w="2" gives spanX 2, and no w gives 1.
			String w = el.getAttribute("w");
			if (w != null && w.length() > 0){
				item.setSpanX(Integer.parseInt(w));
			}
			else{
				item.setSpanX(1);
			}
			
			String h = el.getAttribute("h");
			if (h != null && h.length() > 0){
				item.setSpanY(Integer.parseInt(h));
			}
			else{
				item.setSpanY(1);
			}
			
			// Get intent:
			String intent = el.getAttribute("intent").trim();
			// An intent attribute takes precedence over the package and class attributes.
			Intent launchIntent = null;
			if (intent.length() > 0) {
				// Try to allow URIs
				try {
					// Any failure in this block returns null, including an unparsable URI and a
					// URI with no resolving activity. In the second case preferred stays null, and
					// the dereference on the next lines throws into this catch.
					launchIntent = Intent.parseUri(intent, 0);
					// Set PKG and CLS (for launching apps from other containers)
					List<ResolveInfo> activities = pm.queryIntentActivities(launchIntent, 0);
			        ResolveInfo preferred = null;
			        // Picks the activity with the highest preferredOrder; on a tie the earlier
			        // entry in the query result is kept.
			        for (ResolveInfo ri : activities) {
			            if (preferred==null || ri.preferredOrder>preferred.preferredOrder) preferred=ri;
			        }
			        // Pins the resolved activity's package and class onto the intent, so later
			        // resolution goes to that exact component.
			        launchIntent.setClassName(preferred.activityInfo.packageName, preferred.activityInfo.name);
				} catch (Exception e) {
					log.i("Could not parse the intent URI, skipping it.: " + intent, e);
					return null;
				}
			} else {
				// Set component
				String pkg = el.getAttribute("package").trim();
				String cls = el.getAttribute("class").trim();
				// A class starting with "." is treated as relative to the package. For example,
				// pkg "a.b" and cls ".C" give "a.b.C".
				if (cls != null && cls.startsWith(".")){
					cls = pkg + cls;
				}
				
				ComponentName componentName = rewriteShortcutTarget(new ComponentName(pkg, cls));
				
				launchIntent = new Intent();
				launchIntent.setComponent(componentName);
			}
			
			// The empty-string test relies on getAttribute returning "" for an absent attribute; a
			// non-numeric value throws and the item is skipped.
			String priority = el.getAttribute("priority");
			if(!priority.equals("")){
	    		item.setPriority(Integer.parseInt(el.getAttribute("priority")));
	    	} 
			
			// setFlags replaces any flags that came from the parsed URI.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// The flagged intent is resolved again, for both the URI path and the component path.
			// An empty result means nothing on the device handles it.
			List<ResolveInfo> ris = pm.queryIntentActivities(launchIntent, 0);
			
			// Ignore items that aren't installed
			if (ris.isEmpty()) {
				// No activity found for intent! Skipping item.
				log.w("LayoutManager: Could not find an activity for Intent URI: " + launchIntent.toUri(0));
				item = null;
			} else {
				item.setIntent(launchIntent.toUri(0));					
			}			
			
			return item;
		}
		
	}
	
	static class FolderMeta {
		/**
		 * Builds a folder and its children recursively from the element's direct child elements.
		 * An exception from a nested folder is not caught here, so it propagates and the enclosing
		 * folder is dropped by Layout.parse.
		 */
		static DesktopFolder fromElement(Element el, PackageManager pm) {

			DesktopFolder folder = new DesktopFolder();	
			
			// Get container
			LayoutManager.parseContainer(el, folder);
	    	
	    	folder.setItemType(ItemType.FOLDER);
	    	
	    	// Get x+y
			folder.setScreenPriority(LayoutManager.getScreenPriority(el));
	    	folder.setCellX(Integer.parseInt(el.getAttribute("x")));
	    	folder.setCellY(Integer.parseInt(el.getAttribute("y")));
	    	String w = el.getAttribute("w");
			if (w != null && w.length() > 0){
				folder.setSpanX(Integer.parseInt(w));
			}
			else{
				folder.setSpanX(1);
			}
			
			String h = el.getAttribute("h");
			if (h != null && h.length() > 0){
				folder.setSpanY(Integer.parseInt(h));
			}
			else{
				folder.setSpanY(1);
			}
	    	
	    	// label and icon:
	    	String label = el.getAttribute("title");
	    	folder.setTitle(label);
	    	
	    	folder.setIconPackage(el.getAttribute("iconPackage"));
			folder.setIconResource(el.getAttribute("icon"));
			// An icon starting with ":" is prefixed with the icon package. For example,
			// iconPackage "p" and icon ":x" give "p:x".
			if (folder.getIconResource() != null
					&& folder.getIconPackage() != null
					&& folder.getIconResource().startsWith(":")) {
				folder.setIconResource(folder.getIconPackage()
						+ folder.getIconResource());
			}
			
			// getChildNodes includes text and comment nodes, which the ELEMENT_NODE test filters
			// out. Only direct children are visited here.
			NodeList itemNodes = el.getChildNodes();
			for (int j = 0; j < itemNodes.getLength(); j++) {
				Node itemNode = itemNodes.item(j);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
					final Element child = (Element)itemNode;
					if ("application".equals(child.getNodeName())) {
						try {
							// AppMeta.fromElement is called once for the null test and again for
							// the child that is added, so each application is resolved twice
							// against the PackageManager.
							if (AppMeta.fromElement(child, pm) != null) {
								folder.addChild(AppMeta.fromElement(child, pm));
							}
						} catch (Exception e) {
							// Skip folder item							
							log.i("Skipping invalid application element", e);
						}
					} else if ("shortcut".equals(child.getNodeName())) {
						try {
							// Passing false with a null context and an empty pack id keeps
							// ShortcutMeta away from the ContentResolver, so folder shortcuts are
							// never recorded in the provider.
							folder.addChild(ShortcutMeta.fromElement(child, "", null, false));
						} catch (Exception e) {
							// Skip folder item
							log.i("Skipping invalid application element", e);
						}
					} else if ("folder".equals(child.getNodeName())) {
						folder.addChild(fromElement(child, pm));
					}
				}
			}
			
			String priority = el.getAttribute("priority");
			if(!priority.equals("")){
	    		folder.setPriority(Integer.parseInt(el.getAttribute("priority")));
	    	} 
			
			return folder;
		}
	}
	
	static class ShortcutMeta implements Folderable {
		@Override
		public int getType() {
			return TYPE_SHORTCUT;
		}
		
		/**
		 * When uriList is true, context and packId are required. Shortcuts never fail resolution
		 * here, since their intent is stored as raw text without being checked against installed
		 * activities.
		 */
		static DesktopItem fromElement(Element el, String packId, Context context, boolean uriList) {
			DesktopItem item = new DesktopItem();
			
			// Get container
			LayoutManager.parseContainer(el, item);
			
			// Put into new item
			item.setItemType(ItemType.SHORTCUT);
			item.setShortcut(true);
			
			// Get x+y
			item.setScreenPriority(getScreenPriority(el));
			item.setCellX(Integer.parseInt(el.getAttribute("x")));
			item.setCellY(Integer.parseInt(el.getAttribute("y")));
			String w = el.getAttribute("w");
			if (w != null && w.length() > 0){
				item.setSpanX(Integer.parseInt(w));
			}
			else{
				item.setSpanX(1);
			}
			
			String h = el.getAttribute("h");
			if (h != null && h.length() > 0){
				item.setSpanY(Integer.parseInt(h));
			}
			else{
				item.setSpanY(1);
			}
			
			// Load label/icon/intent:
			String label = el.getAttribute("title");
			// The intent string is not trimmed here, unlike in AppMeta, so it is stored and
			// compared exactly as written.
			String intentURI = el.getAttribute("intent");
			
			if(uriList){
				//Get the list of URIs from the database and write it in an arrayList
				
				Cursor c = context.getContentResolver().query(ContentProvider.URI, new String[] {"path"}, "packId=?", new String[] {packId},	"");  
            	// Collects every stored path for this pack id, so a shortcut whose URI is already
            	// recorded is not inserted again on a later parse.
            	ArrayList<String> listUri = new ArrayList<String>();
            	final int PATH_COLUMN = c.getColumnIndex("path");
            	if(c.moveToFirst()){
            		do{
            			listUri.add(c.getString(PATH_COLUMN));
            			if (log.isVerboseLoggable()) log.v("fromElement(): cursor row PATH = "+c.getString(PATH_COLUMN));
            		}while(c.moveToNext());
            	}
            	c.close();
            	
            	//Check if the URI from layout.xml is stored or not 
            	if(!listUri.contains(intentURI)){
			
            		//Insert a new shortcut in widget table
            		ContentValues values = new ContentValues();
            		// The insert runs before title, icon and priority are applied to the item, so
            		// a later failure, such as a bad priority value, still leaves the new row in
            		// place while the item itself is skipped.
            		values.put("title", label);
            		values.put("packId", packId);
            		values.put("itemType", 7);
            		values.put("iconPackage", el.getAttribute("iconPackage"));
            		values.put("iconResource", el.getAttribute("icon"));
            		values.put("path", intentURI);
            		context.getContentResolver().insert(ContentProvider.URI, values);
            	}
			}
			
			// The icon handling below repeats FolderMeta's ":" prefix rule for shortcut icons.
			item.setIntent(intentURI);	
			item.setTitle(label);
			item.setIconPackage(el.getAttribute("iconPackage"));
			item.setIconResource(el.getAttribute("icon"));
			if (item.getIconResource() != null
					&& item.getIconPackage() != null
					&& item.getIconResource().startsWith(":")) {
				item.setIconResource(item.getIconPackage()
						+ item.getIconResource());
			}
					
			String priority = el.getAttribute("priority");
			if(!priority.equals("")){
	    		item.setPriority(Integer.parseInt(el.getAttribute("priority")));
	    	}
			
			return item;
		}
	}
	
	
	public static class WidgetMeta {
		/**
		 * Unlike the other helpers, this ignores any container attribute and always places the
		 * widget in container -100. Its w and h attributes are required: an absent one makes
		 * parseInt throw on "", and the widget is skipped.
		 */
		static DesktopItem fromElement(Element el) {

			DesktopItem item = new DesktopItem();
			item.setContainer(-100);
			
			// Set type
			item.setItemType(ItemType.APPWIDGET);
			
			// Parse
			item.setScreenPriority(getScreenPriority(el));
			item.setCellX(Integer.parseInt(el.getAttribute("x")));
			item.setCellY(Integer.parseInt(el.getAttribute("y")));
			item.setSpanX(Integer.parseInt(el.getAttribute("w")));
			item.setSpanY(Integer.parseInt(el.getAttribute("h")));
			
			// Set provider
	    	String pkg = el.getAttribute("package");
	    	String cls = el.getAttribute("class");
	    	// The class name may be relative to the package, as in AppMeta; getAttribute never
	    	// yields null, so the null test always passes.
	    	if (cls != null && cls.startsWith(".")){
	    		cls = pkg + cls;
	    	}

			item.setAppWidgetProvider(new ComponentName(pkg, cls));

			String priority = el.getAttribute("priority");
			if(!priority.equals("")){
	    		item.setPriority(Integer.parseInt(el.getAttribute("priority")));
	    	}
			
			return item;
		}
	}

	static class RestrictedMeta implements Folderable {
		
		public int getType() {
			return TYPE_APPLICATION;
		}
		
		/**
		 * Every attribute here is optional. A missing w or h leaves that span unset, and a missing
		 * x or y becomes -1.
		 */
		static DesktopItem fromElement(Element el) {
			DesktopItem item = new DesktopItem();
			item.setItemType(ItemType.RESTRICTED);
			
			LayoutManager.parseContainer(el, item);
			
			if (!el.getAttribute("w").equals("")) {
				item.setSpanX(Integer.parseInt(el.getAttribute("w")));
			}			
			if (!el.getAttribute("h").equals("")) {
				item.setSpanY(Integer.parseInt(el.getAttribute("h")));
			}
			item.setScreenPriority(getScreenPriority(el));
			// -1 marks an unspecified cell, distinct from a real cell index, which starts at 0.
			if (!el.getAttribute("x").equals("")){
				item.setCellX(Integer.parseInt(el.getAttribute("x")));
			}
			else{
				item.setCellX(-1);
			}
			
			if (!el.getAttribute("y").equals("")){
				item.setCellY(Integer.parseInt(el.getAttribute("y")));
			}
			else{
				item.setCellY(-1);
			}
			
			return item;
		}
	}
}
