package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.pack.model.FolderMts;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;

/** How the catalog server's category and pack lists are read. */
@RunWith(RobolectricTestRunner.class)
public class PackListParsingTest {

    @Before
    public void setUp() {
        jp.norvemex.mobileid.a.Logger.initialize(RuntimeEnvironment.getApplication(), "PackInstaller", 2);
    }

    @Test
    public void categoriesBecomeFoldersInNumericOrder() {
        String json = "{\"categoriesList\":["
                + "{\"id\":\"1\",\"name\":\"Ten\",\"order\":\"10\",\"focus\":false,\"content\":[]},"
                + "{\"id\":\"2\",\"name\":\"Two\",\"order\":\"2\",\"focus\":true,\"content\":["
                + "{\"type\":\"ICON\",\"url\":\"http://img/a.png\"},{\"type\":\"thumb\",\"url\":\"http://img/b.png\"}]}]}";

        PackResults results = MtsDiscoverParser.parseCategoery(new Gson().fromJson(json, MtsCategoryGson.class));

        assertEquals("Two", results.getFolders().get(0).title);
        assertEquals("Ten", results.getFolders().get(1).title);
        FolderMts two = (FolderMts) results.getFolders().get(0);
        assertTrue(two.getIsFocus());
        assertEquals("http://img/a.png", two.getIconUrl());
        assertFalse(((FolderMts) results.getFolders().get(1)).getIsFocus());
    }

    @Test
    public void packListKeepsPackAndContentFields() {
        String json = "{\"packList\":[{\"packInfo\":{\"packId\":\"12\",\"name\":\"Sports\",\"ver\":\"3\","
                + "\"attributes\":{\"pack_type\":\"switchable\",\"isDefault\":true}},"
                + "\"content\":[{\"id\":\"5\",\"type\":\"application\",\"url\":\"http://c/5\","
                + "\"attributes\":{\"order\":3,\"silent\":true}}]}]}";

        MtsPackListGson.PackMts pack = new Gson().fromJson(json, MtsPackListGson.class).getPackList().get(0);
        MtsPackListGson.PackMts.Content content = pack.getContent().get(0);

        assertEquals("12", pack.getPackInfo().getId());
        assertEquals("switchable", pack.getPackInfo().getAttributes().getPackType());
        assertTrue(pack.getPackInfo().getAttributes().getIsDefault());
        assertEquals("0", content.getSize());
        assertEquals("3.0", content.getAttributeValue("order"));
        assertEquals("true", content.getAttributeValue("silent"));
        assertEquals("", content.getAttributeValue("missing"));
        assertFalse(content.isIDClientApp());
    }
}
