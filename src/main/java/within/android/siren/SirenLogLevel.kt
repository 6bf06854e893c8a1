package within.android.siren

/** @hide
 * The enum Siren log level.
 */
enum class SirenLogLevel {
    /**
     * Trace siren log level. The most verbose level; logs include the stack trace.
     */
    TRACE,

    /**
     * Debug siren log level. The default log level.
     */
    DEBUG,

    /**
     * Info siren log level.
     */
    INFO,

    /**
     * Warning siren log level.
     */
    WARNING,

    /**
     * Error siren log level.
     */
    ERROR,
}
