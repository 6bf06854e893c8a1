/*
 * Builds the path of the stored device id file under the app's files dir, its cache dir, or the
 * JVM temp dir when no Context is available.
 */
package within.android.siren

import android.content.Context
import java.io.File

object SirenUtils {
    private  val path = "Within/Data/deviceId"

    fun getCacheDirectory(context:Context) : File {
        return File(context?.filesDir, path);
    }

    fun getLegacyCacheDirectory(context:Context) : File {
        return File(context?.cacheDir, path);
    }

    fun getCacheDirectory() : File {
        return File(System.getProperty("java.io.tmpdir"), path);
    }
}
