/*
 * Forwards named events from EventManager to Mixpanel tracking calls, one stored handler function
 * per event name. init builds a deferred setup closure in delayedInit, which creates the Mixpanel
 * instance and registers app-wide super properties; it runs at once unless the user is opted out
 * by default, in which case only an OptOut event with value false runs it. Nearly every handler
 * checks isEnabled, so events are dropped whenever MixPanel is null, that is before setup and
 * after disableTracking or shutDown. Timed events rely on pairing: a handler calls timeEvent on a
 * name, and a later handler tracks that same name so Mixpanel attaches the elapsed time. init,
 * send and shutDown all synchronize on the shared companion LOCK.
 */
package within.android.siren.service

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.mixpanel.android.util.MPLog
import org.json.JSONObject
import within.android.siren.SirenLogLevel
import within.android.siren.SirenSettings
import within.android.siren.managers.EventManager
import within.android.siren.models.EventParam

class MixpanelService {

    /**
     * Null until delayedInit runs; every handler and helper reaches Mixpanel through safe calls on
     * this, so a null value makes them no-ops.
     */
    private var MixPanel: MixpanelAPI? = null;
    /**
     * Holds the setup closure built by init; the closure clears this field when it finishes, so a
     * later opt-in does not create or configure a second instance.
     */
    var delayedInit: ((() -> Unit)?) = null

    /**
     * Requires "value" to be a Boolean, since the cast throws otherwise; "reason" may be absent.
     * This handler is not gated by isEnabled, because opting in is what may first create the
     * instance.
     */
    private val OptOut: (EventParam) -> Unit = { obj ->
        val value = obj["value"] as Boolean
        val reason = obj["reason"] as String?
        if (value) {
            MixPanel?.optOutTracking()
        } else {
            // Runs the deferred setup before opting in, so on the first opt-in MixPanel is
            // non-null by the time optInTracking and send are reached.
            delayedInit?.invoke()
            MixPanel?.optInTracking()
            if (reason != null)
                // A "userOptIn" event is tracked only when a reason was supplied, and it carries
                // the whole param map, including "value" and "reason".
                send("userOptIn", obj)
        }
    }

