/*
 * Shows a dialog that takes no input while a manual update runs on a background thread, and closes
 * it when the metadata download reports back or when the user presses cancel. The fragment
 * registers itself as an update listener before it starts the thread, so the completion event can
 * reach it. The listener callbacks and the lifecycle callbacks share two flags. These flags decide
 * whether the dialog is dismissed at once or later, in onResume.
 */
package com.google.android.inputmethod.latin.dictionarypack;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Implements the update progress popup. This also takes care of receiving the update events
 * and dismissing the popup once the metadata has been downloaded.
 */
public class UpdateProgress extends DialogFragment implements UpdateHandler.UpdateEventListener {

    // Assorted helpful constants
    private static final String TAG = UpdateProgress.class.getSimpleName();

    /**
     * True from view creation or onResume until onPause; while false, unregisterAndDismiss only
     * clears the waiting flag and leaves the dismissal to onResume.
     */
    private boolean mVisible = false;
    /**
     * Cleared by completion or cancel, so onResume can tell that the update ended while the dialog
     * was paused.
     */
    private boolean mWaitingForUpdate = false;

    public UpdateProgress() { /* empty constructor for fragment generation */ }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the view
        final View v = inflater.inflate(R.layout.update_progress, container, false);

        // Set the layout style. Last arg is the theme.
        setStyle(DialogFragment.STYLE_NO_INPUT, 0);

        // Register for events. This can go in onResume if we have issues with configuration
        // change registering the events.
        UpdateHandler.registerUpdateEventListener(this);
        // Set after registering and before the thread starts, so a completion event always finds
        // it true and can reset it.
        mWaitingForUpdate = true;
        // Now start the update itself
        new Thread("updateByHand") {
            @Override
            public void run() {
                // The result comes back only through the listener callbacks, never as a return
                // value of this thread.
                UpdateHandler.update(v.getContext(), true);
            }
        }.start();
        // Find the cancel button and make it dismiss the popup
        final Button cancelButton = v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                unregisterAndDismiss();
            }
        });
        // Marked visible here so that an event arriving before the first onResume still dismisses
        // directly.
        mVisible = true;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;
        // If we are not waiting for an update, it has already finished before this is called
        // (e.g. there was a configuration change). So we should dismiss the progress bar.
        if (!mWaitingForUpdate) dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVisible = false;
    }

    // unregister from the update events and dismiss the popup
    private void unregisterAndDismiss() {
        UpdateHandler.unregisterUpdateEventListener(this);
        mWaitingForUpdate = false;
        if (mVisible) {
            final Activity activity = getActivity();
            if (null != activity) {
                // Posting the dismissal means it runs on the UI thread whichever thread delivered
                // the event.
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        UpdateProgress.this.dismiss();
                    }
                });
            }
        }
    }

    // Called when an update cycle completes; nothing to do here
    @Override
    public void updateCycleCompleted() { /* unused */ }

    // Called when a word list download finishes; nothing to do here
    @Override
    public void wordListDownloadFinished(final String wordListId, final boolean succeeded) {
        /* unused */
    }

    // Called when the update manager downloaded the metadata. We dismiss the popup
    // in any case. If we were not able to download the metadata, we also log an error.
    @Override
    public void downloadedMetadata(boolean succeeded) {
        if (!succeeded) {
            Log.e(TAG, "Download metadata ended in failure, dismissing popup");
        }
        // Success and failure both end the wait, so the dialog never stays open after the metadata
        // attempt.
        unregisterAndDismiss();
    }
}
