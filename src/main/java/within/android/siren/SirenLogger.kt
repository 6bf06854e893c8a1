package within.android.siren

import android.util.Log

/**
 * @hide
 * Class to log internal Siren Events or to log User Error
 */
internal class SirenLogger {
    companion object {
        /**
         * Read on every call, so changes apply immediately to log and logWarning, never to
         * logError.
         */
        var logLevel = SirenLogLevel.DEBUG

        private const val TAG = "SirenLogger"

        /**
         * Shows a simple low level debug log
         * Logs only when the log level is DEBUG or TRACE
         * @param message
         * @return True if message was successfully logged
         */
        fun log(message: String): Boolean {
            var success : Boolean
            when {
                // TRACE always logs and appends the caller's stack trace.
                SirenLogger.logLevel === SirenLogLevel.TRACE -> {
                    Log.d(TAG, message + "\n" + stacktrace)
                    success = true
                }
                // Levels compare by declaration order, so this passes only for DEBUG; INFO,
                // WARNING and ERROR return false.
                SirenLogLevel.DEBUG.ordinal >= SirenLogger.logLevel.ordinal-> {
                    Log.d(TAG, message)
                    success = true
                }
                else -> {
                    success = false
                }
            }
            return success
        }

        /**
         * Shows a simple low level error log
         * @param message
         * @param exception
         */
        fun logError(message: String, exception: Exception? = null) {
            // Errors are logged at every log level.
            if (exception != null)
                Log.e(TAG, message, exception)
            else
                Log.e(TAG, message)
        }

        /**
         * Shows a simple low level warn log
         * @param message
         * @return True if message was successfully logged
         */
        fun logWarning(message: String): Boolean {
            var success : Boolean
            when {
                SirenLogger.logLevel === SirenLogLevel.TRACE -> {
                    Log.w(TAG, message + "\n" + stacktrace)
                    success = true
                }
                // Passes for DEBUG, INFO and WARNING; only ERROR suppresses warnings.
                SirenLogLevel.WARNING.ordinal >= SirenLogger.logLevel.ordinal-> {
                    Log.w(TAG, message)
                    success = true
                }
                else -> {
                    success = false
                }
            }
            return success
        }

        /**
         * Get the stacktrace excluding the SirenLogger methods.
         * @return The stacktrace in the context it was called.
         */
        val stacktrace: String
            get() {
                val te = Exception()
                val s = StringBuilder()
                val it = te.stackTrace.iterator()
                // Dropping two frames assumes this getter is read directly from log or logWarning;
                // reading it elsewhere drops a caller frame instead.
                it.next() // skip getStackTrace() in this class
                it.next() // skip log in this class
                while (it.hasNext()) {
                    val callerFrame = it.next()
                    s.append("\t").append(callerFrame.toString()).append("\n")
                }
                return s.toString()
            }
    }
}
