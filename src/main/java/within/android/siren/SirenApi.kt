/*
 * Serves as the single entry point for app and media-playback analytics. The companion creates one
 * SirenApi under a lock and loads SirenSettings from an XML resource or a given object. Only the
 * first full init sets up preferences, remote config, Mixpanel, Firebase Analytics, frame-rate and
 * battery services. Most event methods check analyticsEnabled, which needs both the _enable switch
 * and the instance's initialized flag. They then build an EventParam from the caller's string map
 * plus battery state, a random event identifier and seconds since startup, and pass it to
 * EventManager.triggerEvent under a fixed name. A full init must run before these checked events
 * are sent; Authenticate and the sign-in methods write the user and within ids into
 * SirenDeviceService, and setOptOut flips the shared switch.
 */
package within.android.siren

import android.annotation.SuppressLint
import android.content.Context
import android.os.BatteryManager

import androidx.annotation.XmlRes

import java.io.File
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import within.android.siren.interfaces.SirenRemoteConfig
import within.android.siren.managers.EventManager
import within.android.siren.models.EventParam
import within.android.siren.service.BatteryService
import within.android.siren.service.FirebaseAnalyticsService
import within.android.siren.service.FrameRateService
import within.android.siren.service.MixpanelService
import within.android.siren.service.SirenDeviceService

/**
 * Holds the per-process analytics state; callers normally reach it through the companion's
 * instance, so they share one object and one startup clock.
 */
class SirenApi {

    /**
     * Both directories are lateinit and are assigned in setCacheFolder, which init reaches only
     * when analytics are enabled; until then, reading cacheFolder or legacyCacheFolder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _cacheDir : File
    private lateinit var _legacyCacheDir : File
    /**
     * Points at Context.filesDir, which, unlike cacheDir, Android does not purge when storage runs
     * low.
     */
    val cacheFolder : File
        get() {
            return this._cacheDir
        }
    /**
     * Stays null until the full companion init injects settings. The private init,
     * InitializeComponents and Authenticate read it through null-safe calls, so with no config the
     * log level and disableAll are left alone and, with no stored choice, optOut falls back to
     * false.
     */
    internal var config: SirenSettings? = null
    val legacyCacheFolder : File
        get() {
            return this._legacyCacheDir
        }

    /**
     * Created in InitializeComponents; reading remoteConfig before that throws, because the getter
     * returns this lateinit field directly.
     */
    private lateinit var _remoteConfig: FirebaseSirenRemoteConfig
    val remoteConfig: SirenRemoteConfig
        get() {
            return _remoteConfig
        }

    /**
     * Gives seconds since this instance was constructed, recomputed on each read from
     * timeAtStartup: 2500 ms elapsed reads as 2.5.
     */
    internal var timeSinceStartup : Double = 0.0
        get() { return (System.currentTimeMillis() - timeAtStartup).toDouble().div(1000.0) }
        set(value) { field = value }

    private var timeAtStartup: Long = System.currentTimeMillis()
    /**
     * Flips to true on the first private init call, even when that call then stops because
     * analytics are disabled; analyticsEnabled requires it to be true.
     */
    private var initialized = AtomicBoolean(false)
    /**
     * Lets SendOpenEvents emit its device and open events once per instance.
     */
    private val openHit = AtomicBoolean(false)
    /**
     * The two possible batteryStatus values, picked by addBatteryInfo from its charging test.
     */
    private val chargingString = "Charging"
    private val notChargingString = "Not Charging"

