/*
 * Keeps one shared error manager that holds the app context, a listener and a minimum severity,
 * and routes each reported error code to the listener. Callers call Initialize once to fill in the
 * singleton, then report through the static logError, which hands off to logErrorToListener. The
 * severity filter there decides whether an error reaches the listener, falls back to Android
 * logging, or is dropped.
 */
package com.altalin.errorcodemanager.ErrorCodePlugin;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Singleton for the ErrorCodeManager plugin. It is initialized with the context, the listener and
 * the minimum severity level above which errors are passed to the listener. The default severity
 * limit is severe.
 */
public class ErrorCodeManager
{
    private static ErrorCodeManager             instance;
    private WeakReference<Context>       contextWeakReference;
    private ErrorManagerListener         listener;
    private ErrorSeverity minLogLevel = ErrorSeverity.SEVERE;

    /**
     * Lazily creates the single instance on first call, so the severity default holds until
     * Initialize or setLogLevel changes it.
     */
    public static ErrorCodeManager getInstance()
    {
        if (instance == null)
            instance = new ErrorCodeManager();
        return instance;
    }

    /**
     * Must run before getContext, since the weak reference stays null until this call sets it.
     */
    public static void Initialize(Context context, ErrorManagerListener listener, ErrorSeverity minLogLevel)
    {
        ErrorCodeManager.getInstance().minLogLevel = minLogLevel;
        ErrorCodeManager.getInstance().contextWeakReference = new WeakReference<>(context);
        ErrorCodeManager.getInstance().listener = listener;
    }

    public void setLogLevel(ErrorSeverity minLogLevel)
    {
        this.minLogLevel = minLogLevel;
    }

    public Context getContext()
    {
        // Returns null once the context has been garbage collected, because only a weak reference
        // is held.
        return this.contextWeakReference.get();
    }

    public static void logError(ErrorCode_Plugins errorCode, Exception error,
            ErrorSeverity severity)
    {
        if (ErrorCodeManager.getInstance() == null)
        {
            Log.e("ERRORCODE", errorCode.toString(), error);
            return;
        }
        ErrorCodeManager.getInstance().logErrorToListener(errorCode, error, severity);
    }

    private void logErrorToListener(ErrorCode_Plugins errorCode, Exception error,
            ErrorSeverity severity)
    {
        try
        {
            // NO_LOGGING on either side silences everything, even though it has the highest
            // ordinal.
            if (severity == ErrorSeverity.NO_LOGGING || minLogLevel == ErrorSeverity.NO_LOGGING)
                return;

            // Strictly greater, so the limit itself is excluded: with minLogLevel SEVERE (ordinal
            // 3), only FATAL (4) passes and SEVERE is dropped.
            if (severity.ordinal() > minLogLevel.ordinal())
            {
                if (listener != null)
                    listener.onError(errorCode, error, severity);
                else
                {
                    // Fall back to the log when no listener has been set.
                    Log.e("ErrorCodeManager", "Application logged " + errorCode);
                    // A null error throws here, and the surrounding catch swallows it like any
                    // listener failure.
                    error.printStackTrace();
                }
            }
        }
        catch (Exception ignored)
        {

        }
    }
}
