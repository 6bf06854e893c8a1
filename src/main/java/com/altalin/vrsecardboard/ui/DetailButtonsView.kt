/*
 * Draws a two-button action bar with progress, cancel and queue widgets for one content item, and
 * moves it through download, streaming and launch layouts. Every assignment to state runs the
 * matching draw method, and some draw methods assign state again. setData stores the content and
 * whether it is local, wires the buttons and picks a starting state; onClick then acts by state,
 * starting downloads through WithinContentLoader or reporting choices to Listener. Progress is
 * read from a bound DownloadService by a Handler-posted runnable, and EventBus events from the
 * download side change the state. The host must call onResume to register and bind, and onPause or
 * onDestroy to unregister and unbind.
 */
package com.altalin.vrsecardboard.ui

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.altalin.NetworkListeningInterface
import com.altalin.SELogUtil
import com.altalin.contentdownloadplugin.DownloadService
import com.altalin.contentdownloadplugin.WithinContentLoader
import com.altalin.contentdownloadplugin.events.CancelDownloadEvent
import com.altalin.contentdownloadplugin.events.ContentDeletedEvent
import com.altalin.contentdownloadplugin.events.DownloadEvent
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent
import com.altalin.contentdownloadplugin.events.ResultState
import com.altalin.contentdownloadplugin.events.ServiceStateEvent
import com.altalin.contentdownloadplugin.events.WaitDownloadEvent
import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.contentdownloadplugin.models.within.ContentObject
import com.altalin.contentdownloadplugin.utils.AudioUtil
import com.altalin.contentdownloadplugin.utils.ContentUtil
import com.altalin.contentdownloadplugin.utils.VideoHelper
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.VRSEApplication
import com.altalin.vrsecardboard.activities.ContentDetailActivity
import com.altalin.vrsecardboard.activities.SettingsFragment
import com.altalin.vrsecardboard.util.enableRippleEffect
import com.altalin.vrsecardboard.util.FontUtil
import com.altalin.vrsecardboard.util.SirenUtil
import com.altalin.vrsecardboard.util.VRSEUtil
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.detail_buttons_view.view.*
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import org.jetbrains.anko.onClick
import within.android.siren.SirenApi
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Implements View.OnClickListener itself, so the single onClick method handles every button that
 * setupViews wires to this view.
 */
class DetailButtonsView : LinearLayout, View.OnClickListener {

    /**
     * Each value is drawn by the state setter below; WAITING_STREAM has no branch there and falls
     * into the empty else, so assigning it changes no views.
     */
    enum class STATE {
        NOT_DOWNLOADED,
        NEEDS_UPDATED,
        DOWNLOADED,
        DOWNLOADING,
        WAITING,
        DOWNLOADING_STREAM,
        WAITING_QUEUED,
        WAITING_STREAM,
        DETECT_VIEWING_OPTIONS_OR_LAUNCH,
        SELECT_EXPERIENCE,
        LAUNCHING_STREAMING,
        LAUNCHING_LOCAL,
        VALIDATE_AUDIO
    }