    /**
     * The process-wide switches and the singleton live here, so the static init calls and
     * analyticsEnabled can reach them without an instance.
     */
    companion object {
        /**
         * The switch half of analyticsEnabled: it starts true, disableAll clears it and setOptOut
         * rewrites it.
         */
        private var _enable = true
        /**
         * Set by whichever init overload runs first, so every later init call of either kind does
         * nothing.
         */
        private val isActive = AtomicBoolean(false)

        /**
         * Guards singleton creation, both init overloads and Shutdown; JVM monitors are reentrant,
         * so the full init can read instance while already holding this lock.
         */
        private val LOCK = Any()

        @SuppressLint("StaticFieldLeak")
        private var _instance: SirenApi? = null

        /**
         * True only when the switch is on and the singleton exists and has set its initialized
         * flag; otherwise every checked event method returns without sending. Assigning it writes
         * only _enable, so calling setOptOut(false) before init does not enable events.
         */
        private var analyticsEnabled : Boolean
            get() { return _enable && _instance?.initialized?.get() == true }
            set(value) { _enable = value }

        val instance: SirenApi
            get() {
                // The instance is created on first access under LOCK. The full init path reaches
                // it while already holding LOCK.
                synchronized(LOCK) {
                    if (_instance == null) {
                        _instance =  SirenApi()
                    }

                    return _instance!!
                }
            }

        /**
         * Created by the full init from the application context; it stays null until then, so
         * setOptOut called earlier saves nothing.
         */
        @SuppressLint("StaticFieldLeak")
        private var prefs: PrefsManager? = null

        /**
         * Initialize the Siren API
         *
         * @param context (activity) context
         * @param sirenConfigResource the resource id of the siren config file
         * */
        fun init(
            context: Context,
            withinId: String? = null,
            @XmlRes sirenConfigResource: Int,
            optOutByDefault: Boolean
        ) {
            // The resource is parsed on every call, even when the settings overload then skips its
            // work because Siren is already active.
            val config = fetchConfig(context, sirenConfigResource)
            init(context, withinId, config, optOutByDefault)
        }

        /**
         * Initialize the Siren API
         *
         * @param context (activity) context
         * @param sirenSettings sirenSettings object
         * */
        fun init(
            context: Context,
            withinId: String? = null,
            sirenSettings: SirenSettings,
            optOutByDefault: Boolean
        ) {

            // getAndSet checks and claims the active flag in one step, so only the first caller
            // runs the setup below.
            synchronized(LOCK) {
                // check if active
                val active = isActive.getAndSet(true)
                if (!active) {
                    // Reading instance creates the singleton if no earlier call has, and its
                    // startup clock starts at that moment.
                    val inst = instance

                    // inject config
                    sirenSettings.optOutByDefault = optOutByDefault
                    // The config has to be injected before inst.init, which reads logLevel and
                    // disableAll from it and, through InitializeComponents, optOutByDefault.
                    // Likewise, prefs (created next) must exist before inst.init, because
                    // InitializeComponents reads the stored opt-out choice from it.
                    inst.injectConfig(sirenSettings)

                    // create preferences
                    prefs = PrefsManager(context.applicationContext, sirenSettings)

                    // print out whats initializing
                    SirenLogger.log("Initialize Siren 1.7.1f1-73e91c2.6")

                    // initialize siren
                    inst.init(context.applicationContext, withinId)
                }
            }
        }

        /**
         * Mark the Siren API as active
         * @param withinId not used
         * */
        fun init(withinId: String? = null) {
            // Creates the singleton and marks Siren active without config, prefs or the instance's
            // own init. analyticsEnabled therefore stays false and every later full init call is
            // skipped; only unchecked calls such as RegisterProperty and setOptOut still trigger
            // events.
            synchronized(LOCK) {

                val active = isActive.get()
                if (!active) {
                    // create the instance
                    instance
                    isActive.set(true)
                }
            }
        }

        /**
         * Register property for analytics collection
         *
         * @param propertyKey the key for this property
         * @param propertyValue the value for the property, should be a string
         * */
         fun RegisterProperty(propertyKey: String, propertyValue: String) {
             // setup the event data
             val ep = EventParam()
             // Unlike the instance event methods, this path does not check analyticsEnabled and
             // adds no battery, identifier or timecode fields; the key and value go out as two
             // entries of a registerProperty event.
             ep.put("propertyKey", propertyKey)
             ep.put("propertyValue", propertyValue)
             EventManager.triggerEvent("registerProperty", ep)
        }

        /**
         * Internal methods use to fetch config from resources file
         * */
        private fun fetchConfig(
            context: Context,
            @XmlRes sirenConfigResource: Int
        ): SirenSettings {
            // Nothing is cached, so each call reparses the XML resource.
            val externalConfig = SirenSettings.createFromResources(
                context,
                sirenConfigResource
            )
            return externalConfig
        }

    }

