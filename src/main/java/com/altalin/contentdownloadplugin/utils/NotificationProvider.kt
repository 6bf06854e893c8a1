/*
 * Builds and updates a download notification through a private-constructor class that is
 * configured by its nested Builder. Builder.build hands the builder itself to the instance, which
 * keeps it and writes imageLink and image back into it later. The constructor creates a
 * CustomNotificationBuilder with the icon, the title, an ongoing progress bar and an optional
 * deep-link intent, then applies the builder's image. Setters only change the wrapped builder; the
 * system sees changes only when postNotification runs, either directly or through the update
 * flags.
 */
package com.altalin.contentdownloadplugin.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.altalin.contentdownloadplugin.R
import com.altalin.contentdownloadplugin.models.CustomNotificationBuilder
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity

import java.net.URISyntaxException
import java.util.Random

class NotificationProvider private constructor(private val builder: Builder) {

    companion object {
        /**
         * Sentinel progress values: -1 draws an indeterminate bar, -2 removes the bar, and any
         * other value is drawn as a position out of 100.
         */
        const val PROGRESS_INDETERMINANT = -1
        const val PROGRESS_NONE = -2

        /**
         * Acts only on API O and above, where channels exist; on lower versions it does nothing.
         * The channel is silent, with no badge, lights, sound or vibration.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        fun SetupChannel(
            context: Context,
            channel: String,
            name: String,
            description: String,
            importance: Int = NotificationManager.IMPORTANCE_LOW
        ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

                val androidChannel =
                    NotificationChannel(channel, name, importance).apply {
                        this.description = description

                        setShowBadge(false)
                        enableLights(false)
                        setSound(null, null)
                        enableVibration(false)
                    }
                try {
                    // Register the channel with the system
                    notificationManager.createNotificationChannel(androidChannel)
                } catch (e: IllegalArgumentException) {
                    // A rejected channel is printed and swallowed, so the caller goes on without
                    // that channel.
                    e.printStackTrace()
                }
            }
        }

        /**
         * Returns null when there is no deep link or it fails to parse as an intent URI. A random
         * request code keeps this PendingIntent apart from those of other notifications instead of
         * matching and updating one of them.
         */
        private fun tryCreatePendingIntent(builder: Builder): PendingIntent? {
            return if (builder.uriDeeplink != null) {
                try {
                    val notificationIntent = Intent.parseUri(builder.uriDeeplink, Intent.URI_INTENT_SCHEME)
                    val notificationId = Random().nextInt()
                    PendingIntent.getActivity(
                        builder.context, notificationId,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } catch (e: URISyntaxException) {
                    // If the error logger itself throws, the original parse exception is printed
                    // instead.
                    try {
                        ErrorCodeManager.logError(
                            ErrorCode_Plugins.ERROR_CODE_17, e, ErrorSeverity.SEVERE
                        )
                    } catch (logException: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            } else {
                null
            }
        }

        fun cancelAll(context: Context) {
            val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            notificationManager.cancelAll()
        }
    }

    /**
     * The default contentId is nextInt(Int.MAX_VALUE) negated, so it falls between -(Int.MAX_VALUE
     * - 1) and 0; for example, a draw of 42 gives -42.
     */
    class Builder(
        val context: Context,
        val channel: String,
        var title: String? = null,
        var contentId: Int = Random().nextInt(Int.MAX_VALUE) * -1,
        var uriDeeplink: String? = null,
        var imageLink: String? = null,
        var image: Bitmap? = null,
        var progressEnabled: Boolean = true
    ) {
        /**
         * Delegates with a null title, leaving every other parameter at its default.
         */
        constructor(context: Context, channel: String) : this(context, channel, null)

        fun build(): NotificationProvider {
            return NotificationProvider(this)
        }
    }

    /**
     * The initial PROGRESS_NONE is stored without running the setter, so the first bar comes from
     * createNotification. Later writes reach notificationBuilder but are not posted; for example,
     * 40 gives setProgress(100, 40, false).
     */
    var notificationProgress = PROGRESS_NONE
        set(value) {
            field = value
            when (field) {
                PROGRESS_INDETERMINANT -> {
                    notificationBuilder.setProgress(100, 0, true)
                }
                PROGRESS_NONE -> {
                    notificationBuilder.setProgress(0, 0, false)
                }
                else -> {
                    notificationBuilder.setProgress(100, field, false)
                }
            }
        }

    val notificationId = builder.contentId
    val notificationManager: NotificationManager =
        builder.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Must be initialised before the init block, because updateImage in that block writes to this
     * builder.
     */
    private var notificationBuilder: CustomNotificationBuilder = createNotification(builder)


    init {
        // With the same link, a bitmap already held by the builder is kept; otherwise an
        // asynchronous load is started.
        handleImage(builder.imageLink)
        builder.image?.let { updateImage(it) }
    }

    fun cancel() {
        notificationManager.cancel(notificationId)
    }

    fun getRawNotification(): Notification {
        return notificationBuilder.build()
    }

    /**
     * Posting again under the same notificationId replaces the notification shown before.
     */
    fun postNotification() {
        notificationManager.notify(notificationId, getRawNotification())
    }

    /**
     * Unlike setProgress, this does not post unless it is asked to.
     */
    fun setTitle(title: String, update: Boolean = false) {
        notificationBuilder.setContentTitle(title)
        if (update) postNotification()
    }

    fun setProgress(progress: Int, autoUpdate: Boolean = true){
        notificationProgress = progress
        if(autoUpdate) postNotification()
    }

    fun handleImage(imageLink: String?) {
        // A new link drops the cached bitmap, so tryCreateImage starts a fresh load instead of
        // returning the old image. A bitmap returned at once is only stored here; the init block
        // is what applies it.
        if (imageLink != builder.imageLink) builder.image = null
        builder.imageLink = imageLink
        val bitmap = tryCreateImage(this.builder) { updateImage(it) }
        bitmap?.let { builder.image = it }
    }

    /**
     * Actions pile up on the builder and appear with the next post.
     */
    fun addAction(idDrawable: Int, name: String, pendingIntent: PendingIntent) {
        notificationBuilder.addAction(idDrawable, name, pendingIntent)
    }

    private fun createNotification(builder: Builder): CustomNotificationBuilder {
        //create notification
        val customNotification = CustomNotificationBuilder(builder.context, builder.channel)
        customNotification.apply {

            setSmallIcon(R.drawable.ic_stat_download)

            setContentId(builder.contentId)

            if (builder.title != null) setContentTitle(builder.title!!)
            // Progress-enabled notifications are ongoing and start with a determinate bar at 0 of
            // 100.
            if (builder.progressEnabled) {
                setOngoing(true)
                setProgress(100, 0, false)
            }

            setSmallIcon(R.drawable.ic_stat_download)
        }

        // The content intent is set only when the deep link parsed.
        tryCreatePendingIntent(builder)?.let { customNotification.setContentIntent(it) }


        return customNotification
    }

    private fun updateImage(it: Bitmap) {
        notificationBuilder.setLargeIcon(it)
    }

    /**
     * Returns the cached bitmap at once; otherwise it schedules a Glide load on the main looper
     * and returns null. The load's target is a square sized from BaseUtil.dpToPx(100f), and a null
     * resource is ignored.
     */
    private fun tryCreateImage(
        builder: Builder,
        asyncResult: (resource: Bitmap) -> Unit
    ): Bitmap? {
        builder.apply {
            if (builder.image != null) {
                return image
            } else {

                // Load the image asynchronously on the main thread; result is delivered through asyncResult
                Handler(Looper.getMainLooper()).post {
                    val size = BaseUtil.dpToPx(100f, this.context).toInt()
                    Glide.with(this.context)
                        .load(imageLink)
                        .asBitmap()
                        .into(object : SimpleTarget<Bitmap>(size, size) {
                            override
                            fun onResourceReady(
                                resource: Bitmap?,
                                glideAnimation: GlideAnimation<in Bitmap>?
                            ) {
                                // The loaded bitmap only becomes the large icon on the builder; it
                                // is shown only after postNotification runs again.
                                if (resource != null) asyncResult(resource)
                            }
                        })
                }
            }
        }

        return null
    }
}
