/*
 * Holds the device's user id and within id as process-wide companion state, and raises an
 * EventManager event whenever either value changes. It finds the device cache folder under both
 * the current and the legacy cache roots, treats the device as new only when neither exists, and
 * clears the ids when it deletes one. The within id is kept in a separate file under each root;
 * loading prefers the current root and falls back to the legacy one. Saving reads the backing
 * field, so withinId must be set before SaveWithinId or SaveWithinIdLegacy is called.
 */
package within.android.siren.service

import java.io.File
import java.util.UUID

import kotlin.io.deleteRecursively

import within.android.siren.SirenApi
import within.android.siren.SirenLogger
import within.android.siren.managers.EventManager
import within.android.siren.models.EventParam

/**
 * With a private constructor and abstract modifier, this class is used only through its companion
 * object members.
 */
abstract class SirenDeviceService private constructor() {
    private fun SirenDeviceService() {}

    companion object {
        private var _userId: String? = null
        private var _withinId: String? = null
        private const val withinAnalyticsCachePath = "Siren/Data/Device"
        private const val withinIdCachePath = "Within/Data"
        private const val withinIdFileName = "deviceId"

        var userId: String?
            get() {
                return _userId
            }
            set(user) {
                // The event fires before _userId is assigned, so the getter still returns the old
                // value during the event; assigning the current value again fires nothing.
                if (user != _userId) {
                    triggerSetUserIdEvent(user)
                }
                _userId = user
            }
        var withinId: String?
            get() {
                return _withinId
            }
            set(id) {
                // Logging happens on every assignment, even when the value is unchanged and no
                // event fires.
                SirenLogger.log("Set withinId : $id")
                if (id != _withinId) {
                    triggerSetWithinIdEvent(id)
                }
                _withinId = id
            }

        fun getFullCachePath(): String
        {
            return SirenApi.instance.cacheFolder.toString() + "/" + withinAnalyticsCachePath
        }

        fun getFullCachePathLegacy(): String
        {
            return SirenApi.instance.legacyCacheFolder.toString() + "/" + withinAnalyticsCachePath
        }

        fun isNewDevice(): Boolean
        {
            // Both roots are checked, so a device with only the legacy folder is not new.
            return !File(getFullCachePath()).exists() && !File(getFullCachePathLegacy()).exists()
        }

        fun clearCache(clearIdsIfNoFile: Boolean = false)
        {
            val path = getFullCachePath()
            val legacyPath = getFullCachePathLegacy()
            // Only one folder is deleted per call, with the current root taking precedence; if
            // both exist, the legacy folder survives until a second call. The ids are cleared
            // through the setters, so non-null ids produce change events with null values.
            if(File(path).exists())
            {
                userId = null
                withinId = null
                try
                {
                    val success = File(path).deleteRecursively()
                    if (!success)
                    {
                        throw Exception("delete returned success of false")
                    }
                }
                catch(ex:Exception) {
                    // A failed delete is only logged, and the ids stay cleared.
                    SirenLogger.logError("SIREN: ERROR when deleting file: $path", ex)
                }
            }
            else if (File(legacyPath).exists())
            {
                userId = null
                withinId = null
                try
                {
                    val success = File(legacyPath).deleteRecursively()
                    if (!success)
                    {
                        throw Exception("delete returned success of false")
                    }
                }
                catch(ex:Exception) {
                    SirenLogger.logError("SIREN: ERROR when deleting file: $legacyPath", ex)
                }
            }
            else if (clearIdsIfNoFile)
            {
                userId = null
                withinId = null
            }
        }

        fun CacheDevice()
        {
            FileIOService.CreateDirectory(getFullCachePath())
        }

        fun LoadWithinId(): String
        {
            // The id file lives under Within/Data rather than the Siren/Data/Device cache path, so
            // clearCache does not delete it.
            var id = FileIOService.LoadFile(SirenApi.instance.cacheFolder.absolutePath + "/" + withinIdCachePath, withinIdFileName)
            // Fall back to the legacy cache folder when nothing is stored in the current one
            if (id.isEmpty())
            {
                id = FileIOService.LoadFile(SirenApi.instance.legacyCacheFolder.absolutePath + "/" + withinIdCachePath, withinIdFileName)
            }
            return id
        }

        fun SaveWithinId(): Boolean
        {
            SirenLogger.log("Attempt to save within id : " + _withinId)
            // Both null and "" are rejected here, before any file access.
            if (_withinId.isNullOrEmpty())
            {
                SirenLogger.logWarning("Save withinId failed. Can not save empty within Id")
                return false
            }
            // True is returned once the save call completes, whatever that call did with an
            // existing file.
            FileIOService.SaveFileContentsIfEmpty(_withinId!!, SirenApi.instance.cacheFolder.absolutePath + "/" + withinIdCachePath, withinIdFileName)
            return true
        }

        internal fun SaveWithinIdLegacy(): Boolean
        {
            SirenLogger.log("Attempt to save within id : " + _withinId)
            if (_withinId.isNullOrEmpty())
            {
                SirenLogger.logWarning("Save withinId failed. Can not save empty within Id")
                return false
            }
            FileIOService.SaveFileContentsIfEmpty(_withinId!!, SirenApi.instance.legacyCacheFolder.absolutePath + "/" + withinIdCachePath, withinIdFileName)
            return true
        }

        private fun triggerSetUserIdEvent(uid: String?)
        {
            var ev = EventParam()
            SirenApi.instance.addInternalVariables(ev)
            // This is assigned after the internal variables, so it overwrites any userId key they
            // may have added.
            ev["userId"] =uid
            EventManager.triggerEvent("setUserId", ev)
        }

        private fun triggerSetWithinIdEvent(wid: String?)
        {
            var ev = EventParam()
            SirenApi.instance.addInternalVariables(ev)
            ev["withinId"] =wid
            EventManager.triggerEvent("setWithinId", ev)
        }

        fun isValidWithinId(id: String?) : Boolean
        {
            if (id.isNullOrEmpty())
            {
                return false
            }
            var valid = true
            try
            {
                // Parsing is the validity test: any exception, such as for "abc", makes the id
                // invalid.
                UUID.fromString(id)
            }
            catch (ex: Exception)
            {
                valid = false
            }
            return valid
        }
    }
}
