/*
 * Forwards app and content events from EventManager to Firebase Analytics and sets Firebase user
 * properties. init, under LOCK, creates the Firebase handle, applies the opt-out flag, subscribes
 * the listener lambdas and writes app and device user properties, in that order; shutDown
 * unsubscribes them and drops the handle. Each listener checks that the handle is present, then
 * calls send, which turns the EventParam into a Bundle with parseAppParams and logs it under a
 * name normalized by processForFirebase. While the handle is null, the listeners do nothing even
 * if they are still subscribed.
 */
package within.android.siren.service

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import within.android.siren.SirenSettings
import within.android.siren.StringUtils
import within.android.siren.managers.EventManager
import within.android.siren.models.EventParam

internal class FirebaseAnalyticsService {
  companion object {
    /**
     * Shared instance held in a var. LOCK sits in the companion, so every instance synchronizes on
     * the same object.
     */
    var instance = FirebaseAnalyticsService()
    private val LOCK = Any()

    private const val CATEGORY_APP = "App"
    private const val CATEGORY_CONTENT = "Content"
    private const val CATEGORY_ERROR = "Error"

    /**
     * Each key goes through processForFirebase. String, Int, Long and Double values keep their
     * type; any other non-null value is stored as its toString, so Boolean true becomes "true"; a
     * null value is stored as the string "null". A null map gives an empty Bundle. If two keys
     * normalize to the same string, the later put replaces the earlier one.
     */
    fun parseAppParams(eventParams: EventParam?): Bundle {
      val parsedParams = Bundle()

      if (eventParams != null) {
        for ((key, value) in eventParams) {
          val parsedKey = processForFirebase(key)

          if (value is String)
          {
            parsedParams.putString(parsedKey, value)
          }
          else if (value is Int)
          {
            parsedParams.putInt(parsedKey, value)
          }
          else if (value is Long)
          {
            parsedParams.putLong(parsedKey, value)
          }
          else if (value is Double)
          {
            parsedParams.putDouble(parsedKey, value)
          }
          else if (value != null)
          {
            parsedParams.putString(parsedKey, value.toString())
          }
          else
          {
            parsedParams.putString(parsedKey, "null")
          }
        }
      }

      return parsedParams
    }

    /**
     * Null or empty input is returned unchanged. Any other input goes through
     * toTitleCaseRemoveSpaces and is then cut by truncate with a limit of 24. The same function
     * shapes event names, parameter keys and user property keys.
     */
    fun processForFirebase(value: String?) : String? {
      val validated = value
      if (!validated.isNullOrEmpty()) {
        val formatted = with(StringUtils) { validated.toTitleCaseRemoveSpaces() }
        return with(StringUtils) { formatted.truncate(24) }
      }

      return value
    }
  }

  /**
   * A null handle means tracking is off. init sets it; disableTracking and shutDown clear it.
   */
  private var firebase: FirebaseAnalytics? = null

  private fun isEnabled() : Boolean {
    return this.firebase != null
  }
  /**
   * Clears the handle without taking LOCK and without unregistering, so the listeners stay
   * subscribed but fail their isEnabled checks. OptOut reaches the handle through a safe call, so
   * it does nothing as well.
   */
  fun disableTracking() {
    this.firebase = null
  }

  /**
   * The Bundle is built outside the lock and only the log call runs inside it. Listeners check
   * isEnabled before they reach the lock, so the handle can be cleared in between; the safe call
   * then skips logging. For example, "App" + "SignUp" is normalized and sent as one name of at
   * most 24 characters.
   */
  private fun send(category: String, eventParams: EventParam)
  {
    val parsedParams = parseAppParams(eventParams)

    synchronized(LOCK)
    {
      val processedKey = processForFirebase(category) ?: return
      this.firebase?.logEvent(processedKey, parsedParams)
    }
  }

  /**
   * Clears the user property and the Firebase user ID that SetUserId sets together.
   */
  private fun ResetUserId() {
    this.firebase?.setUserProperty("WithinUserId", null)
    this.firebase?.setUserId(null)
  }

