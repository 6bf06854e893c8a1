/*
 * Shows a full-screen dialog that tells the user either that the device is offline or that the
 * server failed. Its refresh button briefly shows a spinner and notifies an optional listener.
 * showDialogFullscreen checks connectivity, builds the dialog through newInstance, attaches the
 * listener and shows it in a new transaction. onViewCreated then picks which layout to show from
 * the stored argument. Each attached dialog registers with the default EventBus, so the static
 * cancel method can remove attached instances from a given FragmentManager without holding a
 * reference to them.
 */
package com.altalin.vrsecardboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.bugsnag.android.Bugsnag;
import com.altalin.NetworkListeningInterface;
import com.altalin.vrsecardboard.util.AnnouncementsDialog;
import com.altalin.vrsecardboard.util.FontUtil;

import de.greenrobot.event.EventBus;

public class ConnectivityDialog extends DialogFragment {

    /**
     * Every newInstance call overwrites this, so it holds only the most recently created dialog,
     * which is not necessarily the one on screen.
     */
    static ConnectivityDialog fragment;
    /**
     * Each showDialogFullscreen call replaces this with the transaction that showed the latest
     * dialog.
     */
    static FragmentTransaction fragmentTransaction;
    private OnFragmentInteractionListener mListener;
    /**
     * Created along with the dialog, so the delayed spinner reset runs on the looper of the thread
     * that constructed it.
     */
    private Handler handler = new Handler();


    /**
     * Carries the manager the dialog should be removed from, because the bus delivers the event
     * with no other link to the dialog's host.
     */
    public static class ConnectivityDialogCancelEvent {
        public final FragmentManager fragmentManager;
        public ConnectivityDialogCancelEvent(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }
    }

    public static ConnectivityDialog newInstance(Boolean connected, boolean cancellable) {

        fragment = new ConnectivityDialog();
        fragment.setCancelable(cancellable);
        final Bundle args = new Bundle();
        // Stored under "CONNECTED" and read back in onViewCreated. showDialogFullscreen passes the
        // negation of its connectivity check here.
        args.putBoolean("CONNECTED",connected);
        fragment.setArguments(args);
        return fragment;

    }

    public void setOnActionListener(OnFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, so only the inflated layout is drawn,
        // styled with the app theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.offline_or_server_error, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        View offlineLayout = view.findViewById(R.id.offlineLayout);
        View serverErrorLayout = view.findViewById(R.id.serverErrorLayout);

        applyFonts(offlineLayout, serverErrorLayout);

        // Tracing showDialogFullscreen: a device with internet stores false and sees the server
        // error layout, while a device without internet stores true and sees the offline layout. A
        // missing argument also falls back to the server error layout.
        if (!getArguments().getBoolean("CONNECTED", false)) {
            // Server error
            serverErrorLayout.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
        } else {
            // Offline
            offlineLayout.setVisibility(View.VISIBLE);
            serverErrorLayout.setVisibility(View.GONE);
        }

        final Button refreshButton = view.findViewById(R.id.connectivityErrorRefreshButton);
        final ProgressBar spinner = view.findViewById(R.id.connectivityErrorRefreshBar);

        // The button is hidden while the spinner shows, so a second refresh cannot start until the
        // five-second reset brings the button back. Nothing the listener does ends the spinner
        // early.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swap refresh button for spinner
                refreshButton.setVisibility(View.GONE);

                // Clear spinner after 5 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The runnable stays queued on the handler after the dialog closes, so
                        // once the fragment is destroyed it returns without touching views.
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                            return;
                        }

                        spinner.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }, 5000);

                spinner.setVisibility(View.VISIBLE);

                // Communicate with any listeners
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The guard keeps a repeated attach from registering the same dialog with the bus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener here means a reattached dialog no longer calls onRefresh unless
        // setOnActionListener is called again.
        this.mListener = null;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The MainThread suffix makes EventBus deliver this event on the main thread, where the
     * fragment transaction is run. Every attached ConnectivityDialog receives the same event, so
     * one cancel removes all of them from the given manager.
     */
    public void onEventMainThread(ConnectivityDialogCancelEvent event) {
        Bugsnag.leaveBreadcrumb("cancel ConnectivityDialog");
        try {
            // commit can throw IllegalStateException after the activity state is saved;
            // the removal is then committed allowing state loss instead.
            event.fragmentManager.beginTransaction().remove(this).commit();
        } catch (Exception e) {
            event.fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            e.printStackTrace();
        }
    }

    public static void cancel(FragmentManager fragmentManager) {
        // Posting the event, rather than calling a dialog directly, reaches any registered
        // instance. If no dialog is attached, no dialog is removed.
        EventBus.getDefault().post(new ConnectivityDialogCancelEvent(fragmentManager));
    }

    public static void showDialogFullscreen(Context context, FragmentManager fragmentManager, OnFragmentInteractionListener listener, boolean cancellable) {

        // Returns early while the announcements dialog is visible, so this dialog is never created
        // or stacked over it.
        if (AnnouncementsDialog.INSTANCE.isVisible()) {
            return;
        }

        boolean isConnected = NetworkListeningInterface.hasInternet(context);
        ConnectivityDialog connectivityDialog = ConnectivityDialog.newInstance(!isConnected, cancellable);

        connectivityDialog.setOnActionListener(listener);

        // DialogFragment.show() will take care of adding the fragment
        // in the transaction made here.

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction = fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        try {
            Bugsnag.leaveBreadcrumb("Show ConnectivityDialog");
            // show adds the fragment under the tag "fullscreen" and commits the transaction. Any
            // exception is printed and swallowed, so the caller gets no signal that nothing was
            // shown.
            connectivityDialog.show(fragmentTransaction, "fullscreen");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads assets through getContext, so it needs an attached fragment, which is why it runs from
     * onViewCreated. Fonts are set on both layouts, visible or not, so switching layouts needs no
     * second pass.
     */
    public void applyFonts(View offlineLayout, View serverErrorLayout)
    {
        //Title
        FontUtil.applyFont(getContext().getAssets(), FontUtil.Font.MEDIUM,
                (TextView)offlineLayout.findViewById(R.id.offlineTitleText),
                (TextView)serverErrorLayout.findViewById(R.id.serverErrorTitleText));

        //Body
        FontUtil.applyFont(getContext().getAssets(), FontUtil.Font.DEFAULT,
                (TextView)offlineLayout.findViewById(R.id.offlineBodyText1),
                (TextView)offlineLayout.findViewById(R.id.offlineBodyText2),
                (TextView)serverErrorLayout.findViewById(R.id.serverErrorBodyText1),
                (TextView)serverErrorLayout.findViewById(R.id.serverErrorBodyText2));
    }

    public interface OnFragmentInteractionListener {

        /**
         * Called when the user attempts to refresh the content by
         * pressing the refresh button.  The ConnectivityDialog does
         * not close itself when this is called.
         *
         */
        void onRefresh();
    }

}