    private fun injectConfig(config: SirenSettings) {
        this.config = config
    }

    private fun setCacheTesting() {
        this._cacheDir = SirenUtils.getCacheDirectory()
        this._legacyCacheDir = SirenUtils.getCacheDirectory()
    }

    private fun setCacheFolder(context: Context) {
        this._cacheDir = context.filesDir
        this._legacyCacheDir = context.cacheDir
    }

    /**
     * Runs at most once per instance: the first call sets initialized and continues, and any later
     * call returns false at once. It returns true only when the cache folders and components were
     * set up.
     */
    private fun init(context: Context, withinIdStr: String? = null) : Boolean {

        val ret = initialized.getAndSet(true)
        if (ret == true) {
            return false
        }

        this.config?.let {

            // The log level is applied before the disableAll check, so it takes effect even when
            // analytics end up switched off.
            SirenLogger.logLevel = it.logLevel

            if (it.disableAll) {
                analyticsEnabled = false
            }
        }

        // if we're disabled
        if (!analyticsEnabled) {
            // Returning here leaves the cache folders and remote config uninitialized and starts
            // no services, and the event methods stay silent while analyticsEnabled is false.
            return false
        }

        setCacheFolder(context)
        InitializeComponents(context)
        return true
    }

    /**
     * Sends appNewDevice or appReturningDevice, then appOpen, then caches the device, all at most
     * once per instance. openHit is claimed only after the enabled check, so a call made while
     * disabled leaves it free for a later call. isNewDevice is evaluated before CacheDevice runs.
     */
    fun SendOpenEvents() {

        if (!analyticsEnabled) {
            return
        }

        val ret = openHit.getAndSet(true)
        if (!ret) {
            if (SirenDeviceService.isNewDevice()) {
                AppNewDevice()
            } else {
                AppReturningDevice()
            }
            AppOpen()
            SirenDeviceService.CacheDevice()
        }
    }

    /**
     * Writes the shared switch, saves the choice when prefs exist, and always triggers an optOut
     * event carrying the Boolean, with no analyticsEnabled check. It does not rerun
     * InitializeComponents, so Mixpanel and Firebase keep the opt-out they were started with.
     */
    fun setOptOut(optOut: Boolean) {
        analyticsEnabled = !optOut

        val ep = EventParam()
        prefs?.saveOptOutState(optOut)
        ep.put("value", optOut)
        EventManager.triggerEvent("optOut", ep)
    }

    /**
     * Builds the remote config and starts the analytics, frame-rate and battery services. The
     * optOut passed to Mixpanel and Firebase is the user's stored choice when one exists, else
     * config.optOutByDefault, else false: a stored false with optOutByDefault true gives false.
     * That value goes only to these services and does not change analyticsEnabled.
     */
    private fun InitializeComponents(context: Context) {

        // initialize remote config
        this._remoteConfig = FirebaseSirenRemoteConfig()

        // should we opt out?
        val optOut =
            (if(prefs?.hasChosenOptOutState() == true) prefs?.getOptOutState()
            else config?.optOutByDefault) ?: false
        // initialize mixpanel
        MixpanelService.instance.init(context, config, optOut)
        FirebaseAnalyticsService.instance.init(context, config, optOut)

        FrameRateService.instance.init( config )
        BatteryService.instance.init( context )

        // This is set after FrameRateService.init, so the 60 here replaces whatever target init
        // may have set.
        FrameRateService.instance.targetFrameRate = 60f
    }

    /**
     * Returns the stored id when isValidWithinId accepts it, else a new random UUID string. The
     * new id is not saved here; Authenticate saves it afterwards.
     */
    private fun LoadOrCreateWithinId() : String {
        val id : String = SirenDeviceService.LoadWithinId()
        if (SirenDeviceService.isValidWithinId(id)) {
            return id
        }

        val newId: String = UUID.randomUUID().toString()
        return newId
    }

