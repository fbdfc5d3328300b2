package com.meldenex.coloreal.android;

import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.parsers.AccountParser;
import com.meldenex.common.model.parsers.NewsParser;
import com.meldenex.common.model.parsers.SelectorParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppDataLayerTest {

    static final String SELECTOR = "{\"id\":7,\"version\":3,\"size\":100,\"price\":0,\"purchaseStatus\":\"yes\","
            + "\"brandName\":\"Açme\",\"selectorSeries\":\"Pró\",\"search\":\"\",\"foilCardCustomRowsOrder\":[2,0,1],"
            + "\"seriesDescription\":{\"en\":\"Matte\",\"de\":null}}";

    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void selectorIsSavedAndReadBack() throws JSONException {
        SelectorData[] parsed = SelectorParser.parseJson(SELECTOR);
        app().getDao().getSelectorDao().saveSelectors(Arrays.asList(parsed));

        SelectorData read = app().getDao().getSelectorDao().getSwatchForSwatchId(7);
        assertEquals("Açme", read.brandName);
        assertEquals(",acme,pro,matte,", read.search);
        assertEquals("Matte", read.seriesDesc);
        assertTrue(read.isPurchased);
    }

    @Test
    public void savedAccountSignsIn() throws JSONException {
        assertFalse(app().getAppSettings().isUserLoggedIn());
        AccountData account = AccountParser.parseAccount("{\"id\":5,\"email\":\"a@b.c\",\"password\":\"pw\","
                + "\"distributors\":[{\"name\":\"N\",\"company\":\"C\",\"email\":\"e\",\"phone\":\"1\",\"favorited\":1}]}");
        app().getSessionManager().save(account, true);

        assertTrue(app().getAppSettings().isUserLoggedIn());
        assertEquals("a@b.c", app().getAppSettings().getUserLogin());
        assertEquals("pw", app().getAppSettings().getUserPassword());
        assertEquals(1, app().getDao().getDistributorDao().getDistributorsForDistributorId(null).size());
    }

    @Test
    public void parsersRefuseIncompleteJson() {
        String[] bad = {"{\"version\":1}", "[{\"id\":1}]", "not json"};
        for (String json : bad) {
            try {
                SelectorParser.parseJson(json);
                fail(json);
            } catch (JSONException expected) {
            }
        }
        try {
            NewsParser.parseJson("[{\"id\":1}]");
            fail("news without releaseInSelectors");
        } catch (JSONException expected) {
        }
        try {
            AccountParser.parseAccount("{\"id\":1,\"distributors\":[{\"name\":\"N\",\"favorited\":true}]}");
            fail("distributor without company");
        } catch (JSONException expected) {
        }
    }
}
