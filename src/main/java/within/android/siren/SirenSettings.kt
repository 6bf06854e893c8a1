/*
 * Holds analytics settings with built-in defaults and fills them from a compiled Android XML
 * resource. createFromResources walks the parser events: a start tag's first attribute picks the
 * key, the following text gives the raw value, and the end tag hands the pair to setVariable,
 * which converts and stores it. Unknown keys and values that fail to convert leave the default in
 * place.
 */
package within.android.siren

import android.content.Context
import android.content.res.Resources
import android.content.res.XmlResourceParser
import org.xmlpull.v1.XmlPullParser
import within.android.siren.models.SirenConfigEnum

class SirenSettings {
    var appName : String = ""

    var appId : String = ""

    var disableAll: Boolean = false

    var debugMode : Boolean = false

    var logLevel: SirenLogLevel = SirenLogLevel.ERROR

    var framerateWindowSeconds : Int = 60

    var googleAnalyticsTrackingCode : String = ""

    var googleAnalyticsTrackingCodeDebug : String = ""

    var mixPanelToken : String = ""

    var mixPanelDebugToken : String = ""

    var anonymizeIp : Boolean =  false

    var flushIntervalSeconds: Int = 60

    var sessionTimeoutPeriodInSeconds: Int = 1800

    var withinAuth: Boolean = false

    var optOutByDefault : Boolean = true

    /**
     * Converts the raw text for one key and assigns the matching field. If conversion throws, it
     * logs the key and value, returns false and leaves the field unchanged.
     */
    private fun setVariable(varName: SirenConfigEnum, tmpVar: String) : Boolean {
        try {
            when(varName) {
                SirenConfigEnum.SirenAppName -> this.appName = tmpVar;
                SirenConfigEnum.SirenAppId -> this.appId = tmpVar;
                // toBoolean yields true only for "true" in any letter case; any other text gives
                // false rather than throwing.
                SirenConfigEnum.SirenDisableBool -> this.disableAll = tmpVar.toBoolean();
                SirenConfigEnum.SirenDebugBool -> this.debugMode = tmpVar.toBoolean();
                // valueOf must match a SirenLogLevel constant name exactly, with case, or it
                // throws into the catch below.
                SirenConfigEnum.SirenLogLevel -> this.logLevel = SirenLogLevel.valueOf(tmpVar);
                // Non-numeric text such as "60s" throws here, so the default of 60 is kept.
                SirenConfigEnum.SirenFrameRateWindowInSeconds -> this.framerateWindowSeconds = tmpVar.toInt();
                SirenConfigEnum.SirenGoogleAnalyticsTracking -> this.googleAnalyticsTrackingCode = tmpVar;
                SirenConfigEnum.SirenGoogleAnalyticsTrackingDebug -> this.googleAnalyticsTrackingCodeDebug = tmpVar;
                SirenConfigEnum.SirenMixPanelToken -> this.mixPanelToken = tmpVar;
                SirenConfigEnum.SirenMixPanelDebugToken -> this.mixPanelDebugToken = tmpVar;
                SirenConfigEnum.SirenAnonymizeIpBool -> this.anonymizeIp = tmpVar.toBoolean();
                SirenConfigEnum.FlushIntervalInSeconds -> this.flushIntervalSeconds = tmpVar.toInt();
                SirenConfigEnum.SessionTimeoutPeriodInSeconds -> this.sessionTimeoutPeriodInSeconds = tmpVar.toInt();
                SirenConfigEnum.OptOutByDefault -> this.optOutByDefault = tmpVar.toBoolean();
                else -> { }
            }
            return true;
        } catch( ex : Exception) {
            //this is likely due to an int or log level not parsing
            SirenLogger.logError("Parsing failure when reading config key: ${varName} value: ${tmpVar}");
            return false;
        }
    }

    companion object {
        /**
         * Reads settings from the XML resource id; a key that appears twice ends with the later
         * value.
         */
        fun createFromResources(context: Context, id: Int): SirenSettings {

            SirenLogger.log("Siren Config Start reading");
            val outConfig = SirenSettings();
            val res: Resources = context.resources
            val parser: XmlResourceParser = res.getXml(id)
            var eventType: Int = parser.eventType
            var sirenConfigType: SirenConfigEnum? = null
            var text: String = ""
            var elemCount = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Only the first attribute is read. Its value must equal a SirenConfigEnum
                        // constant name; otherwise valueOf throws, the exception is swallowed and
                        // the tag is ignored.
                        elemCount = parser.attributeCount;
                        if(elemCount > 0) {
                            try {
                                var elemValue = parser.getAttributeValue(0);
                                sirenConfigType = SirenConfigEnum.valueOf(elemValue);
                            } catch (e: Exception) { }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Keeps only the latest text event, so the value is the text just before
                        // the end tag.
                        text = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        // Only an end tag with a pending key applies a value. Clearing text and
                        // key here stops them from carrying over into the next element.
                        sirenConfigType?.let{ outConfig.setVariable( it, text ) ;
                            text = "";
                            sirenConfigType = null;
                        }
                    }
                    else -> { }
                }
                eventType = parser.next()
            }
            // Releases the parser once the end of the document is reached.
            parser.close();
            return outConfig;
        }
    }
}
