/*
 * Static bridge for Unity callers. It finds the Android application context through Unity's
 * current activity using reflection and caches it in a static field. It then forwards each consent
 * query or update to GDPRUtil.Companion with that context. Every public method fills the cache
 * first if it is empty.
 */
package within.android.gdprutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;

public class GDPRUtilUnityWrapper
{
    /**
     * The cached value is the application context, not the activity itself.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context = null;

    /**
     * Returns the cached context when present. Otherwise it looks it up; a missing class or field
     * prints the stack trace and leaves the result null.
     */
    private static Context GetContextViaReflection()
    {
        if (context != null)
            return context;

        try
        {
            // Looking the class up by name avoids a compile-time dependency on the Unity player.
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field activityField = unityClass.getField("currentActivity");
            // The field is static, so get is given a null receiver.
            Activity activity = (Activity) activityField.get(null);
            context = activity.getApplicationContext();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return context;
    }

    public static void checkForEU(boolean showDialog, GDPRResultsListener listener)
    {
        if (context == null)
            context = GetContextViaReflection();

        // If the lookup failed, context is still null and is passed on unchanged.
        GDPRUtil.Companion.checkForEU(context, showDialog, listener);
    }

    public static boolean safeToUseAnalyticsIfError()
    {
        if (context == null)
            context = GetContextViaReflection();

        return GDPRUtil.Companion.hasPreviouslyValidatedUser(context);
    }

    public static boolean hasPreviouslyChosenConsentOption()
    {
        if (context == null)
            context = GetContextViaReflection();

        return GDPRUtil.Companion.hasPreviouslyChosenConsentOption(context);
    }

    public static boolean getConsentValue()
    {
        if (context == null)
            context = GetContextViaReflection();

        return GDPRUtil.Companion.getUserConsented(context);
    }

    public static void setUserConsented(boolean consented)
    {
        if (context == null)
            context = GetContextViaReflection();

        GDPRUtil.Companion.setUserConsented(context, consented);
    }
}