    private val AppSignUp: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled())
            send("App signUp", obj)
    }
    private val AppSignIn: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled())
            send("App signIn", obj)
    }
    private val AppSignOut: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App signOut", obj)
            // Runs after the sign-out event is tracked, so that event still carries the "Within
            // userId" super property and only later events lose it.
            ResetUserId()
        }
    }
    /**
     * Registers at most one super property per event. For example {propertyKey: "tier",
     * propertyValue: 3} registers tier = "3". If the key is missing or not a String, an empty map
     * is registered.
     */
    val RegisterProperty: (EventParam) -> Unit = { obj: EventParam ->
        val props = HashMap<String, Any?>()
        (obj["propertyKey"] as? String)?.let {
            // The value is always stored as its string form, so a missing propertyValue becomes
            // the text "null" rather than a JSON null.
            props.set(it, obj["propertyValue"].toString())
        }
        MixPanel?.registerSuperPropertiesMap(props)
    }
    private val AppError: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled())
            send("App error", obj)
    }
    /**
     * Tracks a caller-named event. For example {eventName: "rate", stars: 5} is tracked as "rate"
     * with properties {stars: 5}. "eventName" must be a String or the cast throws.
     */
    private val AppEvent: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            // Works on a copy so removing "eventName" does not change the map the caller passed
            // in.
            val newObj = EventParam().apply { putAll(obj) }
            val key = newObj["eventName"] as String
            newObj.remove("eventName")
            send(key, newObj)
        }
    }

    private val AppOpen: (EventParam) -> Unit = {obj: EventParam ->
        if (isEnabled()) {
            send("App open", obj)
            // Starts the "App totalSeconds" timer, which AppClose ends by tracking the same name.
            MixPanel?.timeEvent("App totalSeconds")
        }
    }
    private val AppClose: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App close", obj)
            // Tracking the timed name closes the timer started in AppOpen, so this event carries
            // the time since the app opened.
            send("App totalSeconds", obj)
        }
    }

    val AppNewDevice: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App newDevice", obj)
        }
    }
    val AppReturningDevice: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App returningDevice", obj)
        }
    }
    /**
     * Starts a timer under the caller's "eventName"; EndTimer with the same name tracks it and so
     * reports the elapsed time.
     */
    val StartTimer: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val key = obj["eventName"] as String
            MixPanel?.timeEvent(key)
        }
    }
    /**
     * Tracks the timed event under "eventName" with that key removed from a copy of the params,
     * leaving the caller's map unchanged.
     */
    val EndTimer: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val key = obj["eventName"] as String
            val newObj = EventParam().apply { putAll(obj) }
            newObj.remove("eventName")
            send(key, newObj)
        }
    }

    val AppVolumeUp: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App volumeUp", obj)
        }
    }

    val AppVolumeDown: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App volumeDown", obj)
             }
    }
    /**
     * Not gated by isEnabled; send still does nothing while MixPanel is null. It rewrites the
     * caller's map in place, turning each numeric fps field into a Double, for example an Int 60
     * into 60.0. Each of the three fps fields must be present as a Number or the cast throws.
     */
    val FPS: (EventParam) -> Unit = { obj: EventParam ->
        obj["fpsAverage"] = (obj["fpsAverage"] as Number).toDouble()
        obj["fpsMax"] = (obj["fpsMax"] as Number).toDouble()
        obj["fpsMin"] = (obj["fpsMin"] as Number).toDouble()
        obj["fpsReportWindowInSeconds"] = obj["fpsReportWindowInSeconds"]
        send("FPS", obj)
    }
    val SetUserId: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val userId = obj["userId"] as String
            // An empty userId changes nothing, so an earlier "Within userId" super property stays
            // in place.
            if (userId == null || userId.isEmpty()) {
                // ignore
            } else {
                // set session's userId
                val superProps = JSONObject()
                superProps.put("Within userId", userId)
                MixPanel?.registerSuperProperties(superProps)
            }
        }
    }
    /**
     * Sets both the Mixpanel distinct id, through identify, and a "Within withinId" super property
     * that later events carry.
     */
    val SetWithinId: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val withinId = obj["withinId"] as String
            MixPanel?.identify(withinId)
            val superProps = JSONObject()
            superProps.put("Within withinId", withinId)
            MixPanel?.registerSuperProperties(superProps)
        }
    }
    val AppClick: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App click", obj)
        }
    }

    val AppSearch: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App search", obj)
        }
    }

    val CategorySelect: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("App categorySelect", obj)
        }
    }

    /**
     * Like AppEvent but prefixes the name, so {eventName: "rate"} is tracked as "Content rate".
     */
    private val ContentEvent: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val newObj = EventParam().apply { putAll(obj) }
            val key = newObj["eventName"] as String
            newObj.remove("eventName")
            send("Content $key", newObj)
        }
    }

    val ContentStart: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content start", obj)
            // Starts the "Content totalSeconds" timer, which is tracked and so ended by either
            // ContentFinish or ContentExit.
            MixPanel?.timeEvent("Content totalSeconds")
        }
    }

    val ContentFinish: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content finish", obj)
            // Tracking the timed name reports the time since ContentStart; ContentExit does the
            // same for an exit.
            send("Content totalSeconds", obj)
        }
    }

    val ContentExit: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content exit", obj)
            send("Content totalSeconds", obj)
        }
    }

    val ContentPlay: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content play", obj)
        }
    }

    val ContentReplay: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content replay", obj)
        }
    }

    val ContentPause: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content pause", obj)
        }
    }

    /**
     * The timer name includes the content id, so each item's buffering is timed on its own. For id
     * "42" the name is "Content buffer42", which ContentBufferEnd must rebuild to track it.
     */
    val ContentBufferStart: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val contentStrId = obj["contentStrId"] as String
            MixPanel?.timeEvent("Content buffer$contentStrId")
        }
    }

    /**
     * "contentStrId" must be a String matching the one given to ContentBufferStart, or no elapsed
     * time is attached.
     */
    val ContentBufferEnd: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val contentStrId = obj["contentStrId"] as String
            send("Content buffer$contentStrId", obj)
        }
    }

    val ContentSeekFrom: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content seekFrom", obj)
        }
    }

    val ContentSeekTo: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content seekTo", obj)
        }
    }
    val ContentStream: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content stream", obj)
        }

    }
    val ContentDownloadQueued: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val contentStrId = obj["contentStrId"] as String
            send("Content downloadQueued", obj)
        }
    }
    val ContentDownloadCanceled: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content downloadStopped", obj)
        }
    }

    /**
     * Tracks the download event, then starts a per-item timer such as "Content downloadTimer42"
     * that ContentDownloadEnd tracks under the same id.
     */
    val ContentDownloadStart: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            val contentStrId = obj["contentStrId"] as String
            send("Content download", obj)
            MixPanel?.timeEvent("Content downloadTimer$contentStrId")
        }
    }

    val ContentDownloadEnd: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()){
            val contentStrId = obj["contentStrId"] as String
            send("Content downloadTimer$contentStrId", obj)
        }
    }
    val ContentFurthestWatched: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content furthestWatched", obj)
        }
    }
    val ContentPercentPlayed: (EventParam) -> Unit = { obj: EventParam ->
        if (isEnabled()) {
            send("Content percentPlayed", obj)
        }
    }

    /**
     * The single gate used by the handlers; true only between a completed setup and a
     * disableTracking or shutDown call.
     */
    private fun isEnabled(): Boolean {
        return MixPanel != null;
    }

    /**
     * Leaves every listener registered; gated handlers then drop their events. Because delayedInit
     * is cleared after its first run, a later opt-in does not bring tracking back unless setup had
     * never run.
     */
    fun disableTracking() {
        MixPanel = null
    }

    /**
     * All tracking goes through here under LOCK, so it cannot interleave with init or shutDown.
     * The param map is converted to a JSONObject for the event's properties.
     */
    private fun send(category: String, eventParams: EventParam) {
        synchronized(LOCK) {
            MixPanel?.track(category, JSONObject(eventParams))
        }
    }

    /**
     * Removes the super property set by SetUserId so later events no longer carry it.
     */
    private fun ResetUserId() {
        MixPanel?.unregisterSuperProperty("Within userId")
    }
    /**
     * Binds each EventManager event name to its handler; several names differ from the tracked
     * Mixpanel name, for example "contentDownloadStopped" maps to ContentDownloadCanceled.
     */
    private fun registerEvents() {
        EventManager.StartListening("optOut" , this.OptOut)

        EventManager.StartListening("appSignUp", this.AppSignUp)
        EventManager.StartListening("appSignIn", this.AppSignIn)
        EventManager.StartListening("appSignOut", this.AppSignOut)
        EventManager.StartListening("appError", this.AppError)

        EventManager.StartListening("appOpen", this.AppOpen)
        EventManager.StartListening("appClose", this.AppClose)
        EventManager.StartListening("appNewDevice", this.AppNewDevice)
        EventManager.StartListening("appReturningDevice" , this.AppReturningDevice)
        EventManager.StartListening("appEvent" , this.AppEvent)

         EventManager.StartListening("startTimer", this.StartTimer)
         EventManager.StartListening("endTimer", this.EndTimer)

         EventManager.StartListening("appVolumeUp" , this.AppVolumeUp)
         EventManager.StartListening("appVolumeDown", this.AppVolumeDown)

        EventManager.StartListening("appClick", this.AppClick)
         EventManager.StartListening("appSearch", this.AppSearch)
         EventManager.StartListening("categorySelect", this.CategorySelect)

        EventManager.StartListening("contentEvent", this.ContentEvent)
         EventManager.StartListening("contentStart", this.ContentStart)
         EventManager.StartListening("contentFinish", this.ContentFinish)
         EventManager.StartListening("contentExit", this.ContentExit)
         EventManager.StartListening("contentReplay", this.ContentReplay)
         EventManager.StartListening("contentPlay", this.ContentPlay)
         EventManager.StartListening("contentPause", this.ContentPause)
         EventManager.StartListening("contentBufferStart", this.ContentBufferStart)
         EventManager.StartListening("contentBufferEnd" , this.ContentBufferEnd)
         EventManager.StartListening("contentSeekFrom", this.ContentSeekFrom)
         EventManager.StartListening("contentSeekTo", this.ContentSeekTo)
         EventManager.StartListening("contentStream", this.ContentStream)
         EventManager.StartListening("contentDownloadStart", this.ContentDownloadStart)
         EventManager.StartListening("contentDownloadQueued", this.ContentDownloadQueued)
         EventManager.StartListening("contentDownloadStopped", this.ContentDownloadCanceled)
         EventManager.StartListening("contentDownloadEnd", this.ContentDownloadEnd)
         EventManager.StartListening("contentFurthestWatched", this.ContentFurthestWatched)
         EventManager.StartListening("contentPercentPlayed", this.ContentPercentPlayed)

         EventManager.StartListening("setUserId", this.SetUserId)
         EventManager.StartListening("setWithinId", this.SetWithinId)

         EventManager.StartListening("FPS", this.FPS)
         EventManager.StartListening("registerProperty", this.RegisterProperty)
    }

    /**
     * Passes the same stored function objects that registerEvents passed, so each listener is
     * removed with the same name and function it was added with.
     */
    private fun unregisterEvents() {
        EventManager.stopListening("optOut" , this.OptOut)

        EventManager.stopListening("appSignUp", this.AppSignUp)
        EventManager.stopListening("appSignIn", this.AppSignIn)
        EventManager.stopListening("appSignOut", this.AppSignOut)
        EventManager.stopListening("appError", this.AppError)

        EventManager.stopListening("appOpen", this.AppOpen)
        EventManager.stopListening("appClose", this.AppClose)
        EventManager.stopListening("appNewDevice", this.AppNewDevice)
        EventManager.stopListening("appReturningDevice" , this.AppReturningDevice)
        EventManager.stopListening("appEvent" , this.AppEvent)

        EventManager.stopListening("startTimer", this.StartTimer)
        EventManager.stopListening("endTimer", this.EndTimer)

        EventManager.stopListening("appVolumeUp" , this.AppVolumeUp)
        EventManager.stopListening("appVolumeDown", this.AppVolumeDown)

        EventManager.stopListening("appClick", this.AppClick)
        EventManager.stopListening("appSearch", this.AppSearch)
        EventManager.stopListening("categorySelect", this.CategorySelect)

        EventManager.stopListening("contentEvent", this.ContentEvent)
        EventManager.stopListening("contentStart", this.ContentStart)
        EventManager.stopListening("contentFinish", this.ContentFinish)
        EventManager.stopListening("contentExit", this.ContentExit)
        EventManager.stopListening("contentReplay", this.ContentReplay)
        EventManager.stopListening("contentPlay", this.ContentPlay)
        EventManager.stopListening("contentPause", this.ContentPause)
        EventManager.stopListening("contentBufferStart", this.ContentBufferStart)
        EventManager.stopListening("contentBufferEnd" , this.ContentBufferEnd)
        EventManager.stopListening("contentSeekFrom", this.ContentSeekFrom)
        EventManager.stopListening("contentSeekTo", this.ContentSeekTo)
        EventManager.stopListening("contentStream", this.ContentStream)
        EventManager.stopListening("contentDownloadStart", this.ContentDownloadStart)
        EventManager.stopListening("contentDownloadQueued", this.ContentDownloadQueued)
        EventManager.stopListening("contentDownloadStopped", this.ContentDownloadCanceled)
        EventManager.stopListening("contentDownloadEnd", this.ContentDownloadEnd)
        EventManager.stopListening("contentFurthestWatched", this.ContentFurthestWatched)
        EventManager.stopListening("contentPercentPlayed", this.ContentPercentPlayed)

        EventManager.stopListening("setUserId", this.SetUserId)
        EventManager.stopListening("setWithinId", this.SetWithinId)
        EventManager.stopListening("FPS" , this.FPS)
        EventManager.stopListening("registerProperty", this.RegisterProperty)
    }

    /**
     * Must run before any event can reach this service; a second call registers the listeners
     * again.
     */
    fun init(context: Context, config: SirenSettings?, optOutByDefault: Boolean) {
        synchronized(LOCK) {
            // Returns before registering listeners, so with no config or with disableAll every
            // event is ignored by this service.
            if (config == null || config.disableAll) {
                return
            }

            // Mixpanel setup is deferred until the user opts in when opted out by default
            delayedInit = {
                MixPanel = MixpanelAPI.getInstance(
                        context,
                        if (config.debugMode) {
                            // debugMode only chooses which token the instance is created with; the
                            // other settings are applied the same way in both modes.
                            config.mixPanelDebugToken
                        } else {
                            config.mixPanelToken
                        },
                        optOutByDefault, false)

                val superProps = JSONObject()
                superProps.put("Within appName", config.appName)
                superProps.put("Within appId", config.appId)
                MixPanel?.registerSuperProperties(superProps)


                when (config.logLevel) {
                    // Maps each Siren level to the matching Mixpanel log level; any other level
                    // leaves the Mixpanel log level unchanged.
                    SirenLogLevel.TRACE -> MPLog.setLevel(MPLog.VERBOSE)
                    SirenLogLevel.DEBUG -> MPLog.setLevel(MPLog.DEBUG)
                    SirenLogLevel.INFO -> MPLog.setLevel(MPLog.INFO)
                    SirenLogLevel.WARNING -> MPLog.setLevel(MPLog.WARN)
                    SirenLogLevel.ERROR -> MPLog.setLevel(MPLog.ERROR)
                    else -> {
                    }
                }

                delayedInit = null
            }

            // When opted out by default, setup waits for an OptOut event with value false, and
            // until then the gated handlers drop every event.
            if (!optOutByDefault) {
                delayedInit?.invoke()
            }
            // Listeners are registered even while setup is deferred, because the OptOut listener
            // is the only path that can run the deferred setup.
            registerEvents()
        }
    }

    /**
     * Holds LOCK so no send runs between the flush and clearing the instance.
     */
    fun shutDown() {
        synchronized(LOCK) {
            // Flushes before the instance reference is dropped so that queued events are still
            // sent.
            MixPanel?.flush();
            unregisterEvents();
            // Clearing the instance makes isEnabled false; delayedInit is left as it is.
            MixPanel = null;
        }
    }

    companion object {
        /**
         * Shared service instance; it is a var, so it can be swapped for another instance.
         */
        var instance = MixpanelService()

        private val CATEGORY_APP = "App"
        private val CATEGORY_CONTENT = "Content"
        private val CATEGORY_ERROR = "Error"

        /**
         * One lock object for every instance, since it lives in the companion.
         */
        private val LOCK = Any()
    }
}
