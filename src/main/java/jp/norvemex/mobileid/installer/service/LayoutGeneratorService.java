/*
 * Exports the current launcher layout to an XML file. On the worker thread it reads desktop items
 * from the launcher facade, groups them by screen priority and writes one element per item under a
 * layout root. Comments in the XML mark each priority group and then the hotseat items. The
 * document is saved in the app's external files directory under a timestamped name. Progress,
 * success and failure toasts are posted through a handler made in onCreate, so they show on the
 * main thread while the export runs on the IntentService thread. Folders are written recursively,
 * with their children nested inside.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LayoutGeneratorService extends IntentService {
    Logger log = Logger.getLogger(LayoutGeneratorService.class);
    /**
     * Bound to the main looper because onCreate runs on the main thread; onHandleIntent and
     * showFail post every toast here.
     */
    Handler mToastHandler;

    // Item attributes
    public static final String LAYOUT = "layout";
    /**
     * Attribute names written on each element: x and y hold cell coordinates, and h and w hold a
     * widget's span, as extractValues sets them.
     */
    public static final String SCREEN = "screenpriority";
    public static final String CELLX = "x";
    public static final String CELLY = "y";
    public static final String HEIGHT = "h";
    public static final String WIDTH = "w";
    public static final String TITLE = "title";
    public static final String INTENT = "intent";
    public static final String PACKAGE = "package";
    public static final String CLASS = "class";
    public static final String ICON_PACKAGE = "iconPackage";
    public static final String ICON = "icon";

    // Item types
    public static final String FOLDER = "folder";
    /**
     * Element names, one for each item type that extractValues handles; any other type gets no
     * element.
     */
    public static final String WIDGET = "widget";
    public static final String APP = "application";
    public static final String SHORTCUT = "shortcut";

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public LayoutGeneratorService() {
        super("LayoutGeneratorService");

    }

    public LayoutGeneratorService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mToastHandler = new Handler();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Posted rather than shown directly because this method runs off the main thread.
        mToastHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.showToast(LayoutGeneratorService.this, "Generating layout....");
            }
        });

        try {
            // Any listed failure from here to the end of the save is caught below and reported
            // with the failure toast instead of the file location.
            IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element root = doc.createElement(LAYOUT);
            doc.appendChild(root);

            root.appendChild(doc.createComment("DesktopItems"));
            List<DesktopItem> desktopItems = facade.getDesktop().getDesktopItems();

            // Keyed by screen priority. SparseArray keeps its keys sorted in ascending order, so
            // screens come out in priority order whatever order the facade returns them in.
            SparseArray<List<DesktopItem>> orderedItems = new SparseArray<>();

            for(DesktopItem item : desktopItems) {
                // Creates a list the first time a priority is seen. Items with priorities 2, 0, 2
                // give key 0 with one item and key 2 with two items, in their original order.
                if(orderedItems.get(item.getScreenPriority()) == null) {
                    orderedItems.append(item.getScreenPriority(), new ArrayList<DesktopItem>());
                }
                orderedItems.get(item.getScreenPriority()).add(item);
            }

            // Add desktop items to the file
            for(int screenPriority = 0; screenPriority < orderedItems.size(); screenPriority++) {
                int currentPriority = orderedItems.keyAt(screenPriority);
                root.appendChild(doc.createComment("ScreenPriority " + currentPriority));
                addItemsToFile(doc, root, orderedItems.get(currentPriority));
            }

            // Hotseat items follow all desktop screens and are not grouped by screen.
            root.appendChild(doc.createComment("HotseatItems"));
            // Add hotseat items to the file
            addItemsToFile(doc, root, facade.getDesktop().getHotseatItems());

            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting NullPointerException is caught below and reported as a failure.
            String folderLocation = Util.getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator;
            File layoutFolder = new File(folderLocation);
            if(!layoutFolder.exists()) {
                layoutFolder.mkdirs();
            }
            // The name is the current time in milliseconds followed by layout.xml, so each run
            // writes a new file rather than overwriting an earlier one.
            final File layoutFile = new File(layoutFolder, System.currentTimeMillis() + "layout.xml");

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This extension output key sets the indent width to two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(layoutFile);
            // Serialises the DOM to the file; failures here arrive as TransformerException.
            transformer.transform(source, result);

            mToastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Util.showToast(LayoutGeneratorService.this, "Created ! File location: " + layoutFile.getAbsolutePath());
                }
            });

        } catch(LauncherFacadeException e) {
            e.printStackTrace();
            showFail(e);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            showFail(e);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            showFail(e);
        } catch (TransformerException e) {
            e.printStackTrace();
            showFail(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            showFail(e);
        }
    }

    /**
     * Every failure path shows the same fixed toast on the main thread.
     */
    private void showFail(Exception e) {
        mToastHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.showToast(LayoutGeneratorService.this, "Failed to generate layout.xml.");
            }
        });
    }

    /**
     * Adds the given list of desktop items to the xml document as single elements.
     */
    private void addItemsToFile(Document doc, Element root, List<DesktopItem> desktopItems) {

        // Items for which extractValues returns null, meaning types it doesn't handle, are
        // skipped.
        for(int i = 0; i < desktopItems.size(); i++) {
            Element element = extractValues(doc, desktopItems.get(i));
            if(element != null) {
                root.appendChild(element);
            }
        }
    }

    /**
     * Finds the type of the given item and creates an xml element according to it's properties,
     * then returns the element.
     */
    private Element extractValues(Document doc, DesktopItem item) {
        // Stays null for any item type other than the four handled, and that null is returned.
        Element child = null;

        if(item.getItemType() == ItemType.APPLICATION) {
            child = doc.createElement(APP);
        } else if (item.getItemType() == ItemType.SHORTCUT) {
            child = doc.createElement(SHORTCUT);
            // Icon attributes are written only for shortcuts, and only when present.
            if(item.getIconPackage() != null) {
                child.setAttribute(ICON_PACKAGE, item.getIconPackage());
            }

            if(item.getIconResource() != null) {
                child.setAttribute(ICON, item.getIconResource());
            }
        } else if (item.getItemType() == ItemType.APPWIDGET) {
            child = doc.createElement(WIDGET);
            // h and w come from the vertical and horizontal spans; the provider's class and
            // package identify the widget.
            child.setAttribute(HEIGHT, String.valueOf(item.getSpanY()));
            child.setAttribute(WIDTH, String.valueOf(item.getSpanX()));
            child.setAttribute(CLASS, item.getAppWidgetProvider().getClassName());
            child.setAttribute(PACKAGE, item.getAppWidgetProvider().getPackageName());
        } else if (item.getItemType() == ItemType.FOLDER) {
            child = doc.createElement(FOLDER);
            // The cast relies on FOLDER items being DesktopFolder instances; each child becomes a
            // nested element through this same method.
            DesktopFolder desktopFolder = (DesktopFolder) item;
            for(int i = 0; i < desktopFolder.getChildren().size(); i++) {
                child.appendChild(extractValues(doc, desktopFolder.getChildren().get(i)));
            }
        }

        if(child != null) {
            // Attributes shared by every handled type: screen priority, an optional title and the
            // cell coordinates.
            child.setAttribute(SCREEN, String.valueOf(item.getScreenPriority()));
            if(item.getTitle() != null) {
                child.setAttribute(TITLE, item.getTitle());
            }

            child.setAttribute(CELLX, String.valueOf(item.getCellX()));
            child.setAttribute(CELLY, String.valueOf(item.getCellY()));

            // Widgets never get intent, package or class attributes from this step; their package
            // and class come only from the provider above.
            if(item.getIntent() != null && item.getItemType() != ItemType.APPWIDGET) {
                setIntent(child, item);
            }

        }

        return child;
    }

    /**
     * Since launcher uses intent at creation instead of component names expect them to be
     * formed like:
     * <package name>/<class name>
     * , we are checking if the given intent is one of those. If not we are saving the intent directly
     * and parse it at creation time.
     */
    private void setIntent(Element element, DesktopItem item) {
        try {
            // An intent that names an explicit component yields package and class attributes; one
            // without a component, such as an action-only intent, is stored whole in the intent
            // attribute.
            Intent intent = Intent.parseUri(item.getIntent(),0);
            ComponentName component = intent.getComponent();

            if(component != null
                    && component.getPackageName() != null
                        && component.getClassName() != null) {
                element.setAttribute(PACKAGE, component.getPackageName());
                element.setAttribute(CLASS, component.getClassName());
            } else {
                element.setAttribute(INTENT, item.getIntent());
            }

        } catch (URISyntaxException e) {
            // An intent string that can't be parsed is printed, and the element gets neither form.
            e.printStackTrace();
        }
    }

}
