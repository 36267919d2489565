/*
 * Reads a layout XML stream into a Desktop model of applications, a voicemail entry, widgets,
 * shortcuts, search widgets, folders and a wallpaper path, then hands that model to the launcher
 * facade. parse builds a Layout, whose own parse walks the DOM tag by tag and turns each element
 * into a desktop item through the nested meta classes' fromElement helpers. An element that fails
 * to convert is logged and skipped. apply needs a Layout that parsed successfully, because it
 * passes that Layout's desktop straight to the facade from the factory. The two static maps
 * translate between screen attributes and screen priorities for every element kind.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.launcher.IDLauncherFacade;
import com.evdaro.w.installer.launcher.IDLauncherFacadeFactory;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.ItemType;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LayoutManager {
	
	private static Logger log = Logger.getLogger(LayoutManager.class);

	/**
	 * Maps a screen attribute string to a screen priority, and prioritiesScreen below is its exact
	 * inverse: screen "2" gives priority 0, and priority 0 gives back screen 2. Both maps must be
	 * edited together or the round trip breaks.
	 */
	public static Map<String, Integer> screenPriorities = new HashMap<String, Integer>();

	public static Map<Integer, Integer> prioritiesScreen = new HashMap<Integer, Integer>();

	static {
		screenPriorities.put("0", 3);
		screenPriorities.put("1", 1);
		screenPriorities.put("2", 0);
		screenPriorities.put("3", 2);
		screenPriorities.put("4", 4);

		prioritiesScreen.put(3, 0);
		prioritiesScreen.put(1, 1);
		prioritiesScreen.put(0, 2);
		prioritiesScreen.put(2, 3);
		prioritiesScreen.put(4, 4);
	}

	/**
	 * An explicit screenpriority attribute wins over screen, and with neither the result is -1. A
	 * screen value outside the five map keys returns null, and unboxing it throws
	 * NullPointerException. A non-numeric screenpriority throws NumberFormatException. The
	 * callers' catch blocks turn either exception into a skipped element.
	 */
	static int getScreenPriority(Element e) {
		int screenPriority = -1;
		if (e.hasAttribute("screenpriority")) {
			screenPriority = Integer.parseInt(e.getAttribute("screenpriority"));
		} else if (e.hasAttribute("screen")) {
			screenPriority = screenPriorities.get(e.getAttribute("screen"));
		}
		return screenPriority;
	}

	Activity mContext;

	static class WidgetMeta {
		int x;
		int y;
		int w;
		int h;
		int screen;
		String packageName;
		String className;

		/**
		 * x, y, w and h are all required: DOM getAttribute returns an empty string for a missing
		 * attribute, and parseInt then throws. A class starting with "." is relative to the
		 * package, so package "a.b" and class ".W" give "a.b.W".
		 */
		static DesktopItem fromElement(Element e) {
			DesktopItem w = new DesktopItem();
			w.setItemType(ItemType.APPWIDGET);
			w.setScreenPriority(getScreenPriority(e));
			w.setCellX(Integer.parseInt(e.getAttribute("x")));
			w.setCellY(Integer.parseInt(e.getAttribute("y")));
			w.setSpanX(Integer.parseInt(e.getAttribute("w")));
			w.setSpanY(Integer.parseInt(e.getAttribute("h")));

			String pkg = e.getAttribute("package");
			String cls = e.getAttribute("class");

			if (null != cls && cls.startsWith(".")) {
				cls = pkg + cls;
			}

			w.setAppWidgetProvider(new ComponentName(pkg, cls));
			return w;
		}
	}

	static class SearchWidgetMeta {
		int x;
		int y;
		int screen;
	}

	public LayoutManager(Activity context) {
		mContext = context;
	}

	/**
	 * Returns null instead of a partly filled layout when parsing reports failure, so callers must
	 * check the result before calling apply.
	 */
	public Layout parse(InputStream is) {
		Layout l = new Layout();
		if (!l.parse(is, mContext)) {
			l = null;
		}
		return l;
	}

	/**
	 * Assigned only by apply, from the factory's shared instance.
	 */
	IDLauncherFacade mFacade;

	/**
	 * A LauncherFacadeException from setNewDesktop is logged and not rethrown, so the caller
	 * cannot tell whether the desktop was replaced.
	 */
	public void apply(Layout l) {
		log.d("Applying layout to desktop");
		mFacade = IDLauncherFacadeFactory.getFacadeInstance();
		try {
			log.d("apply(): LauncherFacade.setNewDesktop()");
			mFacade.setNewDesktop(l.desktop);
		} catch (LauncherFacadeException e) {
			log.e("Error calling LauncherFacade.setNewDesktop()", e);
		}
	}

	/**
	 * Unlike the XML path, the screen argument is stored directly as the screen priority and is
	 * not converted through screenPriorities. The item is added with the facade's no-notify call,
	 * and failures are only logged.
	 */
	public static void addAppWidgetWithLightContext(int screen, int x, int y, int spanX, int spanY,
			ComponentName cn) {

		DesktopItem di = new DesktopItem();
		di.setItemType(ItemType.APPWIDGET);
		di.setScreenPriority(screen);
		di.setCellX(x);
		di.setCellY(y);
		di.setSpanX(spanX);
		di.setSpanY(spanY);
		di.setAppWidgetProvider(cn);
		
		try {
			IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
			log.d("addAppWidgetWithLightContext(): LauncherFacade.addDesktopItemNoNotify()");
			facade.addDesktopItemNoNotify(di);
		} catch (LauncherFacadeException e) {
			log.e("Error adding Widget", e);
		}

	}

	static class ShortcutMeta implements Folderable {
		int x;
		int y;
		int w;
		int h;
		int screen;
		String intent;
		String icon;
		String title;
		String iconPackage;

		@Override
		public int getType() {
			return TYPE_SHORTCUT;
		}

		/**
		 * Width and height are optional and default to 1 when the attribute is missing, because it
		 * then reads as an empty string. An icon beginning with ":" is prefixed with iconPackage:
		 * iconPackage "p" and icon ":drawable/i" give "p:drawable/i". The intent string is stored
		 * as written, without parsing or resolving.
		 */
		static DesktopItem fromElement(Element e) {
			DesktopItem m = new DesktopItem();
			m.setItemType(ItemType.SHORTCUT);
			m.setShortcut(true);
			m.setScreenPriority(getScreenPriority(e));
			m.setCellX(Integer.parseInt(e.getAttribute("x")));
			m.setCellY(Integer.parseInt(e.getAttribute("y")));

			String span = e.getAttribute("w");
			if (null != span && span.length() > 0) {
				m.setSpanX(Integer.parseInt(span));
			} else {
				m.setSpanX(1);
			}

			span = e.getAttribute("h");
			if (null != span && span.length() > 0) {
				m.setSpanY(Integer.parseInt(span));
			} else {
				m.setSpanY(1);
			}

			m.setIntent(e.getAttribute("intent"));

			m.setTitle(e.getAttribute("title"));
			m.setIconPackage(e.getAttribute("iconPackage"));
			m.setIconResource(e.getAttribute("icon"));

			if (m.getIconResource() != null && m.getIconPackage() != null
					&& m.getIconResource().startsWith(":")) {
				m.setIconResource(m.getIconPackage() + m.getIconResource());
			}
			return m;
		}
	}

	static class FolderMeta {
		ArrayList<Folderable> items;
		int x;
		int y;
		int screen;
		String title;
		String icon;
		String iconPackage;
		int w;
		int h;

		/**
		 * Spans and icon follow the same rules as shortcuts. Only direct element children named
		 * application or shortcut become folder children; text nodes and other tags are ignored.
		 * Each child is converted inside its own try, so one bad entry is logged without losing
		 * the folder. Application children that resolve to no activity come back null and are left
		 * out.
		 */
		static DesktopFolder fromElement(Element e, PackageManager pm) {
			DesktopFolder m = new DesktopFolder();
			m.setItemType(ItemType.FOLDER);
			m.setScreenPriority(getScreenPriority(e));
			m.setCellX(Integer.parseInt(e.getAttribute("x")));
			m.setCellY(Integer.parseInt(e.getAttribute("y")));

			String span = e.getAttribute("w");
			if (null != span && span.length() > 0) {
				m.setSpanX(Integer.parseInt(span));
			} else {
				m.setSpanX(1);
			}

			span = e.getAttribute("h");
			if (null != span && span.length() > 0) {
				m.setSpanY(Integer.parseInt(span));
			} else {
				m.setSpanY(1);
			}

			m.setTitle(e.getAttribute("title"));
			m.setIconPackage(e.getAttribute("iconPackage"));
			m.setIconResource(e.getAttribute("icon"));

			if (m.getIconResource() != null && m.getIconPackage() != null
					&& m.getIconResource().startsWith(":")) {
				m.setIconResource(m.getIconPackage() + m.getIconResource());
			}

			NodeList nl = e.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) n;
					if ("application".equals(child.getNodeName())) {
						try {
							DesktopItem di = AppMeta.fromElement(child, pm);
							if (di != null) {
								m.addChild(AppMeta.fromElement(child, pm));
							}
						} catch (Exception ex) {
							log.w("Skipping invalid application element", ex);
						}
					} else if ("shortcut".equals(child.getNodeName())) {
						try {
							m.addChild(ShortcutMeta.fromElement(child));
						} catch (Exception ex) {
							log.w("Skipping invalid application element", ex);
						}
					}
				}
			}
			return m;
		}
	}

	/**
	 * Type tag that tells application metas and shortcut metas apart when they are held together
	 * as folder contents.
	 */
	interface Folderable {
		public static final int TYPE_APPLICATION = 0;
		public static final int TYPE_SHORTCUT = 1;
		
		public int getType();
	}

	static class AppMeta implements Folderable {
		int x;
		int y;
		int w;
		int h;
		int screen;
		String intent;
		String packageName;
		String className;
		String title;

		@Override
		public int getType() {
			return TYPE_APPLICATION;
		}

		/**
		 * The launch target comes from one of two sources. A non-blank intent URI is parsed and
		 * resolved through the package manager, and the intent is then pinned to the chosen
		 * activity's class. Any exception on that path, including a bad URI, returns null. With no
		 * intent, package and class (a leading "." expanded) build an explicit component instead.
		 */
		static DesktopItem fromElement(Element e, PackageManager pm) {
			DesktopItem app = new DesktopItem();
			app.setItemType(ItemType.APPLICATION);
			app.setScreenPriority(getScreenPriority(e));
			app.setCellX(Integer.parseInt(e.getAttribute("x")));
			app.setCellY(Integer.parseInt(e.getAttribute("y")));
			String span = e.getAttribute("w");
			if (null != span && span.length() > 0) {
				app.setSpanX(Integer.parseInt(span));
			} else {
				app.setSpanX(1);
			}

			span = e.getAttribute("h");
			if (null != span && span.length() > 0) {
				app.setSpanY(Integer.parseInt(span));
			} else {
				app.setSpanY(1);
			}

			Intent i = null;
			String intent = e.getAttribute("intent").trim();

			if (intent.length() > 0) {
				try {
					i = Intent.parseUri(intent, 0);

					List<ResolveInfo> riList = pm.queryIntentActivities(i, 0);

					ResolveInfo dri = null;

					for (ResolveInfo ri : riList) {
						if (dri == null) {
							dri = ri;
						} else {
							// The comparison is strict, so on equal preferredOrder the earliest
							// entry in the query result is kept.
							if (ri.preferredOrder > dri.preferredOrder) {
								dri = ri;
							}
						}
					}

					// Pinning the class makes the stored intent start exactly this activity rather
					// than matching whatever resolves at launch time.
					i.setClassName(dri.activityInfo.packageName, dri.activityInfo.name);

				} catch (Exception ex) {
					log.w("Could not parse the intent URI, skipping it.: " + intent, ex);
					return null;
				}
			} else {
				String pkg = e.getAttribute("package").trim();
				String cls = e.getAttribute("class").trim();
				if (null != cls && cls.startsWith(".")) {
					cls = pkg + cls;
				}

				ComponentName cn = rewriteShortcutTarget(new ComponentName(pkg, cls));

				i = new Intent();
				i.setComponent(cn);
			}

			// Launch as a new task, like a launcher icon
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// Final check that the intent resolves at least to one activity
			List<ResolveInfo> riList = pm.queryIntentActivities(i, 0);
			// No matching activity means the target is not installed. The method returns null,
			// which every caller treats as "skip this item".
			if (riList.isEmpty()) {
				log.w("LayoutManager: Could not find an activity for Intent URI: " + i.toUri(0));
				app = null;
			} else {
				app.setIntent(i.toUri(0));
			}

			return app;
		}

	}

	static class RingtoneMeta {
		boolean isDefaultRingtone;
		boolean isDefaultNotification;
		boolean isDefaultAlarm;
		String path;
		String title;
		boolean isRingtone;
		boolean isNotification;
		boolean isAlarm;
		String mimeType;
	}

	/**
	 * Holds the outcome of one parse: the desktop being built and the src of the chosen wallpaper.
	 */
	static class Layout {
		String mDefaultWallpaper;
		Desktop desktop;

		/**
		 * Items are added in a fixed order: top-level applications, the voicemail entry, widgets,
		 * top-level shortcuts, search widgets, folders, then the wallpaper. Per-element errors are
		 * caught inside each loop. Only XML setup, I/O, SAX or an uncaught runtime error aborts
		 * the whole parse, and the method then returns false.
		 */
		public boolean parse(InputStream is, Context context) {
			boolean success = false;
			try {
				desktop = new Desktop();

				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = db.parse(is);

				// getElementsByTagName returns matches at any depth, including applications inside
				// folders. The parent check below keeps only direct children of layout, so folder
				// contents are not also placed on the desktop.
				NodeList nl = doc.getElementsByTagName("application");
				int n = nl.getLength();
				for (int i = 0; i < n; i++) {
					Element top = (Element) nl.item(i);
					try {
						// A missing or malformed attribute inside this block is caught per
						// element, so later applications are still read.
						if ("layout".equals(top.getParentNode().getNodeName())) {
							DesktopItem app = AppMeta.fromElement(top, context.getPackageManager());

							if (app != null) {
								log.d("Found app: " + app.getIntent());
								desktop.addDesktopItem(app);
							}
						}
					} catch (Exception ie) {
						log.w("Skipping invalid item " + top.toString(), ie);
					}
				}

                nl = doc.getElementsByTagName("voicemail");
                DesktopItem vm = parseVoicemail(context, nl);
                if (null != vm) {
                    desktop.addDesktopItem(vm);
                }

				// Widget, search and folder elements have no parent check, so they are collected
				// wherever they appear in the document.
				nl = doc.getElementsByTagName("widget");
				n = nl.getLength();
				for (int i = 0; i < n; i++) {
					Element top = (Element) nl.item(i);

					try {
						DesktopItem w = WidgetMeta.fromElement(top);
						log.d("Found widget: " + w.getAppWidgetProvider().getClassName());
						desktop.addDesktopItem(w);
					} catch (Exception ie) {
						log.w("Skipping invalid item " + top.toString(), ie);
					}

				}

				nl = doc.getElementsByTagName("shortcut");
				n = nl.getLength();
				for (int i = 0; i < n; i++) {
					Element top = (Element) nl.item(i);
					// Same top-level filter as for applications, so shortcuts inside folders are
					// added only as folder children.
					if ("layout".equals(top.getParentNode().getNodeName())) {
						try {

							DesktopItem m = ShortcutMeta.fromElement(top);
							log.d("Found shortcut: " + m.getIntent());
							desktop.addDesktopItem(m);
						} catch (Exception ie) {
							log.w("Skipping invalid item " + top.toString(), ie);
						}
					}
				}

				nl = doc.getElementsByTagName("search");
				n = nl.getLength();
				for (int i = 0; i < n; i++) {
					// A search widget reads only position and screen; no span is set here.
					DesktopItem m = new DesktopItem();
					m.setItemType(ItemType.WIDGET_SEARCH);

					Element top = (Element) nl.item(i);
					try {

						m.setScreenPriority(getScreenPriority(top));
						m.setCellX(Integer.parseInt(top.getAttribute("x")));
						m.setCellY(Integer.parseInt(top.getAttribute("y")));

						log.d("Found search widget");
						desktop.addDesktopItem(m);
					} catch (Exception ie) {
						log.w("Skipping invalid item " + top.toString(), ie);
					}
				}

				nl = doc.getElementsByTagName("folder");
				n = nl.getLength();
				for (int i = 0; i < n; i++) {
					Element top = (Element) nl.item(i);
					try {
						DesktopFolder m = FolderMeta.fromElement(top, context.getPackageManager());
						log.d("Found folder: " + m.getTitle());
						desktop.addDesktopItem(m);
					} catch (Exception ie) {
						log.w("Skipping invalid item " + top.toString(), ie);
					}
				}

				nl = doc.getElementsByTagName("wallpaper");
				n = nl.getLength();
				if (n > 0) {
					// Only the last wallpaper element counts. A missing src attribute leaves an
					// empty string rather than null.
					mDefaultWallpaper = ((Element) nl.item(n - 1)).getAttribute("src");
					if (n > 1) {
						log.w("Ignoring all wallpaper definitions before the last one.");
					}
				}

				success = true;
			} catch (IOException e) {
				log.e("Error reading layout.xml file", e);
			} catch (ParserConfigurationException e) {
				log.e("Error creating XML parcer", e);
			} catch (FactoryConfigurationError e) {
				log.e("Error creating XML parcer", e);
			} catch (SAXException e) {
				log.e("Error parsing layout.xml", e);
			} catch (RuntimeException e) {
				log.e("Error parsing layout.xml", e);
			}
			return success;
		}

        /**
         * Returns the first voicemail element that converts, so at most one voicemail item is
         * added. When the first package is installed, the widget is chosen if the property reports
         * 1 or -1, and the app shortcut otherwise. When it is not installed, the second package is
         * checked, and if that is missing too, NameNotFoundException moves on to the next element.
         */
        private DesktopItem parseVoicemail(Context context, NodeList nl) {
            int n = nl.getLength();
            for (int i = 0; i < n; i++) {
                Element top = (Element) nl.item(i);
                try {
                    try {
                        // check for VVM
                        context.getPackageManager().getPackageInfo( "com.coremobility.app.vnotes", 0 );
                        if( Util.getVVMEnabledProp() == 1 || Util.getVVMEnabledProp() == -1 ) {
                            return addVisualVoicemailWidget(top);
                        } else {
                            return addVoicemailAppShortcut(top, context.getPackageManager());
                        }
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        // check for traditional voicemail
                        context.getPackageManager().getPackageInfo( "com.evdaro.voicemail", 0 );
                            return addVoicemailAppShortcut(top, context.getPackageManager());

                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    log.d("voicemail application not found");
                }
                catch (Exception ie) {
                    log.w("Skipping invalid item " + top.toString(), ie);
                }
            }
            return null;
        }

        private DesktopItem addVisualVoicemailWidget(Element top) {
            // Overwrites package and class on the parsed DOM element so that
            // WidgetMeta.fromElement reads them. The element itself must still supply x, y, w and
            // h.
            top.setAttribute("package", "com.coremobility.app.vnotes");
            top.setAttribute("class", "com.coremobility.app.vnotes.CM_VnoteHomeScreenWidget");
            DesktopItem w = WidgetMeta.fromElement(top);
            log.d("Found widget: " + w.getAppWidgetProvider().getClassName());
            return w;
        }

        private DesktopItem addVoicemailAppShortcut(Element top, PackageManager pm) {
            // Same attribute override as for the widget. The element keeps its own position and
            // optional spans, and AppMeta.fromElement then resolves the component through the
            // package manager.
            top.setAttribute("package", "com.evdaro.voicemail");
            top.setAttribute("class", "com.evdaro.voicemail.VoiceMailActivity");
            DesktopItem app = AppMeta.fromElement(top, pm);
            log.d("Found app: " + app.getIntent());
            return app;
        }

	}

	/**
	 * Accepts file names that begin with a fixed prefix.
	 */
	static final FilenameFilter TW_FILTER = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith("TouchWiz");
		}
	};

	/**
	 * True only when the system app directory exists and holds at least one file whose name
	 * carries that prefix.
	 */
	public static boolean isTouchWiz() {
		boolean result = false;

		File f = new File("/system/app/");
		if (f.exists()) {
			String[] twFiles = f.list(TW_FILTER);
			if (twFiles.length > 0) {
				result = true;
			}
		}

		return result;
	}

	public static boolean isMotoBlur() {
		// Compares the build's manufacturer string with a fixed name, ignoring case.
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("Motorola");
	}

	/**
	 * Currently returns its argument unchanged. Both overloads below route through it, so any
	 * mapping added here applies to shortcut intents and app components alike.
	 */
	static ComponentName rewriteShortcutTarget(ComponentName compName) {
		return compName;
	}

	/**
	 * Only intents carrying an explicit component are rewritten; intents without one keep their
	 * original URI. A malformed URI is logged, and the field is left as it was.
	 */
	static void rewriteShortcutTarget(ShortcutMeta scMeta) {
		try {
			Intent i = Intent.parseUri(scMeta.intent, 0);
			ComponentName srcCompName = i.getComponent();
			if (srcCompName != null) {
				ComponentName cn = rewriteShortcutTarget(srcCompName);
				i.setComponent(cn);
				scMeta.intent = i.toUri(0);
			}
		} catch (URISyntaxException e) {
			log.w("Error parsing intent URI: " + scMeta.intent);
		}
	}

	/**
	 * The rewritten component's package and class replace the meta's fields. With the identity
	 * mapping above, the values stay the same.
	 */
	static void rewriteShortcutTarget(AppMeta appMeta) {
		ComponentName cn = rewriteShortcutTarget(new ComponentName(appMeta.packageName,
				appMeta.className));
		appMeta.packageName = cn.getPackageName();
		appMeta.className = cn.getClassName();
	}

}
