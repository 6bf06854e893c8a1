package com.altalin.contentdownloadplugin.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import com.fasterxml.jackson.databind.ObjectMapper
import com.altalin.contentdownloadplugin.R
import com.altalin.contentdownloadplugin.WithinContentLoader
import com.altalin.contentdownloadplugin.models.within.VersionInfo
import com.altalin.contentdownloadplugin.tasks.CMSInterface

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object AppVersionChecker {

    private var showDialog = true
    private var dialog : AlertDialog? = null
    private var cachedResult : VersionInfo? = null
    private var isRunning = false

    /**
     * Function checks if app is currently running with an older version code than the latest version.
     *
     * Function checks the installed PackageManager version code against the version info fetched from the update check API.
     *
     * Function will prompt user to update the app when version compare determined it needed and
     * launches into the Play Store
     */
    fun runUpdateCheck(context : Context) {
        // Skipped when the installed version code is exactly 1, or when a dialog is already on
        // screen.
        if (getInstalledVersionCode(context) == 1 || (dialog?.isShowing == true)) return

        fetchVersionInfo(context, { success, versionInfo ->
            if (success) {
                displayUpdateDialog(context, versionInfo)
            } else{
                //failed to do a proper request for version info
                Log.d("AppVersionChecker", "required version request false")
            }
            isRunning = false
        })
    }

    /**
     * QA function to enable checking against different version info than the currently installed build
     */
    fun runUpdateCheckQA(context : Context, version : Int, reqVersion : Int) {
        // Clears an earlier snooze so the QA dialog always gets a chance to show.
        showDialog = true
        fetchVersionInfo(context, { success, versionInfo ->
            if (success) {
                // These overrides go into the same object held as the cached result, so later
                // regular checks compare against the QA values.
                versionInfo.versionCode = version
                versionInfo.requiredVersionCode = reqVersion
                displayUpdateDialog(context, versionInfo)
            } else {
                Log.d("AppVersionChecker", "required version request false")
            }
        })
    }

    private fun fetchVersionInfo(context : Context, onRetrieved : (Boolean, VersionInfo) -> Unit) {
        val url = getApiUrl(context)
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        // Only a parsed response is cached, even one whose success flag is false. Network failures
        // are not, so the next check retries the request.
        if (cachedResult != null) {
            onRetrieved(cachedResult!!.success, cachedResult!!)
            return
        } else {
            // OkHttp runs this callback on a background thread, which is why displayUpdateDialog
            // posts its work to the UI thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val result = VersionInfo()
                    onRetrieved(false, result)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.body()?.let { responseBody ->
                        val jsonString = responseBody.string()
                        val objectMapper = ObjectMapper()
                        val versionInfo = objectMapper.readValue(jsonString, VersionInfo::class.java)
                        cachedResult = versionInfo
                        onRetrieved(versionInfo.success, versionInfo)
                        return
                    }
                }
            })
        }
    }

    /**
     * The context must be an Activity, or the cast throws.
     */
    private fun displayUpdateDialog(context : Context, versionInfo : VersionInfo) {
        (context as Activity).runOnUiThread(Runnable {
            // The response arrives asynchronously and the activity may be gone by then. A snooze
            // suppresses the dialog for as long as this object lives.
            if (context.isDestroyed || !showDialog) return@Runnable
            val installedVersion = getInstalledVersionCode(context)
            val updateAction = context.run { this.resources.getString(R.string.update_dialog_positive) }
            val snoozeAction = context.run { this.resources.getString(R.string.update_dialog_negative) }

            //if the installed version is below the required version, show only update button.
            //if the installed version is below the suggested version, show an update and a snooze dialog.
            //if the installed version is up to date, don't show anything.

            val alertDialog = AlertDialog.Builder(context).apply {
                // Without this, back or an outside tap could close the mandatory dialog without
                // updating.
                this.setCancelable(false)
            }
            // The required check runs first, so a build below both thresholds gets the mandatory
            // dialog. Example: required 7, recommended 9; installed 5 gets update only, 8 gets
            // update or snooze, 9 gets nothing.
            if (installedVersion < versionInfo.requiredVersionCode) {
                //If app is below minimum version, only offer an update to install
                //uses strings from the fetched version info json

                dialog = alertDialog.setTitle(versionInfo.requiredHeader)
                    .setMessage(versionInfo.requiredBody)
                    .setPositiveButton(updateAction, { dialogInterface: DialogInterface, i: Int ->
                        dismiss(true)
                    }).show()

            }else if (installedVersion < versionInfo.versionCode) {
                //If app is below recommended version, offer an optional update
                //uses strings from the fetched version info json
                dialog = alertDialog.setTitle(versionInfo.header)
                    .setMessage(versionInfo.body)
                    .setPositiveButton(updateAction, { dialogInterface: DialogInterface, i: Int ->
                        dismiss(true)
                    })
                    .setNegativeButton(snoozeAction, { dialogInterface: DialogInterface, i: Int ->
                        dismiss(false)
                    })
                    .show()
            }
        })
    }

    fun onPause() {
        // Does not set the snooze flag, so the next check shows the dialog again from the cached
        // result.
        dialog?.dismiss()
    }

    private fun dismiss(and_update : Boolean) {
        if (and_update)
            // Read the dialog's context before dismissing it.
            launchPlayStore(dialog?.context)
        else
            showDialog = false
        dialog?.dismiss()
    }

    // GETTER FUNCS:
    private fun getInstalledVersionCode(context : Context) : Int {
        // Stays -1 when the lookup fails. That is below any positive required code, so the
        // mandatory dialog shows.
        var version = -1
        try {
            val packageInfo =
                context.packageManager?.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) version = packageInfo.versionCode

        }
        catch (e : PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    fun getApiUrl(context : Context) : String {
        val withinInterface = WithinContentLoader.getInstance().cmsInterface
        val url =
            if (withinInterface == CMSInterface.DEVELOPMENT)
                context.run{this.resources.getString(R.string.update_check_api_url_google_play_debug)}
            else
                context.run { this.resources.getString(R.string.update_check_api_url_google_play_release) }
        return url
    }

    /**
     * Helper function to send the user to the app's google play page.
     * Used to lead the user to the latest version of the app to install.
     **/
    fun launchPlayStore(context : Context?) {
        val appPackageName : String? = context?.getString(R.string.app_package_name)
        try {
            if (context != null)
                // The market scheme needs an installed store app. Without one,
                // ActivityNotFoundException falls back to the web page.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            if (context != null)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    fun isVisible() : Boolean {
        return this.dialog?.isShowing ?: false
    }
}
