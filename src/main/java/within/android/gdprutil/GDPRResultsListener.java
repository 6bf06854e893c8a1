/*
 * Receives the EU check outcome: a flag on success, or an error signal.
 */
package within.android.gdprutil;

public interface GDPRResultsListener
{
    void onCheckComplete(boolean isEuUser);
    void onError();
}