  /**
   * Each event name is paired with one listener. "contentDownloadStopped" maps to
   * ContentDownloadCanceled. The listeners are vals fixed per instance, so unregisterEvents can
   * remove the same references, and its list must mirror this one.
   */
  private fun registerEvents() {
    EventManager.StartListening("optOut", OptOut)
    EventManager.StartListening("appSignUp", AppSignUp)
    EventManager.StartListening("appSignIn", AppSignIn)
    EventManager.StartListening("appSignOut", AppSignOut)
    EventManager.StartListening("appError", AppError)
    EventManager.StartListening("appOpen", AppOpen)
    EventManager.StartListening("appClose", AppClose)
    EventManager.StartListening("appNewDevice", AppNewDevice)
    EventManager.StartListening("appReturningDevice", AppReturningDevice)
    EventManager.StartListening("appEvent", AppEvent)
    EventManager.StartListening("appVolumeUp", AppVolumeUp)
    EventManager.StartListening("appVolumeDown", AppVolumeDown)
    EventManager.StartListening("appClick", AppClick)
    EventManager.StartListening("appSearch", AppSearch)
    EventManager.StartListening("categorySelect", CategorySelect)
    EventManager.StartListening("contentEvent", ContentEvent)
    EventManager.StartListening("contentStart", ContentStart)
    EventManager.StartListening("contentFinish", ContentFinish)
    EventManager.StartListening("contentExit", ContentExit)
    EventManager.StartListening("contentReplay", ContentReplay)
    EventManager.StartListening("contentPlay", ContentPlay)
    EventManager.StartListening("contentPause", ContentPause)
    EventManager.StartListening("contentSeekFrom", ContentSeekFrom)
    EventManager.StartListening("contentSeekTo", ContentSeekTo)
    EventManager.StartListening("contentStream", ContentStream)
    EventManager.StartListening("contentDownloadStart", ContentDownloadStart)
    EventManager.StartListening("contentDownloadQueued", ContentDownloadQueued)
    EventManager.StartListening("contentDownloadStopped", ContentDownloadCanceled)
    EventManager.StartListening("contentDownloadEnd", ContentDownloadEnd)
    EventManager.StartListening("contentFurthestWatched", ContentFurthestWatched)
    EventManager.StartListening("contentPercentPlayed", ContentPercentPlayed)
    EventManager.StartListening("setUserId", SetUserId)
    EventManager.StartListening("setWithinId", SetWithinId)
    EventManager.StartListening("registerProperty", RegisterProperty)
  }

  private fun unregisterEvents() {
    EventManager.stopListening("optOut", OptOut)
    EventManager.stopListening("appSignUp", AppSignUp)
    EventManager.stopListening("appSignIn", AppSignIn)
    EventManager.stopListening("appSignOut", AppSignOut)
    EventManager.stopListening("appError", AppError)
    EventManager.stopListening("appOpen", AppOpen)
    EventManager.stopListening("appClose", AppClose)
    EventManager.stopListening("appNewDevice", AppNewDevice)
    EventManager.stopListening("appReturningDevice", AppReturningDevice)
    EventManager.stopListening("appEvent", AppEvent)
    EventManager.stopListening("appVolumeUp", AppVolumeUp)
    EventManager.stopListening("appVolumeDown", AppVolumeDown)
    EventManager.stopListening("appClick", AppClick)
    EventManager.stopListening("appSearch", AppSearch)
    EventManager.stopListening("categorySelect", CategorySelect)
    EventManager.stopListening("contentEvent", ContentEvent)
    EventManager.stopListening("contentStart", ContentStart)
    EventManager.stopListening("contentFinish", ContentFinish)
    EventManager.stopListening("contentExit", ContentExit)
    EventManager.stopListening("contentReplay", ContentReplay)
    EventManager.stopListening("contentPlay", ContentPlay)
    EventManager.stopListening("contentPause", ContentPause)
    EventManager.stopListening("contentSeekFrom", ContentSeekFrom)
    EventManager.stopListening("contentSeekTo", ContentSeekTo)
    EventManager.stopListening("contentStream", ContentStream)
    EventManager.stopListening("contentDownloadStart", ContentDownloadStart)
    EventManager.stopListening("contentDownloadQueued", ContentDownloadQueued)
    EventManager.stopListening("contentDownloadStopped", ContentDownloadCanceled)
    EventManager.stopListening("contentDownloadEnd", ContentDownloadEnd)
    EventManager.stopListening("contentFurthestWatched", ContentFurthestWatched)
    EventManager.stopListening("contentPercentPlayed", ContentPercentPlayed)
    EventManager.stopListening("setUserId", SetUserId)
    EventManager.stopListening("setWithinId", SetWithinId)
    EventManager.stopListening("registerProperty", RegisterProperty)
  }