    /**
     * A null or empty argument falls back to the stored or a new id. Every call resets userId to
     * anonymous_user, or to test_user in debugMode, so calling this after AppSignIn replaces the
     * signed-in id.
     */
    fun Authenticate(withinIdStr: String?) {

        if (!analyticsEnabled) {
            return
        }

        val withinId = if (withinIdStr.isNullOrEmpty() == true) LoadOrCreateWithinId() else withinIdStr

        SirenDeviceService.userId = "anonymous_user"
        SirenDeviceService.withinId = withinId

        // Saves the withinId just assigned, including one newly generated by LoadOrCreateWithinId.
        SirenDeviceService.SaveWithinId()

        config?.let {
            if (it.debugMode) {
                SirenDeviceService.userId = "test_user"
            }
        }
    }

    /**
     * Sends appClose only when enabled but shuts Mixpanel down in every case; holding LOCK keeps
     * this from interleaving with either init overload.
     */
    fun Shutdown() {
        synchronized(LOCK) {
            AppClose()
            MixpanelService.instance.shutDown()
        }
    }

    /**
     * Every event built through GetAppParams or ReportFPS gets these three fields. They are put
     * after the caller's values, and GetAppParams callers add their event-specific keys after
     * them.
     */
    internal fun addInternalVariables(ep: EventParam) {
        // add battery info
        addBatteryInfo(ep)
        // add unique hash
        addUniqueHash(ep)
        // add appTimecode
        ep.put("appTimecode", timeSinceStartup)
    }

    private fun addUniqueHash(ep: EventParam) {
        // Generates a new random UUID for each event, so every sent event carries its own
        // identifier, separate from the stable withinId.
        val hash = UUID.randomUUID().toString()
        ep.put("eventIdentifier", hash)
    }

    /**
     * A null map yields only the internal fields. Otherwise the caller's string pairs are copied
     * first and the internal fields are put afterwards.
     */
    private fun GetAppParams(values: HashMap<String, String>?) : EventParam {
        // fill in params
        val ep = EventParam()
        if (values != null) {
            var key: String
            var strVal: String
            for ((k, _v) in values) {
                key = k
                strVal = _v
                ep.put(key, strVal)
            }
        }

        addInternalVariables(ep)
        return ep
    }

    // appBatteryState
    private fun addBatteryInfo(values: EventParam) {
        // When BatteryService has no intent, status becomes -1, no percentage is computed and
        // neither battery key is added.
        val batteryIntent = BatteryService.instance.batteryStatus

        val status: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery also counts as charging, so a device plugged in at 100 percent reports
        // Charging.
        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        val batteryPct: Float? = batteryIntent?.let { intent ->
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // This is a fraction, not a percent: level 45 with scale 100 gives 0.45. Converting
            // scale to Float forces a float division; with two Ints, 45 / 100 would give 0.
            level / scale.toFloat()
        }

        val status_string : String
        if (isCharging) {
            status_string = chargingString
        } else {
            status_string = notChargingString
        }

        // batteryStatus is added only together with batteryLevel, so a missing intent drops both
        // keys.
        if (batteryPct != null) {
            values.put("batteryLevel", batteryPct!!.toDouble())
            values.put("batteryStatus", status_string)
        }
    }