    /**
     * All three constructors call init, so the layout is inflated and fonts applied whichever one
     * the inflater or a caller uses.
     */
    constructor(context: Context): super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }


    /**
     * Marks an Int parameter that holds a View visibility constant; with SOURCE retention it
     * carries no checks and is not kept in the compiled output.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Visibility

    interface Listener {
        /**
         * streaming is passed as !_downloaded, so it is true for content with no local copy; vr is
         * true only from the primary button in SELECT_EXPERIENCE.
         */
        fun onExperienceSelected(streaming: Boolean, vr: Boolean)

        /**
         * Used to inform listeners that reset has been called
         */
        fun reset()

        fun onDeleteClicked()

        /**
         * streaming is true from the primary button, which goes to downloadAudio; the secondary
         * download and the update path pass false.
         */
        fun onDownloadClicked(streaming: Boolean)
    }

    /**
     * Cleared by onPause and onDestroy and set again by onResume.
     */
    private var active = true

    private val log = SELogUtil("DetailButtonsView")

    /**
     * The item this view acts on; most service calls below read its id with !!, so they need
     * setData to have run with non-null content.
     */
    private var _content: ContentObject? = null
    /**
     * True when the content has a local copy; decides where cancel, back and deletion return to,
     * and the streaming flag sent with an experience choice.
     */
    private var _downloaded = false
    private var calledCancelStream = false
    /**
     * The field is assigned before the draw method runs, so code inside that method that reads
     * state sees the new value; setDownloaded and detectViewingOptionsOrLaunch assign state again
     * from inside this setter, so one assignment can end in a different state.
     */
    var state = STATE.NOT_DOWNLOADED
        set(value: STATE) {
            field = value
            when( field ) {
                STATE.NOT_DOWNLOADED -> setNotDownloaded()
                STATE.NEEDS_UPDATED -> setUpdateNeeded()
                STATE.DOWNLOADED -> setDownloaded()
                STATE.DOWNLOADING -> setDownloading()
                STATE.DOWNLOADING_STREAM -> setDownloadingAudio()
                STATE.SELECT_EXPERIENCE -> setSelectExperience()
                STATE.DETECT_VIEWING_OPTIONS_OR_LAUNCH -> detectViewingOptionsOrLaunch()
                STATE.WAITING_QUEUED -> setWaiting(true)
                STATE.WAITING -> setWaiting(false)
                STATE.LAUNCHING_STREAMING -> setInvisible()
                STATE.LAUNCHING_LOCAL -> setInvisible()
                STATE.VALIDATE_AUDIO -> setValidateAudio()
                else -> {}
            }
        }
    /**
     * Read once by onResume: a full download moves to DOWNLOADED and a stream download back to
     * NOT_DOWNLOADED, then the flag is cleared.
     */
    var downloadFinished = false
    /**
     * The percent pattern multiplies by 100 and pads to two digits: 0.05 gives "05%", 0.456 gives
     * "46%", 1.0 gives "100%".
     */
    private val percentFormat = DecimalFormat("00%")

    /**
     * True only while a bindService call has succeeded and unbind has not yet run; it stops
     * connectDownloadService from binding twice.
     */
    private var mIsBound: Boolean = false
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; queue and progress code
     * checks it before using the service.
     */
    private var mDownloadService: DownloadService? = null
    /**
     * Created in init with the no-argument Handler, so it posts to the looper of the thread that
     * built the view; it schedules ProgressRunnable.
     */
    private var mHandler: Handler? = null
    /**
     * Created once per view and added to R.id.settings_fragment each time the settings button is
     * tapped while settingsOpen is false.
     */
    private var settingsFragment = SettingsFragment.newInstance()
    var settingsOpen = false
    /**
     * Returning true consumes the touch when two or more pointers are down, so no click fires; a
     * single pointer returns false and normal click handling goes on.
     */
    private var inputBlockListener: View.OnTouchListener = View.OnTouchListener { _, event ->
        // Block multi-touch presses on the buttons
        event.pointerCount > 1
    }

    /**
     * Set by setWaiting for a non-queued wait and cleared when a download or stream layout is
     * drawn.
     */
    private var waiting = false
    /**
     * True once a download has been requested or a progress layout is showing; downloadContent
     * refuses to queue again while it is set, and onServiceConnected starts progress polling only
     * when it is set.
     */
    private var inServiceQueue = false
    /**
     * Tracker properties built in setData from the app defaults plus the content's fields; a null
     * map makes downloadContent fall through to the page refresh.
     */
    private var sirenProperties: HashMap<String, String>? = null

    /**
     * The synthetic view references used below find their views inside the inflated child, so
     * addView has to run before any of them is touched.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mHandler = Handler()
        addView(View.inflate(context, R.layout.detail_buttons_view, null))

        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT,
                primaryText,
                secondaryText,
                downloadSize,
                downloadQueued,
                downloadProgressText,
                preparingStream,
                open_settings_text,
                connect_to_wifi)

        back_btn.enableRippleEffect(true, true)

        // The context must be a FragmentActivity for this cast; settingsOpen stops the same
        // fragment instance from being added twice.
        open_settings.onClick {
            if (!settingsOpen) {
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .add(R.id.settings_fragment, settingsFragment)
                        .commit()
                settingsOpen = true
            }
        }
        // Hidden until updateQueuedStatus finds the download waiting for Wi-Fi.
        open_settings.visibility = View.INVISIBLE
    }

    /**
     * Clears settingsOpen so the next tap on the settings button adds the fragment again.
     */
    fun closeSettings() {
        settingsFragment.onBackPressed()
        settingsOpen = false
    }

    /**
     * Called by the host and by onPause; it rebuilds the tracker map each time, then setupViews
     * ends in resolveState, which picks the layout from content and the local flag.
     */
    fun setData(content: ContentObject?, local: Boolean) {
        _content = content
        _downloaded = local
        sirenProperties = VRSEApplication.getInstance().getDefaultTrackerProperties(false)
        // The content must also be a Content for this cast; another ContentObject throws
        // ClassCastException.
        _content?.let { SirenUtil.injectContentToProperties(sirenProperties, it as Content) }
        setupViews()
    }

    private fun setNone() {
        hideAll()
    }

    /**
     * Shows the stream button only when the content offers streaming and the download button only
     * when it offers download, so content without online info ends with both hidden.
     */
    private fun setNotDownloaded() {
        hideAll()

        if (hasStreaming()) {
            primaryContainer.visibility = View.VISIBLE
            primaryButton.setImageResource(R.drawable.ic_detail_play)
            primaryButton.visibility = View.VISIBLE
            primaryText.visibility = View.VISIBLE
            primaryText.text = context.getText(R.string.detail_stream)
        }

        if (hasDownload()) {
            secondaryContainer.visibility = View.VISIBLE
            secondaryButton.setImageResource(R.drawable.ic_detail_download)
            secondaryButton.visibility = View.VISIBLE
            secondaryText.visibility = View.VISIBLE
            secondaryText.text = context.getText(R.string.detail_download)
            downloadSize.visibility = View.VISIBLE
        }
        open_settings.visibility = View.INVISIBLE
    }

    /**
     * The return matters: the nested state assignment has already drawn the update layout, and
     * going on would draw the play and delete layout over it.
     */
    private fun setDownloaded() {
        hideAll()
        if (_content?.downloadedInfo?.isUpdateRequired == true) {
            state = STATE.NEEDS_UPDATED
            return
        }
        inServiceQueue = false
        primaryContainer.visibility = View.VISIBLE
        secondaryContainer.visibility = View.VISIBLE
        primaryText.visibility = View.VISIBLE
        primaryText.text = context.getText(R.string.detail_play)
        secondaryText.visibility = View.VISIBLE
        secondaryText.text = context.getText(R.string.detail_delete)
        primaryButton.setImageResource(R.drawable.ic_detail_play)
        primaryButton.visibility = View.VISIBLE
        secondaryButton.setImageResource(R.drawable.ic_detail_trash)
        secondaryButton.visibility = View.VISIBLE
    }


    /**
     * The primary button reuses the download icon with the update label; onClick sends it to
     * downloadContent and the secondary button to onDeleteClicked.
     */
    private fun setUpdateNeeded() {
        hideAll()
        inServiceQueue = false
        secondaryContainer.visibility = View.VISIBLE
        secondaryButton.setImageResource(R.drawable.ic_detail_trash)
        secondaryButton.visibility = View.VISIBLE
        secondaryText.visibility = View.VISIBLE
        secondaryText.text = context.getText(R.string.detail_delete)
        downloadSize.visibility = View.GONE
        primaryContainer.visibility = View.VISIBLE
        primaryButton.setImageResource(R.drawable.ic_detail_download)
        primaryButton.visibility = View.VISIBLE
        primaryText.visibility = View.VISIBLE
        primaryText.text = context.getText(R.string.update_dialog_positive)
    }

    /**
     * inServiceQueue is set so that a later service connection restarts polling; clickable is
     * changed after hideAll because hideAll sets both buttons clickable again.
     */
    private fun setDownloading() {
        inServiceQueue = true
        waiting = false
        hideAll()
        if(hasStreaming()) {
            primaryContainer.visibility = View.VISIBLE
            primaryButton.visibility = View.VISIBLE
            primaryButton.isClickable = false
            primaryContainer.visibility = View.GONE
            primaryText.visibility = View.VISIBLE
            primaryText.text = context.getText(R.string.detail_stream)
        }
        secondaryContainer.visibility = View.VISIBLE
        secondaryBtnCancel.visibility = View.VISIBLE
        secondaryProgress.visibility = View.VISIBLE
        downloadProgressText.visibility = View.VISIBLE
        displayDownloadProgress()
        open_settings.visibility = View.INVISIBLE
    }

    /**
     * Mirrors setDownloading with the roles swapped: the primary side shows cancel, progress and
     * the preparing text, and the secondary download button is shown unclickable.
     */
    private fun setDownloadingAudio() {
        waiting = false
        hideAll()
        if(hasDownload()) {
            secondaryContainer.visibility = View.VISIBLE
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.isClickable = false
            secondaryContainer.visibility = View.GONE
            secondaryText.visibility = View.VISIBLE
            secondaryText.text = context.getText(R.string.detail_download)
            downloadSize.visibility = View.VISIBLE
        }
        primaryContainer.visibility = View.VISIBLE
        primaryBtnCancel.visibility = View.VISIBLE
        primaryProgress.visibility = View.VISIBLE
        preparingStream.visibility = View.VISIBLE
        displayDownloadProgress()
    }

    /**
     * Neither button is hidden here, only disabled, so the current layout stays on screen while
     * the audio files are checked.
     */
    private fun setValidateAudio() {
        secondaryButton.isEnabled = false
        primaryButton.isEnabled = false
        _content?.onlineInfo?.let {
            val audioPaths: ArrayList<String>
            val contentWithStreaming = it
            // Gets the local audio paths for the streaming variant; a null result sends the view
            // back to NOT_DOWNLOADED with an error report and a toast.
            audioPaths = AudioUtil.getAudio(context, contentWithStreaming as Content, VideoHelper.getStreaming(contentWithStreaming), true) ?: run {
                state = STATE.NOT_DOWNLOADED
                Bugsnag.notify(Exception("Unable to stream content ${contentWithStreaming.stringId}"))
                Toast.makeText(context, "Unable to stream", Toast.LENGTH_SHORT).show()
                // let and run are inline, so this return leaves setValidateAudio itself and
                // validateAsync is never started.
                return
            }
            // A valid set of files goes on to the launch choice; an invalid one is reported and
            // the view returns to NOT_DOWNLOADED.
            validateAsync(context, audioPaths) { valid ->
                if (valid) {
                    state = STATE.DETECT_VIEWING_OPTIONS_OR_LAUNCH
                } else {
                    reportAudioCorruptError(audioPaths)
                    state = STATE.NOT_DOWNLOADED
                }
            }
        }
    }

    /**
     * The file checks run on a new thread so disk access does not block the UI; the callback is
     * posted back with runOnUiThread because it assigns state, which touches views, and so the
     * context must be an Activity. An empty list passes, since all on no elements is true.
     */
    private fun validateAsync(context: Context, audioList: ArrayList<String>, callback: (result: Boolean) -> Unit) {
        Thread {
            // Audio files that are missing or empty are treated as corrupt
            val valid = audioList.all { File(it).length() > 0 }

            (context as Activity).runOnUiThread {
                callback(valid)
            }
        }.start()
    }

    /**
     * Records up to four paths under fixed keys; a shorter list stops at its first missing index,
     * so two paths give only audio000Path and audio090Path, and the caught exception ends the
     * puts.
     */
    private fun reportAudioCorruptError(audioList: ArrayList<String>) {
        val properties = hashMapOf<String, String>().apply {
            try {
                put("audio000Path", audioList.get(0))
                put("audio090Path", audioList.get(1))
                put("audio180Path", audioList.get(2))
                put("audio270Path", audioList.get(3))
            } catch (e: IndexOutOfBoundsException) { }
        }
        _content?.let { SirenUtil.injectContentToProperties(properties, it as Content) }
        SirenApi.instance.AppError("AudioCorruptWarning", "audio corrupted. Redownloading", properties)
        Bugsnag.notify(IOException("AudioCorrupted"), Severity.INFO)
    }

    /**
     * Tablets skip the choice and go straight to the non-VR experience, streaming when there is no
     * local copy; other devices get the SELECT_EXPERIENCE layout.
     */
    private fun detectViewingOptionsOrLaunch() {
        hideAll()
        if (VRSEUtil.isTablet()) {
            listener?.onExperienceSelected(!_downloaded, false)
        } else {
            state = DetailButtonsView.STATE.SELECT_EXPERIENCE
        }
    }

    /**
     * The primary button picks VR and the secondary the phone view; back_btn gets a live handler
     * only here, because resetWithVisibility replaces it with an empty one.
     */
    private fun setSelectExperience() {
        hideAll()

        primaryContainer.visibility = View.VISIBLE
        secondaryContainer.visibility = View.VISIBLE
        primaryText.visibility = View.VISIBLE
        primaryText.text = context.getText(R.string.detail_vr_experience)
        secondaryText.visibility = View.VISIBLE
        secondaryText.text = context.getText(R.string.detail_magic_window_experience)
        primaryButton.setImageResource(R.drawable.ic_detail_cardboard)
        primaryButton.visibility = View.VISIBLE
        secondaryButton.setImageResource(R.drawable.ic_detail_phone)
        secondaryButton.visibility = View.VISIBLE
        back_btn.visibility = View.VISIBLE
        // Back returns to the layout the view came from, chosen by whether a local copy exists.
        back_btn.onClick {
            if (_downloaded) {
                state = STATE.DOWNLOADED
            } else {
                state = STATE.NOT_DOWNLOADED
            }
        }

    }

    /**
     * Used for the launching states: INVISIBLE keeps the buttons' space in the layout while they
     * are hidden, where GONE would collapse it.
     */
    private fun setInvisible() {
        resetWithVisibility(View.INVISIBLE)
    }

    private fun hideAll() {
        resetWithVisibility(View.GONE)
    }

    /**
     * Tells the listener first, then hides every text, progress and cancel widget; only the two
     * containers and two main buttons take the given visibility. Both buttons come back enabled
     * and clickable, so a draw method that needs them otherwise must change them after calling
     * hideAll.
     */
    private fun resetWithVisibility(@Visibility viewVisibility: Int) {
        listener?.reset()

        primaryText.visibility = View.GONE
        secondaryText.visibility = View.GONE
        downloadSize.visibility = View.GONE
        preparingStream.visibility = View.GONE
        downloadUnzipProgress.visibility = View.GONE
        downloadQueued.visibility = View.GONE
        downloadProgressText.visibility = View.GONE
        primaryText.visibility = View.GONE

        primaryContainer.visibility = viewVisibility
        secondaryContainer.visibility = viewVisibility

        secondaryButton.visibility = viewVisibility
        secondaryButton.isClickable = true
        secondaryButtonWithText.visibility = View.GONE

        primaryButton.visibility = viewVisibility
        primaryButton.isClickable = true
        primaryButtonWithText.visibility = View.GONE

        secondaryBtnCancel.visibility = View.GONE
        secondaryProgress.visibility = View.GONE

        primaryBtnCancel.visibility = View.GONE
        primaryProgress.visibility = View.GONE

        primaryButton.isEnabled = true
        secondaryButton.isEnabled = true

        back_btn.visibility = View.INVISIBLE
        back_btn.onClick { }
    }

    /**
     * Turned off while a download or stream request starts so repeated taps don't send it twice;
     * setCanceled and the no-network path turn it back on.
     */
    fun setButtonsClickable(clickable: Boolean) {
        primaryButton.isClickable = clickable
        secondaryButton.isClickable = clickable
    }

    /**
     * Both cancel buttons act in any state; the two main buttons act according to state, and any
     * other state is logged as an error.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.primaryBtnCancel -> cancelStream(true)
            R.id.secondaryBtnCancel -> cancelDownload()

            R.id.secondaryButton -> {
                when (state) {
                    // Requires a listener: with none set, tapping download here does nothing at
                    // all.
                    STATE.NOT_DOWNLOADED -> {
                        listener?.let {
                            setButtonsClickable(false)

                            downloadContent()
                            it.onDownloadClicked(false)
                        }
                    }
                    STATE.DOWNLOADED -> {
                        listener?.onDeleteClicked()
                    }
                    STATE.NEEDS_UPDATED -> listener?.onDeleteClicked()
                    STATE.SELECT_EXPERIENCE -> listener?.onExperienceSelected(!_downloaded, false)
                    else -> ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_67, IllegalStateException("Button clicked in wrong state"), ErrorSeverity.SEVERE)
                }
            }

            R.id.primaryButton -> when (state) {
                // Unlike the secondary branch, this starts streaming even with no listener set,
                // because only the notification uses a safe call.
                STATE.NOT_DOWNLOADED -> {
                    setButtonsClickable(false)
                    downloadAudio()
                    listener?.onDownloadClicked(true)
                }
                // Playing a local copy goes through the same launch choice as streaming.
                STATE.DOWNLOADED -> state = STATE.DETECT_VIEWING_OPTIONS_OR_LAUNCH
                STATE.NEEDS_UPDATED -> {
                    listener?.let {
                        setButtonsClickable(false)
                        downloadContent()
                        it.onDownloadClicked(false)
                    }
                }
                STATE.SELECT_EXPERIENCE -> listener?.onExperienceSelected(!_downloaded, true)
                else -> {
                    ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_68, IllegalStateException("Button clicked in wrong state"), ErrorSeverity.SEVERE)
                }
            }
        }
    }

    /**
     * Every call goes through a safe call, so a null listener only skips the notifications.
     */
    var listener: Listener? = null

    /**
     * The multi-touch filter goes only on the two main buttons; all six clickable views send their
     * clicks to onClick.
     */
    private fun setupViews() {
        downloadUnzipProgress.visibility = View.GONE

        secondaryButton?.setOnTouchListener(inputBlockListener)
        primaryButton?.setOnTouchListener(inputBlockListener)
        secondaryButton.setOnClickListener(this)
        primaryButton.setOnClickListener(this)
        secondaryButtonWithText.setOnClickListener(this)
        primaryButtonWithText.setOnClickListener(this)
        primaryBtnCancel.setOnClickListener(this)
        secondaryBtnCancel.setOnClickListener(this)

        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, preparingStream)
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, downloadQueued)
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, primaryButtonWithText)
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, secondaryButtonWithText)

        // Runs last, so the first state is drawn after the click and touch listeners are in place.
        resolveState()
    }

    /**
     * Does nothing without content. For content with no local copy it draws NOT_DOWNLOADED only
     * while unbound, leaving a bound view to the service's events; a local copy draws DOWNLOADED
     * and unbinds, as there is no download to track.
     */
    fun resolveState() {
        if (_content != null) {
            if (!_downloaded) {
                if (!mIsBound) {
                    state = STATE.NOT_DOWNLOADED
                }
            } else {
                state = STATE.DOWNLOADED
                disconnectDownloadService()
            }
        }
    }

    /**
     * The JvmName keeps the Java-visible method name onDestroy.
     */
    @JvmName("onDestroy") fun onDestroy() {
        active = false
        inServiceQueue = false
        //no need to remove handler callbacks if handler is not set
        mHandler?.let {
            mProgressRunnable.stopRunnable()
            // Passing null removes every pending post and message, including queued progress runs.
            it.removeCallbacksAndMessages(null)
        }

        primaryButton?.setOnTouchListener(null)
        secondaryButton?.setOnTouchListener(null)

        // Unbinding also clears inServiceQueue, so a later downloadContent can queue again.
        disconnectDownloadService()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Pausing runs the full onDestroy teardown: it unbinds the service and unregisters from
     * EventBus. onResume rebinds and re-registers. Unless a launch or a download is in progress,
     * the view is then rebuilt from the content's downloaded info, which keeps the invisible
     * launching layout or the download progress layout in place.
     */
    fun onPause() {
        active = false
        log.d("onPause")
        //no need to remove handler callbacks if handler is not set
        mHandler?.let {
            mProgressRunnable.stopRunnable()
            it.removeCallbacks(mProgressRunnable)
        }

        // Because onDestroy has just unbound the service, mIsBound is false and resolveState
        // inside setData picks NOT_DOWNLOADED or DOWNLOADED purely from downloadedInfo.
        onDestroy()

        if (state != STATE.LAUNCHING_STREAMING && state != STATE.LAUNCHING_LOCAL
                && state != STATE.DOWNLOADING && state != STATE.DOWNLOADING_STREAM) {
            setData(_content, _content?.downloadedInfo != null)
        }
    }

    /**
     * Registers with EventBus before binding so events sent after the service connects are
     * received.
     */
    fun onResume() {
        active = true
        when {
            !EventBus.getDefault().isRegistered(this) -> EventBus.getDefault().register(this)
        }

        when {
            // Covers a download that finished while the view was paused; other states are left as
            // they are.
            downloadFinished -> {
                if (state == DetailButtonsView.STATE.DOWNLOADING) {
                    state = STATE.DOWNLOADED
                }
                if (state == DetailButtonsView.STATE.DOWNLOADING_STREAM) {
                    state = STATE.NOT_DOWNLOADED
                }
            }
        }
        downloadFinished = false

        //no need to display progress if no handler
        if (mHandler != null) {
            // A visible progress bar means onPause left a download layout in place. If the service
            // is not connected yet, the first run stops at once, and onServiceConnected starts
            // polling again because inServiceQueue is now true.
            when {
                secondaryProgress.visibility == View.VISIBLE -> {
                    inServiceQueue = true
                    displayDownloadProgress()
                }
                primaryProgress.visibility == View.VISIBLE ->  {
                    inServiceQueue = true
                    displayDownloadProgress()
                }
            }
        }

        connectDownloadService()
    }

    /**
     * Without a network the buttons are restored and nothing else happens. With online info it
     * binds, then a false result from prepareStreaming draws the streaming progress layout and a
     * true one goes straight to VALIDATE_AUDIO.
     */
    private fun downloadAudio() {
        if (!NetworkListeningInterface.hasInternet(context)) {
            Toast.makeText(context, "No Network Available", Toast.LENGTH_LONG).show()
            setButtonsClickable(true)
            return
        }

        _content?.let {
            it.onlineInfo?.let { onlineInfo ->
                connectDownloadService()
                state = when {
                    !WithinContentLoader.getInstance().prepareStreaming(onlineInfo.id) -> STATE.DOWNLOADING_STREAM
                    else -> STATE.VALIDATE_AUDIO
                }
                // This return leaves downloadAudio, so the page refresh below runs only when there
                // is no content or no online info.
                return
            }
        }

        //No online content to stream, refresh the page
        (context as? ContentDetailActivity)?.updatePage(null)
    }

    /**
     * Under the EventBus onEvent convention this runs on the posting thread, so views are changed
     * through runOnUiThread. A contentId of -1 matches every view.
     */
    fun onEvent(event: CancelDownloadEvent) {
        when {
            _content?.id != event.contentId && event.contentId != -1 -> {
              return
            }
        }

        (context as Activity).runOnUiThread {
            log.d("onEvent: CancelDownloadEvent")
            setCanceled()
        }
    }

    /**
     * Only an exact id match counts; the plain WAITING state makes setWaiting set waiting to true.
     */
    fun onEvent(event: WaitDownloadEvent) {
        when {
            _content?.id != event.contentId -> {
                return
            }
        }

        (context as Activity).runOnUiThread {
            log.d("onEvent", "WaitDownloadEvent", "setWaiting()")
            state = STATE.WAITING
        }
    }

    /**
     * A deleted download has nothing left in the service to report, so the deletion itself resets
     * the view.
     */
    fun onEventMainThread(event: ContentDeletedEvent) {
        if (_content?.id == event.contentId) {
            // _downloaded is cleared first because later cancel and back handling read it to
            // choose the idle layout.
            _downloaded = false
            state = STATE.NOT_DOWNLOADED
        }
    }

    /**
     * Events for other content, or events with isDownloading false, are ignored. For a matching
     * event, the service decides the layout: streaming, downloading, or still queued; an event
     * that arrives after its download ended leaves the state to that end's events.
     */
    fun onEvent(event: DownloadEvent) {
        when {
            _content?.id != event.contentId -> {
                return
            }
            !event.isDownloading -> {
                return
            }
        }

        (context as Activity).runOnUiThread {
            log.d("onEvent: StartDownloadEvent setDownloading()")
            // The checks run in this order, so the streaming test wins when more than one would
            // match; if none match, state is left unchanged.
            when {
                //if we were already streaming, retain the UX of the streaming download
                DownloadService.isStreaming(event.contentId) -> {
                    state = STATE.DOWNLOADING_STREAM
                }
                DownloadService.isDownloading(event.contentId) -> {
                    state = STATE.DOWNLOADING
                }
                DownloadService.inDownloadQueue(event.contentId) -> {
                    //not streaming or downloading yet, so it is queued
                    state = STATE.WAITING_QUEUED
                }
            }
        }
    }

    fun onEvent(event: DownloadFailedEvent) {
        log.d("onEvent", "DownloadFailedEvent")
        // This post happens before the id check, so every registered view posts for its own
        // content and needs non-null content because of the !!; with isDownloading false, the
        // DownloadEvent handler here ignores it.
        EventBus.getDefault().post(DownloadEvent(false, _content?.id!!))

        when {
            _content?.id != event.contentId -> return
        }

        (context as Activity).runOnUiThread {
            // Both the INSUFFICIENT_SPACE failure and a CUSTOM failure whose message equals
            // INSUFFICIENT_STORAGE show the disk space text; any other failure shows the general
            // one.
            Toast.makeText(context, when (event.failure) {
                DownloadFailedEvent.Failure.DOWNLOAD -> context.getString(R.string.download_failed)
                DownloadFailedEvent.Failure.INSUFFICIENT_SPACE -> context.getString(R.string.download_failed_diskspace)
                DownloadFailedEvent.Failure.CUSTOM -> when (event.customMessage) {
                    ResultState.INSUFFICIENT_STORAGE.toString() -> context.getString(R.string.download_failed_diskspace)
                    else -> context.getString(R.string.download_failed)
                }
                else -> context.getString(R.string.download_failed)
            }, Toast.LENGTH_SHORT).show()
            setCanceled()
        }

    }

    /**
     * Stops polling and returns to the idle layout that matches whether a local copy exists.
     */
    fun setCanceled() {
        inServiceQueue = false
        mProgressRunnable.stopRunnable()
        state = if (_downloaded) STATE.DOWNLOADED  else STATE.NOT_DOWNLOADED
        setButtonsClickable(true)
    }

    /**
     * Stops polling, then draws one of two layouts: the preparing-stream layout on the primary
     * side when the bound service says this content is streaming, otherwise the queued layout on
     * the secondary side with the stream button shown unclickable.
     */
    fun setWaiting(queued: Boolean = false) {
        log.d("setWaiting", "content?.id=${_content?.id}")

        mProgressRunnable.stopRunnable()
        hideAll()

        // Reads the content id with !!, so content must be set.
        if (mDownloadService != null && DownloadService.isStreaming(_content?.id!!)) {
            primaryContainer.visibility = View.VISIBLE
            primaryBtnCancel.visibility = View.VISIBLE
            primaryProgress.visibility = View.VISIBLE
            preparingStream.visibility = View.VISIBLE
            if (hasDownload()) {
                secondaryContainer.visibility = View.VISIBLE
                secondaryButton.visibility = View.VISIBLE
                secondaryButton.isClickable = false
                secondaryContainer.visibility = View.GONE
                secondaryText.visibility = View.VISIBLE
                secondaryText.text = context.getText(R.string.detail_download)
                downloadSize.visibility = View.VISIBLE
            }
        } else {
            secondaryContainer.visibility = View.VISIBLE
            secondaryBtnCancel.visibility = View.VISIBLE
            secondaryProgress.visibility = View.VISIBLE
            downloadQueued.visibility = View.VISIBLE

            if (hasStreaming()) {
                primaryContainer.visibility = View.VISIBLE
                primaryButton.visibility = View.VISIBLE
                primaryButton.isClickable = false
                primaryContainer.visibility = View.GONE
                primaryText.visibility = View.VISIBLE
                primaryText.text = context.getText(R.string.detail_stream)
            }
        }
        // updateQueuedStatus uses the service with !!, so it is called only while connected.
        if (mDownloadService != null) {
            updateQueuedStatus()
        }

        if (!queued) {
            waiting = true
        }
    }

    /**
     * The inServiceQueue guard makes repeat calls do nothing until cancel, completion or unbinding
     * clears it. A new request is sent to the loader, a DownloadEvent is posted so this and other
     * views redraw from the service's status, the service is bound, and the queueing is sent to
     * the tracker.
     */
    fun downloadContent(overrideDownloadOnlyOnWifi: Boolean = false) {
        log.d("downloadContent", "contentId =${_content?.id}")

        _content?.let {
            if (!inServiceQueue) {
                log.d("downloadContent notInServiceQueue", "contentId =" + it.id)
                inServiceQueue = true

                //Connects to the downloadService and updates our ui via a DownloadEvent
                WithinContentLoader.getInstance()
                        .downloadContent(it.id,
                                ContentDetailActivity.getNotificationIntent(context, it.id),
                                overrideDownloadOnlyOnWifi)
                EventBus.getDefault().post(DownloadEvent(true, it.id))
                connectDownloadService()

                val tracker = VRSEApplication.getInstance().tracker
                sirenProperties?.let { properties ->
                    tracker.ContentDownloadQueued(ContentUtil.getTrackerIdentifier(it as Content).toString(), properties)
                    // Unit makes the inner let, and so the outer let, non-null after a successful
                    // request, so the ?: run fallback doesn't fire; when sirenProperties is null
                    // the inner let yields null and the page is refreshed.
                    Unit
                }
            } else {
                log.d("downloadContent",
                        "already in service queue, button should already be downloadBtnCancel. inServiceQueue = true")
            }
        } ?: run {
            //No content or no tracker properties, refresh the page
            (context as? ContentDetailActivity)?.updatePage(null)
        }
    }

    /**
     * State is not changed here; the view returns to its idle layout only through setCanceled,
     * which this class calls from the CancelDownloadEvent and DownloadFailedEvent handlers.
     */
    fun cancelDownload() {
        DownloadService.cancelDownloadService(context, _content?.id!!)
    }

    fun cancelStream(buttonClicked: Boolean) {
        DownloadService.cancelAudioDownloadService(context, _content?.id!!)
    }

    /**
     * False when there is no content, online info or external data.
     */
    fun hasStreaming(): Boolean = _content?.onlineInfo?.externalData?.isStreamAvailable ?: false

    /**
     * False when there is no content, online info or external data.
     */
    fun hasDownload(): Boolean = _content?.onlineInfo?.externalData?.isDownloadAvailable ?: false

    /**
     * Android calls these on the main thread. On connect the binder is cast to
     * DownloadServiceBinder, and polling restarts if a download layout is expected, so progress
     * resumes after a rebind.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadService = (service as DownloadService.DownloadServiceBinder).service
            if (inServiceQueue) {
                displayDownloadProgress()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadService = null
        }
    }

    /**
     * WAITING_FOR_NETWORK sets WAITING whatever this view's content is. DOWNLOADING acts only
     * while connected and then asks the service for this content: streaming, downloading or
     * queued. Other values are ignored.
     */
    fun onEventMainThread(event: ServiceStateEvent) {
        log.d("onEventMainThread", "ServiceStateEvent", "" + event.get())

        when {
            event.get() == DownloadService.STATE.WAITING_FOR_NETWORK.GetValue() -> {
                //service is waiting for network
                state = STATE.WAITING
            }
            event.get() == DownloadService.STATE.DOWNLOADING.GetValue() && mDownloadService != null -> {
                //service is currently downloading
                if (DownloadService.isDownloading(_content?.id!!)) {
                    if (DownloadService.isStreaming(_content?.id!!)) {
                        state = STATE.DOWNLOADING_STREAM

                    } else {
                        state = STATE.DOWNLOADING

                    }
                } else if (DownloadService.isQueued(_content?.id!!)) {
                    state = STATE.WAITING
                }
            }
        }

    }

    /**
     * Binds through the application context so the binding does not belong to one activity;
     * BIND_AUTO_CREATE starts the service if it is not running, and a failed bind leaves mIsBound
     * false so a later call tries again.
     */
    private fun connectDownloadService() {
        if (mIsBound) {
            return
        }
        //Connect the DownloadService
        mIsBound = context.applicationContext.bindService(
                Intent(context.applicationContext, DownloadService::class.java),
                mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Acts only while bound. The IllegalArgumentException that unbindService throws for an
     * unregistered connection is logged, and finally clears mIsBound in either case.
     */
    internal fun disconnectDownloadService() {
        when {
            mIsBound -> {
                inServiceQueue = false
                try {
                    context.applicationContext.unbindService(mConnection)
                } catch (e: IllegalArgumentException) {
                    log.e(e, "disconnectDownloadService", "unbindService")
                } finally {
                    mIsBound = false
                }
            }
        }

    }

    /**
     * Each run updates the bar and posts itself again only while content is set, the service is
     * connected, killMe is clear and the service reports this content downloading. killMe is
     * volatile so a stop from another thread is seen, and both methods lock the same instance.
     */
    private inner class ProgressRunnable : Runnable {
        @Volatile var killMe: Boolean = false

        @Synchronized override fun run() {
            _content?.apply {
                mDownloadService?.let {
                    if (!killMe && DownloadService.isDownloading(id)) {
                        updateProgressBar()
                        mHandler?.apply {
                            // 34 ms between runs gives about 1000 / 34 ≈ 29 runs per second.
                            postDelayed(this@ProgressRunnable, 34) //roughly 30FPS
                        }
                    }
                    // With the service connected this return skips stopRunnable even when the
                    // download is not running, so killMe stays false; the loop still ends because
                    // nothing is posted again.
                    return
                }
            }

            stopRunnable()
        }

        @Synchronized fun stopRunnable() {
            killMe = true
        }
    }

    private val mProgressRunnable = ProgressRunnable()

    fun displayDownloadProgress() {
        startRunnable()
    }

    /**
     * killMe is cleared before posting, or the first run would stop at once; the preparing text is
     * shown until the first progress value replaces it.
     */
    private fun startRunnable() {
        mProgressRunnable.killMe = false

        mHandler?.post(mProgressRunnable)

        //set temp text while waiting for file progress to update
        preparingStream?.text = context.getString(R.string.preparing_stream)
    }

    /**
     * Both branches read the same service value for this content; the result is 0 when neither bar
     * is visible.
     */
    private fun getProgress(): Float {
        var progress = 0f

        if (secondaryProgress?.visibility == View.VISIBLE && mDownloadService != null) {
            progress = mDownloadService!!.getProgress(_content?.id!!)
        }
        if (primaryProgress?.visibility == View.VISIBLE) {
            progress = mDownloadService!!.getProgress(_content?.id!!)
        }
        return progress
    }

    private fun updateQueuedStatus() {
        // The service's index counts from 0, so index 1 of 3 downloads shows "2/3 - " followed by
        // the queued text.
        val position: Int = mDownloadService!!.getPositionInQueue(_content?.id!!) +1 // 0 indexed
        val totalDownloads = mDownloadService!!.getDownloadCount()

        // Changes the layout only when the secondary bar is showing; the percent text is made
        // INVISIBLE and reset to its starting string.
        if (secondaryProgress?.visibility == View.VISIBLE) {
            downloadProgressText.visibility = View.INVISIBLE
            downloadProgressText.setText(R.string.download_progress_initial)
            downloadQueued.visibility = View.VISIBLE
            downloadQueued.text = position.toString() + "/" + totalDownloads.toString() + " - " + context.getString(R.string.queued)

            //show open settings if the download is waiting for wifi
            if (DownloadService.checkIfWaitForWifi(context)) {
                open_settings.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A negative value skips the update. 0 shows queue status instead of a percent, 1 stops
     * polling without writing a final percent, and any other value is written as a percent on the
     * secondary side only, so 0.37 shows "37%".
     */
    private fun updateProgressBar() {
        val progress = getProgress()

        if (progress < 0) {
            return
        }

        when {
            secondaryProgress.visibility == View.VISIBLE -> {
                secondaryProgress?.progress = progress
            }
        }

        when {
            primaryProgress.visibility == View.VISIBLE -> {
                primaryProgress?.progress = progress
            }
        }

        when {
            progress == 0f -> updateQueuedStatus()
            progress == 1f -> mProgressRunnable.stopRunnable()
            secondaryProgress.visibility == View.VISIBLE -> {
                val progressPercent = percentFormat.format(progress.toDouble())
                updateProgressText(progressPercent)
            }
        }
    }

    /**
     * Hides and empties the queue label so the percent text takes its place.
     */
    private fun updateProgressText(progressPercent: String) {
        if (downloadProgressText.visibility != View.VISIBLE) {
            downloadProgressText.visibility = View.VISIBLE
        }
        downloadQueued.text = ""
        downloadQueued.visibility = View.GONE
        downloadProgressText.text = progressPercent
    }
}
