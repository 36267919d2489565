/*
 * Loads a layout XML file into a list of EdgeItem objects and passes the list to EdgeItemDAO,
 * which replaces the stored favourites. parseAndApplyEdgeLayout calls parse, sorts the top-level
 * items by position, and then writes them. parse reads folder elements first, then application
 * elements that are not directly inside a folder. Folder items carry their children in their own
 * lists, so only top-level entries are sorted. The item list is an instance field that each parse
 * adds to.
 */
package jp.norvemex.mobileid.installer.edge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import jp.norvemex.mobileid.a.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EdgeLayout {

    private static final String EDGE_LAYOUT_FILENAME = "edge-layout.xml";

    public static final String LAYOUT_ELEM_FOLDER = "folder";
    public static final String LAYOUT_ELEM_APPLICATION = "application";
    public static final String LAYOUT_ELEM_PACKAGE = "package";
    public static final String LAYOUT_ELEM_CLASS = "class";
    public static final String LAYOUT_ELEM_CONTAINER = "container";
    public static final String LAYOUT_ELEM_SCREEN = "screen";
    public static final String LAYOUT_ELEM_ITEM_POSITION = "itemPosition";
    public static final String LAYOUT_ELEM_TITLE = "title";

    Logger log = Logger.getLogger(EdgeLayout.class);

    private ArrayList<EdgeItem> mEdgeItemList = null;

    /**
     * The list is created empty here and never cleared, so a second parse on the same instance
     * appends to the first result.
     */
    public EdgeLayout() {
        mEdgeItemList = new ArrayList<EdgeItem>();
    }

    /**
     * A missing file is a normal case and is only logged at verbose level. Any exception from
     * parsing, sorting or writing is logged and swallowed, so callers get no failure signal.
     */
    public void parseAndApplyEdgeLayout(File packFile) {
        if (!packFile.exists()) {

            if (log.isVerboseLoggable()) {
                log.v(
                        "parseAndApplyEdgeLayout(): "
                        + EDGE_LAYOUT_FILENAME
                        + " does not exist in the pack.");
            }

            return;
        }

        try {
            // Sorting and writing happen only when parse returned true. A file with no folders or
            // applications still parses, and the empty list then makes refreshFavoritesApps return
            // early.
            if(parse(packFile)) {
                sortEdgeItemList();
                EdgeItemDAO.refreshFavoritesApps(mEdgeItemList);
            }
        } catch (Exception e) {
            log.i("parseAndApplyEdgeLayout(): ", e);
        }
    }

    private void sortEdgeItemList() {
        Collections.sort(mEdgeItemList, new Comparator<EdgeItem>() {
            @Override
            public int compare(EdgeItem lhs, EdgeItem rhs) {
                // Sorts ascending by itemPosition, so positions 3, 1, 2 become 1, 2, 3. Items
                // without the attribute have -1 and come first. Collections.sort is stable, so
                // items with equal positions keep parse order, with folders ahead of applications.
                return lhs.getItemPosition() - rhs.getItemPosition();
            }
        });

    }

    /**
     * Returns true only when the whole document was read and both element lists were processed.
     * Any failure is logged and returns false, but items added before the failure stay in the
     * list.
     */
    public boolean parse(File in) {
        boolean parsed = false;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the layout file where the parser supports it.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                log.d("parse(): External entity features not supported by the parser.");
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(in);

            // First, handle folders.
            NodeList foldersList = doc.getElementsByTagName(LAYOUT_ELEM_FOLDER);
            if (foldersList != null && foldersList.getLength() != 0) {
                // Folders are handled first because processApplicationElements skips the
                // applications inside them as already handled.
                processFolderElements(foldersList);
            } else {
                log.d("parse(): No folder elements exist.");
            }

            // Handle apps.
            NodeList applicationList = doc.getElementsByTagName(LAYOUT_ELEM_APPLICATION);
            if (applicationList != null && applicationList.getLength() != 0) {
                processApplicationElements(applicationList);
            } else {
                log.d("parse(): No application elements exist.");
            }
            parsed = true;

        } catch (IOException e) {
            log.w("parse(): Error reading edge file", e);
        } catch (ParserConfigurationException e) {
            log.w("parse(): Error creating XML parcer", e);
        } catch (FactoryConfigurationError e) {
            log.w("parse(): Error creating XML parcer", e);
        } catch (SAXException e) {
            log.w("parse(): Error parsing layout.xml", e);
        } catch (Exception e) {
            log.w("parse(): Error parsing layout.xml", e);
        }
        return parsed;
    }

    private void processFolderElements(NodeList folderList) {
        int numFolders = folderList.getLength();
        for (int i = 0; i < numFolders; ++i) {
            Element elem = (Element) folderList.item(i);
            EdgeItem item = new EdgeItem();
            // fromElement also fills in the container, screen, position and title for the folder.
            // The package and class it derives are cleared just below.
            item.fromElement(elem);

            // packagename is null and classname is null & widgetId is -1 for folders.
            item.setPackageName(null);
            item.setClassName(null);
            item.setType(EdgeItem.ITEM_TYPE_FOLDER);

            mEdgeItemList.add(item);
            if (log.isVerboseLoggable()) {
                log.v("processFolderElements(): Added FOLDER item = " + item.toString());
            }

            NodeList childrenList = elem.getChildNodes();
            int numNodes = childrenList.getLength();
            for (int j = 0; j < numNodes; ++j) {
                Node node = childrenList.item(j);
                // Skips text and comment nodes such as whitespace. Only direct children are read,
                // and every child element becomes a child item whatever its tag name.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                EdgeItem edgeItem = new EdgeItem();
                edgeItem.fromElement(element);
                item.addChild(edgeItem);

                if (log.isVerboseLoggable()) {
                    log.v("processFolderElements(): Added child item = " + edgeItem.toString());
                }
            }
        }
    }

    private void processApplicationElements(NodeList applistList) {
        int numApps = applistList.getLength();
        for (int i = 0; i < numApps; ++i) {
            Element elem = (Element) applistList.item(i);

            Node parent = elem.getParentNode();
            // Only the direct parent is checked, so an application nested more deeply inside a
            // folder is also added as a top-level item.
            if (LAYOUT_ELEM_FOLDER.equals(parent.getNodeName())) {

                if (log.isDebugLoggable()) {
                    log.d("processApplicationElements(): " +
                            "Skipping element within folder; already processed");
                }
                continue;
            }

            EdgeItem item = new EdgeItem();
            item.fromElement(elem);
            mEdgeItemList.add(item);

            if (log.isVerboseLoggable()) {
                log.v("processApplicationElements(): Added item = " + item.toString());
            }
        }
    }
}
