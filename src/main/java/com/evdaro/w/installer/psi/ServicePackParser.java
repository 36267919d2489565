/*
 * Turns server XML responses into Folder and ServicePack objects. It uses DOM for catalog lists,
 * pack details, metadata and terms, and a pull parser for search results. parse creates new packs
 * and folders from a catalog listing; parseMore and parseMetaData then fill in more fields of an
 * existing pack from other responses. Every DOM parse goes through newDocumentBuilder, which turns
 * off loading of external entities and external DTDs. parse and parseMore pass parser errors to
 * the caller, while the other three log them and return null or leave the pack as it was.
 */
package com.evdaro.w.installer.psi;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServicePackParser {
    private static Logger log = Logger.getLogger(ServicePackParser.class);
            
    
    private ServicePackParser() {
        // Prevent instantiation
    }
    
    
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return dbf.newDocumentBuilder();
    }
    
    
    /**
     * A parser that rejects a feature name keeps its default for that feature, and building the
     * DocumentBuilder carries on.
     */
    private static void disableFeature(DocumentBuilderFactory dbf, String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // Feature not recognised by this parser implementation
        }
    }
    
    
    /**
     * Each non-null list receives items for one tag, found anywhere in the document in document
     * order: p elements become packs, f elements featured packs, and l elements folders. A null
     * list skips its tag, and results are appended to what the lists already hold. A null string
     * is parsed as empty input, which the parser rejects with a SAXException.
     */
    public static void parse(String xmldata, ArrayList<Folder> folders, ArrayList<ServicePack> packs, ArrayList<ServicePack> featuredPacks, boolean filterByType) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder db = newDocumentBuilder();
        Document doc = db.parse(new InputSource(new StringReader(xmldata == null ? "" : xmldata)));
        
        NodeList nl;
        
        if (packs != null) {
            nl = doc.getElementsByTagName("p");
            nodeListToPacks(nl, packs, filterByType);
        }
        
        if (featuredPacks != null) {
            nl = doc.getElementsByTagName("f");
            nodeListToPacks(nl, featuredPacks, filterByType);
        }
        
        if (folders != null) {
            nl = doc.getElementsByTagName("l");
            nodeListToFolders(nl, folders);
        }
    }
    
    
    /**
     * A missing attribute reads as an empty string, so a pack can end up with an empty id or
     * title.
     */
    private static void nodeListToPacks(NodeList nl, ArrayList<ServicePack> packs, boolean filterByType) {
        ServicePack pack;
        int length = nl.getLength();
        
        for (int i = 0; i < length; i++) {
            pack = new ServicePack();
            Element product = (Element) nl.item(i);
            String id = product.getAttribute("id");
            String title = product.getAttribute("n");
            String type = product.getAttribute("t");
            pack.setTitle(title);
            pack.setId(id);
            // Setting the URL here means ServicePack.getIconUrl returns it as is and never builds
            // it later.
            String url = Util.getStoredContentBaseUrl(Util.getApplication()) + "/dme/Preview?t=HS&id=" + id;
            pack.setIconUrl(url);
            // With filterByType, only types SPK and THE are kept. For example, t="SPK" is added,
            // while t="ZIP" or a missing t is logged and dropped. Without filtering, every element
            // is added.
            if (filterByType && (!"SPK".equals(type) && !"THE".equals(type))) {
                log.w("Skipping unsupported content type: " + type + "; id=" + id);
            } else {
                packs.add(pack);
            }
        }
    }
    
    
    /**
     * Creates one Folder per l element from its id and n attributes; absent ones become empty
     * strings.
     */
    private static void nodeListToFolders(NodeList nl, ArrayList<Folder> folders) {
        Folder f;
        int length = nl.getLength();
        
        for (int i = 0; i < length; i++) {
            f = new Folder();
            Element elem = (Element) nl.item(i);
            f.id = elem.getAttribute("id");
            f.title = elem.getAttribute("n");
            folders.add(f);
        }        
    }


    /**
     * Requires a product element with t, img-src and descr attributes; if any of them is missing,
     * a NullPointerException reaches the caller. Their values overwrite the pack's title, icon URL
     * and description.
     */
    public static void parseMore(ServicePack pack, String xmldata) throws Exception {
        DocumentBuilder db = newDocumentBuilder();

        // Escape the bare ampersand before the id parameter so the XML parses
        String s = xmldata.replaceAll("&id=", "&amp;id=");
        Document doc = db.parse(new InputSource(new StringReader(s)));
        NodeList nl;
        
        Node product = doc.getElementsByTagName("product").item(0);
        NamedNodeMap map = product.getAttributes();
        
        String title = map.getNamedItem("t").getNodeValue();
        String iconUrl = map.getNamedItem("img-src").getNodeValue();
        String description = map.getNamedItem("descr").getNodeValue();

        pack.setTitle(title);
        pack.setIconUrl(iconUrl);
        pack.setDescription(description);
        
        // A license element takes precedence. Only when there is none is a drm element read, and
        // only that path marks the pack purchased. With neither element, licenseId and the
        // purchased flag keep their earlier values.
        nl = doc.getElementsByTagName("license");
        if (nl.getLength() != 0) {
            Node license = nl.item(0);
            String id = license.getAttributes().getNamedItem("id").getNodeValue();
            pack.setLicenseId(id);
        } else {
            nl = doc.getElementsByTagName("drm");
            if (nl.getLength() != 0) {
                Node license = nl.item(0);
                String id = license.getAttributes().getNamedItem("l").getNodeValue();
                pack.setLicenseId(id);
                pack.setPurchasedFlag(true);
            }
        }
    }


    /**
     * Builds packs from pull events: a start item tag creates a pack, and each end id or end title
     * tag stores the most recent text seen. A pack is added at its end item tag only if both id
     * and title were set. Any parse failure is logged and returns null instead of a partial list.
     */
    public static ArrayList<ServicePack> parseSearchResult(String xmldata) {
        ArrayList<ServicePack> list = new ArrayList<ServicePack>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmldata));
            int eventType = xpp.getEventType();
            // The last text event seen, read when the next end tag closes.
            String value = null;
            ServicePack pack = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        pack = new ServicePack();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (pack != null) {
                        if ("id".equals(tag)) {
                            pack.setId(value);
                        } else if ("title".equals(tag)) {
                            pack.setTitle(value);
                        } else if ("item".equals(tag) && pack.getId() != null && pack.getTitle() != null) {
                            String url = Util.getStoredContentBaseUrl(Util.getApplication()) + "/dme/Preview?t=HS&id=" + pack.getId();
                            pack.setIconUrl(url);
                            list.add(pack);
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    value = xpp.getText();
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            log.e("Error parsing search result", e);
            list = null;
        }
        return list;
    }


    /**
     * Copies fields only when the rs element's cd attribute is 0; otherwise it logs the code with
     * the rs msg attribute. Only the first pk element is used. Absent attributes come back as
     * empty strings and still overwrite earlier values. Parse errors are logged and leave the pack
     * unchanged.
     */
    public static void parseMetaData(ServicePack pack, String xml) {
        try {
            DocumentBuilder db = newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            String code = Util.getChildElementAttrs(doc.getDocumentElement(), null, "rs", "cd");
            if ("0".equals(code)) {
                NodeList nl = doc.getElementsByTagName("pk");
                if (nl.getLength() > 0) {
                    Element pk = (Element) nl.item(0);                
                    String creator = pk.getAttribute("by");
                    String version = pk.getAttribute("ve");
                    String screenShot1 = pk.getAttribute("s1");
                    String screenShot2 = pk.getAttribute("s2");
                    String video = pk.getAttribute("vi");
                    String website = pk.getAttribute("sw");
                    String email = pk.getAttribute("se");
                    String descr = Util.getChildElementValue(pk, null, "ds");
                    pack.setSupportName(creator);
                    pack.setVersion(version);
                    pack.setScreenShot1(screenShot1);
                    pack.setScreenShot2(screenShot2);
                    pack.setVideoUrl(video);
                    pack.setSupportWebsite(website);
                    pack.setSupportEmail(email);
                    pack.setDescription(descr);
                }
            } else {
                String message = Util.getChildElementAttrs(doc.getDocumentElement(), null, "rs", "msg");
                log.e("Error return code from RIA API: " + code + "; " + message);
            }
        } catch (Exception e) {
            log.e("Error parsing metadata", e);
        }
    }


	/**
	 * Returns the first direct text or CDATA child of the first tc element that is non-blank after
	 * trimming; for example, "  Terms  " gives "Terms". Whitespace-only children are skipped. If
	 * there is no tc element, no such child, or a parse error (which is logged), it returns null.
	 */
	public static String parseTermsAndConditions(String xml) {
        try {
            DocumentBuilder db = newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            NodeList nl = doc.getElementsByTagName("tc");
            if (nl.getLength() > 0) {
                Element el = (Element) nl.item(0);
                NodeList chl = el.getChildNodes();
                for (int i = 0; i < chl.getLength(); i++) {
                	Node n = chl.item(i);
                	short type = n.getNodeType();
                	if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                		String s = n.getNodeValue().trim();
                		if (s.length() > 0) {
                			return s;
                		}
                	}
                }
            }
        } catch (Exception e) {
            log.e("Error parsing metadata", e);
        }
        return null;
	}
}
