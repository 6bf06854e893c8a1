/*
 * Severity levels compared by ordinal, so declaration order defines their ranking.
 */
package com.altalin.errorcodemanager.ErrorCodePlugin;

public enum ErrorSeverity
{
    UNDEFINED,
    HARMLESS,
    WARNING,
    SEVERE,
    FATAL,

    NO_LOGGING
}
