/*
 * Checks the level filter of ErrorCodeManager: initialized with WARNING, it passes only SEVERE and
 * FATAL of all severities to its listener, and after setLogLevel(NO_LOGGING) it passes not even
 * FATAL.
 */
package com.altalin.errorcodemanager;

import static org.junit.Assert.assertEquals;

import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeManagerTest {
    @Test
    public void onlySeveritiesAboveTheMinimumReachTheListener() {
        List<String> heard = new ArrayList<>();
        // The listener records each call as code/severity, so the assertions compare both which
        // severities arrived and in what order.
        ErrorCodeManager.Initialize(RuntimeEnvironment.getApplication(),
                (code, error, severity) -> heard.add(code + "/" + severity), ErrorSeverity.WARNING);

        // Logs one error per severity in declaration order, and the expected list follows that
        // same order.
        for (ErrorSeverity severity : ErrorSeverity.values()) {
            ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_47, new Exception(), severity);
        }
        assertEquals(List.of("ERROR_CODE_47/SEVERE", "ERROR_CODE_47/FATAL"), heard);

        heard.clear();
        ErrorCodeManager.getInstance().setLogLevel(ErrorSeverity.NO_LOGGING);
        ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_47, new Exception(), ErrorSeverity.FATAL);
        assertEquals(List.of(), heard);
    }
}
