/*
 * Callback that receives each error that passes the manager's severity filter.
 */
package com.altalin.errorcodemanager.ErrorCodePlugin;

public interface ErrorManagerListener
{
    void onError(ErrorCode_Plugins errorCode, Exception error, ErrorSeverity severity);
}
