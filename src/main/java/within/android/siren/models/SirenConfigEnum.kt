/*
 * Names the configuration keys: app identity, disable and debug switches, log level, frame-rate
 * window, analytics tokens, flush and session timing, and opt-out default.
 */
package within.android.siren.models

enum class SirenConfigEnum {
    SirenAppName,
    SirenAppId,
    SirenDisableBool,
    SirenDebugBool,
    SirenLogLevel,
    SirenFrameRateWindowInSeconds,
    SirenGoogleAnalyticsTracking,
    SirenGoogleAnalyticsTrackingDebug,
    SirenMixPanelToken,
    SirenMixPanelDebugToken,
    SirenAnonymizeIpBool,
    FlushIntervalInSeconds,
    SessionTimeoutPeriodInSeconds,
    OptOutByDefault
}
