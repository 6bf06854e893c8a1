/*
 * Compares the installed app's version code with version info fetched over HTTP, then shows an
 * announcements dialog with required-update text, optional-update text, or no update text. Both
 * runUpdateCheck and runUpdateCheckQA go through fetchVersionInfo. fetchVersionInfo answers from
 * an in-memory cached VersionInfo when one exists; otherwise it makes an asynchronous OkHttp call
 * and parses the JSON body with Jackson. Its callback reaches displayUpdateDialog, which moves to
 * the UI thread and checks the result against the PackageManager version code. All state lives in
 * this singleton object and is shared by every caller.
 */
package com.altalin.vrsecardboard.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import com.fasterxml.jackson.databind.ObjectMapper
import com.altalin.contentdownloadplugin.WithinContentLoader
import com.altalin.contentdownloadplugin.models.within.VersionInfo
import com.altalin.contentdownloadplugin.tasks.CMSInterface
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.util.AnnouncementsDialog
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import java.io.IOException

object AppVersionChecker {

    private var dialog: AlertDialog? = null
    /**
     * Cleared to false at the end of runUpdateCheck's callback, on both the success and the
     * failure path.
     */
    internal var isRunning = false
    /**
     * Read on the UI thread in displayUpdateDialog; runUpdateCheckQA sets it to true before
     * fetching.
     */
    internal var showDialog = true

    //Local cache of result to save on re-calling the server
    private var cachedResult : VersionInfo? = null

    /**
     * Returns early while the dialog is showing, so a second check does not stack another dialog.
     * The callback runs synchronously when a cached result exists, otherwise on OkHttp's callback
     * thread. On failure it still shows the announcements dialog, with null header and body.
     */
    fun runUpdateCheck(context: Context) {

        if (dialog != null && dialog!!.isShowing) return

        fetchVersionInfo(context) { success, versionInfo ->
            //this is either the server response or a blank with success=false on check failure (i.e. server error)
            if(success) {
                displayUpdateDialog(context, versionInfo)
            } else {
                AnnouncementsDialog.runAnnouncementsDialog(context ,null, null)
                Log.d("AppVersionChecker", "required version request false")
            }
            isRunning = false
        }
    }

    /**
     * Overwrites the fetched version codes so either update branch can be forced. For example,
     * version=100 and reqVersion=0 on an install at 50 shows the optional-update text. The
     * VersionInfo passed here is the same object held in the cache, so later runUpdateCheck calls
     * also see the overridden codes.
     */
    fun runUpdateCheckQA(context : Context, version : Int, reqVersion : Int) {
        showDialog = true

        fetchVersionInfo(context) { success, versionInfo ->
            if (success) {
                versionInfo.versionCode = version
                versionInfo.requiredVersionCode = reqVersion
                displayUpdateDialog(context, versionInfo)
            }else{
                Log.d("AppVersionChecker", "required version request false")
            }
        }
    }

    private fun fetchVersionInfo(context: Context, onRetrieved: (Boolean, VersionInfo) -> Unit) {

        val url = getApiUrl(context)

        val okdownclient = OkHttpClient()
        val request = Request.Builder().url(url).build()

        if (cachedResult != null) {
            // A cached result is replayed with its own success flag, on the caller's thread and
            // without a network call.
            onRetrieved(cachedResult?.success as Boolean, cachedResult!!)
        } else {
            okdownclient.newCall(request).enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    // A network failure yields an empty VersionInfo with success=false. Nothing is
                    // cached, so the next call tries the server again.
                    onRetrieved(false, VersionInfo())
                }

                override fun onResponse(response: Response?) {
                    val body = response?.body()
                    var jsonResponse: VersionInfo? = null
                    if (body != null) {
                        try {
                            val raw = body.string()
                            val mapper = ObjectMapper()

                            // Jackson maps the body onto VersionInfo. Any IOException while
                            // reading or parsing, including Jackson's processing errors, leaves
                            // jsonResponse null.
                            jsonResponse = mapper.readValue(raw, VersionInfo::class.java)
                        } catch (e: IOException) {
                            Log.d("AppVersionChecker", "version response could not be read", e)
                        }
                    }
                    if (jsonResponse != null) {
                        // Every parsed response is cached, even one whose success flag is false,
                        // so that reply is also reused.
                        cachedResult = jsonResponse
                        onRetrieved(jsonResponse.success, jsonResponse)
                    } else {
                        onRetrieved(false, VersionInfo())
                    }
                }
            })
        }
    }


    /**
     * The context must be an Activity, because it is cast in order to post work to the UI thread.
     * The required code is checked first. With installed 5, required 6 and version 8, the required
     * texts show. With installed 7, only the optional texts show. At 8 or above, the dialog runs
     * with null texts.
     */
    internal fun displayUpdateDialog(context: Context?, versionInfo : VersionInfo) {
        val activity = context as Activity
        activity.runOnUiThread {
            // A destroyed activity is skipped, so no dialog is attached to it.
            if (!context.isDestroyed && showDialog) {
                val installedVersion = getInstalledVersionCode(context)
                AlertDialog.Builder(context).setCancelable(false)

                if (installedVersion < versionInfo.requiredVersionCode) {
                    AnnouncementsDialog.runAnnouncementsDialog(context, versionInfo.requiredHeader, versionInfo.requiredBody)
                } else if ( installedVersion < versionInfo.versionCode) {
                    AnnouncementsDialog.runAnnouncementsDialog(context, versionInfo.header, versionInfo.body)
                } else {
                    AnnouncementsDialog.runAnnouncementsDialog(context ,null, null)
                }
            }
        }
    }

    fun onPause() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * Returns -1 when the context is null or the package is not found. That value is below any
     * non-negative required code, so displayUpdateDialog then picks the required-update branch.
     */
    internal fun getInstalledVersionCode(context: Context?): Int {
        var versionCode = -1

        try {
            val version = context?.packageManager?.getPackageInfo(context.packageName, 0)
            if (version != null) {
                versionCode = version.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    fun getApiUrl(context: Context): String {
        val memberData = WithinContentLoader.getInstance()
        val url: String

        // Uses a reference comparison: only the DEVELOPMENT instance selects the debug endpoint,
        // and anything else uses the release endpoint.
        if (memberData.cmsInterface === CMSInterface.DEVELOPMENT) {
            url = context.resources.getString(R.string.update_check_api_url_google_play_debug)
        } else {
            url = context.resources.getString(R.string.update_check_api_url_google_play_release)
        }
        return url
    }

    /**
     * Tries the market: scheme first. If no activity handles it, the ActivityNotFoundException
     * falls back to the Play Store web page. The package name comes from a string resource, not
     * from the context.
     */
    fun launchPlayStore(context: Context?) {
        val appPackageName : String? = context?.getString(R.string.app_package_name)
        try {
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    fun isVisible(): Boolean {
        // Returns false when no dialog is held.
        return dialog?.isShowing ?: false
    }
}
