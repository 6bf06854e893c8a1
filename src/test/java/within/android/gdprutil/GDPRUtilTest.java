/*
 * Checks two rules of GDPRUtil's companion under Robolectric: how a JSON answer shaped as
 * {"data":{"result":...}} becomes an in-EU flag, and which locales count as EU.
 */
package within.android.gdprutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GDPRUtilTest {
    @Test
    public void answerParsing() {
        GDPRUtil.Companion gdpr = GDPRUtil.Companion;
        assertTrue(gdpr.checkJsonResponse("{\"data\":{\"result\":true}}"));
        assertFalse(gdpr.checkJsonResponse("{\"data\":{\"result\":false}}"));
        // a result that is not a boolean counts as in the EU
        assertTrue(gdpr.checkJsonResponse("{\"data\":{\"result\":\"yes\"}}"));
        // no result, no data, no JSON, no answer: not in the EU
        assertFalse(gdpr.checkJsonResponse("{\"data\":{}}"));
        assertFalse(gdpr.checkJsonResponse("{}"));
        assertFalse(gdpr.checkJsonResponse("<html>"));
        assertFalse(gdpr.checkJsonResponse(null));
    }

    @Test
    public void euLocaleRule() {
        GDPRUtil.Companion gdpr = GDPRUtil.Companion;
        assertTrue(gdpr.checkIfLocaleIsEU(Locale.GERMANY));
        // Britain and Norway count as well as Germany, while German as spoken in Switzerland does
        // not, so the language alone does not decide.
        assertTrue(gdpr.checkIfLocaleIsEU(Locale.UK));
        assertTrue(gdpr.checkIfLocaleIsEU(new Locale("nb", "NO")));
        assertFalse(gdpr.checkIfLocaleIsEU(Locale.US));
        assertFalse(gdpr.checkIfLocaleIsEU(new Locale("de", "CH")));
    }
}