  /**
   * If config is null or disableAll is set, init returns with the handle still null, so nothing is
   * registered and every listener would do nothing. The handle must be set before initUserProps
   * runs, because that method writes only through it.
   */
  fun init(context: Context, config: SirenSettings?, optOut: Boolean) {
    synchronized(LOCK) {
      if (config == null || config.disableAll) {
        return
      }

      this.firebase = FirebaseAnalytics.getInstance(context)
      // Collection is turned on only when optOut is false.
      this.firebase?.setAnalyticsCollectionEnabled(!optOut)

      registerEvents()
      initUserProps(context, config)
    }
  }

  private fun initUserProps(context: Context, config: SirenSettings) {
    if (firebase != null) {
      // The default locale's language name in English, such as "French" for a French locale, cut
      // to 128 characters below.
      val systemLanguage = Locale.getDefault().getDisplayLanguage(Locale.US)
      val deviceModel = android.os.Build.MODEL

      firebase?.setUserProperty("withinAppId", with(StringUtils) { config.appId.truncate(128) })
      firebase?.setUserProperty("withinAppName", with(StringUtils) { config.appName.truncate(128) })
      firebase?.setUserProperty("appSystemLanguage", with(StringUtils) { systemLanguage.truncate(128) })
      firebase?.setUserProperty("appPlatform", "Android")

      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      val version = packageInfo.versionName

      // From API 28 the code reads the long version code; before that it widens the int
      // versionCode. For example, version code 42 is stored as "42".
      val versionCode = (if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) packageInfo.versionCode.toLong() else packageInfo.longVersionCode)

      firebase?.setUserProperty("appVersion", version)
      firebase?.setUserProperty("appVersionCode", versionCode.toString())
      firebase?.setUserProperty("deviceModel", deviceModel)
    }
  }

  /**
   * Runs under the same LOCK as init, so a shutDown cannot interleave with init's registration and
   * property writes.
   */
  fun shutDown() {
    synchronized(LOCK) {
      unregisterEvents()
      this.firebase = null
    }
  }

  /**
   * Most listeners follow this shape: skip when disabled, otherwise send the category prefix plus
   * a fixed suffix, here "AppSignUp".
   */
  private val AppSignUp: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "SignUp", it)
    }
  }

  private val AppSignIn: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "SignIn", it)
    }
  }

  /**
   * The sign-out event is sent before the user ID is reset, so it is still logged while the old ID
   * is set.
   */
  private val AppSignOut: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "SignOut", it)
      ResetUserId()
    }
  }

  /**
   * The event must carry a Boolean under "value"; anything else makes the cast throw. It does not
   * check isEnabled, and it turns collection off when the value is true.
   */
  private val OptOut: (EventParam)->Unit = {
    val value = it["value"] as Boolean
    this.firebase?.setAnalyticsCollectionEnabled(!value)
  }

  /**
   * Logged as "AppError", the two category constants joined together.
   */
  private val AppError: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + CATEGORY_ERROR, it)
    }
  }

  /**
   * A missing or non-String "propertyKey" makes this do nothing. The value goes through toString,
   * so a missing "propertyValue" is stored as "null". The key is normalized like an event name,
   * but the value is not truncated.
   */
  private val RegisterProperty: (EventParam)->Unit = {
    if (isEnabled()) {
      val key = it["propertyKey"] as? String
      if (key != null) {
        val value = it["propertyValue"].toString()
        val processedKey = processForFirebase(key)!!
        this.firebase?.setUserProperty(processedKey, value)
      }
    }
  }

  /**
   * Copies the params so that removing "eventName" leaves the caller's map alone, since the same
   * map may reach other listeners. The name is used with no category prefix.
   */
  private val AppEvent: (EventParam)->Unit = {
    if (isEnabled()) {
      val mutableEvent = EventParam().apply { putAll(it) }
      // A non-String eventName makes the cast throw, and a missing one becomes the text "null".
      // send normalizes the name a second time.
      val eventName = processForFirebase(mutableEvent["eventName"] as String?).toString()
      mutableEvent.remove("eventName")
      send(eventName, mutableEvent)
    }
  }

  private val AppOpen: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "Open", it)
    }
  }

  private val AppClose: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "Close", it)
    }
  }

  /**
   * This listener and the other public vals can be called directly; they keep the same isEnabled
   * guard.
   */
  val AppNewDevice: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "NewDevice", it)
    }
  }

  val AppReturningDevice: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "ReturningDevice", it)
    }
  }

  val AppVolumeUp: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "VolumeUp", it)
    }
  }

  val AppVolumeDown: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "VolumeDown", it)
    }
  }

  /**
   * The "withinId" entry must be a String, or the cast throws. It is stored as the
   * "WithinWithinId" user property, cut to 128 characters.
   */
  val SetWithinId: (EventParam)->Unit = {
    if (isEnabled()) {
      val withinId = it["withinId"] as String
      this.firebase?.setUserProperty("WithinWithinId", with(StringUtils) { withinId.truncate(128) })
    }
  }

  /**
   * The same truncated value goes to the user property and to setUserId; ResetUserId clears both.
   */
  val SetUserId: (EventParam)->Unit = {
    if (isEnabled()) {
      val userId = with(StringUtils) { (it["userId"] as String).truncate(128) }
      this.firebase?.setUserProperty("WithinUserId", userId)
      this.firebase?.setUserId(userId)
    }
  }

  val AppClick: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "Click", it)
    }
  }

  val AppSearch: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "Search", it)
    }
  }

  val CategorySelect: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_APP + "CategorySelect", it)
    }
  }

  /**
   * Works like AppEvent, but the normalized name gets the "Content" prefix, and send normalizes
   * the joined name again, so the 24-character limit applies to the prefix and the name together.
   */
  private val ContentEvent: (EventParam)->Unit = {
    if (isEnabled()) {
      val mutableEvent = EventParam().apply { putAll(it) }
      val eventName = processForFirebase(mutableEvent["eventName"] as String?).toString()
      mutableEvent.remove("eventName")
      send(CATEGORY_CONTENT + eventName, mutableEvent)
    }
  }

  val ContentStart: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Start", it)
    }
  }

  /**
   * Logs two events from the same params, "ContentFinish" and then "ContentTotalSeconds"; each
   * send builds its own Bundle.
   */
  val ContentFinish: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Finish", it)
      send(CATEGORY_CONTENT + "TotalSeconds", it)
    }
  }

  /**
   * Like ContentFinish, this pairs the exit event with a "ContentTotalSeconds" event.
   */
  val ContentExit: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Exit", it)
      send(CATEGORY_CONTENT + "TotalSeconds", it)
    }
  }

  val ContentPlay: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Play", it)
    }
  }

  val ContentReplay: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Replay", it)
    }
  }

  val ContentPause: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Pause", it)
    }
  }

  val ContentSeekFrom: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "SeekFrom", it)
    }
  }

  val ContentSeekTo: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "SeekTo", it)
    }
  }

  val ContentStream: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Stream", it)
    }
  }

  val ContentDownloadQueued: (EventParam)->Unit = {
    if (isEnabled()) {
      val contentStrId = it["contentStrId"] as String
      send(CATEGORY_CONTENT + "DownloadQueued", it)
    }
  }

  /**
   * Registered under "contentDownloadStopped" and logged as "ContentDownloadStopped".
   */
  val ContentDownloadCanceled: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "DownloadStopped", it)
    }
  }

  /**
   * Registered under "contentDownloadStart" but logged as "ContentDownload", with no "Start"
   * suffix.
   */
  val ContentDownloadStart: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "Download", it)
    }
  }

  val ContentDownloadEnd: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "DownloadEnd", it)
    }
  }

  val ContentFurthestWatched: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "FurthestWatched", it)
    }
  }

  val ContentPercentPlayed: (EventParam)->Unit = {
    if (isEnabled()) {
      send(CATEGORY_CONTENT + "PercentPlayed", it)
    }
  }
}