    private  fun AppNewDevice() {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(null)
            EventManager.triggerEvent("appNewDevice", ep)
        }
    }

    /**
     * Builds its params directly instead of through GetAppParams, so appClose carries only
     * appTimecode, with no battery fields and no eventIdentifier.
     */
    private fun AppClose() {
        if (analyticsEnabled) {
            // fill in params
            val ep = EventParam()
            // add timecode
            ep.put("appTimecode", timeSinceStartup)
            // trigger event
            EventManager.triggerEvent("appClose", ep)
        }
    }

    private fun AppReturningDevice() {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(null)
            EventManager.triggerEvent("appReturningDevice", ep)
        }
    }

    private fun AppOpen() {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(null)
            EventManager.triggerEvent("appOpen", ep)
        }
    }

    /**
     * The caller's entries are copied into a fresh EventParam and the internal fields go onto that
     * new object, so this method adds nothing to eventParam itself.
     */
    internal fun ReportFPS(eventParam: EventParam) {
        if (analyticsEnabled) {
            // fill in params
            val ep = EventParam()
            ep.putAll( eventParam )

            addInternalVariables(ep)
            EventManager.triggerEvent("FPS", ep)
        }
    }

    /**
     * Sets the pattern for the content methods below: return silently when disabled, build params
     * from values plus internal fields, put the content id and any extra arguments, then trigger
     * one fixed event name. Here eventName travels as a parameter, while the event itself is
     * always contentEvent.
     */
    fun ContentEvent(eventName: String,
                     contentStrId: String,
                     values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
           val ep =  GetAppParams(values)
            // add little bit more
            ep.put("eventName", eventName)
            ep.put("contentStrId", contentStrId)

            EventManager.triggerEvent("contentEvent", ep)
        }
    }

    fun ContentStart(contentStrId: String,
                    values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentStart", ep)
        }
    }

    fun ContentFinish(contentStrId: String,
                      values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentFinish", ep)
        }
    }

    fun ContentReplay(contentStrId: String,
                      values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentReplay", ep)
        }
    }

    /**
     * timecode goes in unchanged as an Int under contentTimecode, alongside the separate
     * appTimecode in seconds that addInternalVariables adds.
     */
    fun ContentExit(contentStrId: String,
                    timecode: Int,
                    values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentExit", ep)
        }
    }

    fun ContentPlay(contentStrId: String,
                    timecode: Int,
                    values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentPlay", ep)
        }
    }

    fun ContentPause(contentStrId: String,
                     timecode: Int,
                     values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentPause", ep)
        }
    }

    fun ContentBufferStart(contentStrId: String,
                           timecode: Int,
                           values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentBufferStart", ep)
        }
    }

    fun ContentBufferEnd(contentStrId: String,
                         timecode: Int,
                         values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentBufferEnd", ep)
        }
    }

    fun ContentSeekFrom(contentStrId: String,
                        timecode: Int,
                        values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)
            EventManager.triggerEvent("contentSeekFrom", ep)
        }
    }

    fun ContentSeekTo(contentStrId: String,
                      timecode: Int,
                      values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("contentTimecode", timecode)

            EventManager.triggerEvent("contentSeekTo", ep)
        }
    }

    fun ContentStream(contentStrId: String,
                      values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentStream", ep)
        }
    }

    fun ContentDownloadQueued(contentStrId: String,
                              values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentDownloadQueued", ep)
        }
    }

    fun ContentDownloadStopped(contentStrId: String,
                               values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentDownloadStopped", ep)
        }
    }

    fun ContentDownloadStart(contentStrId: String,
                             values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentDownloadStart", ep)
        }
    }

    fun ContentDownloadEnd(contentStrId: String,
                           values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            EventManager.triggerEvent("contentDownloadEnd", ep)
        }
    }

    /**
     * percentWatched and contentTimecode are passed through as given; this method checks no range.
     */
    fun ContentFurthestWatched(contentStrId: String,
                               percentWatched: Int,
                               contentTimecode: Int,
                               values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("percentWatched", percentWatched)
            ep.put("contentTimecode", contentTimecode)
            EventManager.triggerEvent("contentFurthestWatched", ep)
        }
    }

    fun ContentPercentPlayed(contentStrId: String,
                             percentPlayed: Int,
                             contentTimecode: Int,
                             values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("contentStrId", contentStrId)
            ep.put("percentPlayed", percentPlayed)
            ep.put("contentTimecode", contentTimecode)
            EventManager.triggerEvent("contentPercentPlayed", ep)
        }
    }

    /**
     * userId is set before the event is built and stays set until AppSignOut or Authenticate
     * changes it; when analytics are disabled, the id is not stored either.
     */
    fun AppSignIn(userId: String,
                  values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // set user id
            SirenDeviceService.userId = userId

            // fill in params
            val ep = GetAppParams(values)
            EventManager.triggerEvent("appSignIn", ep)
        }
    }

    fun AppSignUp(userId: String,
                  values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // set user id
            SirenDeviceService.userId = userId

            // fill in params
            val ep = GetAppParams(values)
            EventManager.triggerEvent("appSignUp", ep)
        }
    }

    /**
     * userId is reset to anonymous_user only when enabled, so signing out while disabled keeps the
     * previous id.
     */
    fun AppSignOut(values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            EventManager.triggerEvent("appSignOut", ep)

            // reset user id after event
            SirenDeviceService.userId = "anonymous_user"
        }
    }

    /**
     * error and detail are put after the caller's values and the internal fields.
     */
    fun AppError(error: String,
                 detail: String,
                 values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)

            // add little bit more
            ep.put("error", error)
            ep.put("detail", detail)

            EventManager.triggerEvent("appError", ep)
        }
    }

    /**
     * The two-argument overload repeats this check, and it can also be called directly with a null
     * map.
     */
    fun AppEvent(eventName: String) {
        if (analyticsEnabled) {
            AppEvent(eventName, null)
        }
    }

    fun AppEvent(eventName: String, values: HashMap<String, String>?) {
        if (!analyticsEnabled) {
            return
        }
        // fill in params
        val ep = GetAppParams(values)
        // add little bit more
        ep.put("eventName", eventName)
        EventManager.triggerEvent("appEvent", ep)
    }

    /**
     * StartTimer and EndTimer only send startTimer and endTimer events keyed by eventName; this
     * class measures no elapsed time.
     */
    fun StartTimer(eventName: String) {
        if (analyticsEnabled) {
            StartTimer(eventName, null)
        }
    }

    fun EndTimer(eventName: String) {
        if (analyticsEnabled) {
            EndTimer(eventName, null)
        }
    }

    fun StartTimer(eventName: String, values: HashMap<String, String>?) {
        if (!analyticsEnabled) {
            return
        }

        // fill in params
        val ep = GetAppParams(values)
        // add little bit more
        ep.put("eventName", eventName)
        EventManager.triggerEvent("startTimer", ep)
    }

    fun EndTimer(eventName: String, values: HashMap<String, String>?) {
        if (!analyticsEnabled) {
            return
        }
        // fill in params
        val ep = GetAppParams(values)
        // add little bit more
        ep.put("eventName", eventName)

        EventManager.triggerEvent("endTimer", ep)
    }

    /**
     * Returns the frame-rate reporter whether or not analytics are enabled.
     */
    fun GetFPSLogger() : FrameRateListener {
        return FrameRateService.instance.frameRateReporter
    }

    /**
     * volume is sent as given; neither this nor AppVolumeDown compares it with a previous value.
     */
    fun AppVolumeUp(volume: Int,
                    values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("volume", volume)
            EventManager.triggerEvent("appVolumeUp", ep)
        }
    }

    fun AppVolumeDown(volume: Int,
                      values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("volume", volume)
            EventManager.triggerEvent("appVolumeDown", ep)
        }
    }

    /**
     * Accepts a null map, unlike most event methods, and then sends only linkName and the internal
     * fields.
     */
    fun AppClick(linkName: String,
                 values: HashMap<String, String>?) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("linkName", linkName)
            EventManager.triggerEvent("appClick", ep)
        }
    }

    /**
     * contentValues is handled exactly like the values map of the other methods.
     */
    fun AppSearch(query: String,
                  contentValues: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(contentValues)
            // add little bit more
            ep.put("query", query)
            EventManager.triggerEvent("appSearch", ep)
        }
    }

    /**
     * The category is sent under the key categoryName.
     */
    fun CategorySelect(category: String,
                       values: HashMap<String, String>) {
        if (analyticsEnabled) {
            // fill in params
            val ep = GetAppParams(values)
            // add little bit more
            ep.put("categoryName", category)

            EventManager.triggerEvent("categorySelect", ep)
        }
    }
}
