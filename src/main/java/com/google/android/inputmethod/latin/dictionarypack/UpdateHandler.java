/*
 * Downloads the metadata file named by a preference and reports the outcome to registered
 * listeners. update copies the URL's content into the app's private metadata.json, then tells
 * every listener whether that worked and, in a second pass, that the cycle is complete.
 */
package com.google.android.inputmethod.latin.dictionarypack;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the updates and tells the listeners how they went. */
public final class UpdateHandler {

    private static final String TAG = UpdateHandler.class.getSimpleName();

    public interface UpdateEventListener {
        void downloadedMetadata(boolean succeeded);
        void wordListDownloadFinished(String wordListId, boolean succeeded);
        void updateCycleCompleted();
    }

    // Listeners unregister themselves while they are told an event, on the update thread
    private static final List<UpdateEventListener> sUpdateEventListeners =
            new CopyOnWriteArrayList<>();

    public static void registerUpdateEventListener(final UpdateEventListener listener) {
        sUpdateEventListeners.add(listener);
    }

    public static void unregisterUpdateEventListener(final UpdateEventListener listener) {
        sUpdateEventListeners.remove(listener);
    }

    // Downloads the metadata from the setting metadata_uri into the app's files
    public static void update(final Context context, final boolean updateNow) {
        // A stored preference overrides the built-in resource address; with no stored value, the
        // resource string is used.
        final String uri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("metadata_uri", context.getString(R.string.metadata_uri));
        boolean succeeded = false;
        // Both streams are closed when the block ends, even when the copy throws.
        try (var in = new URL(uri).openStream();
                var out = context.openFileOutput("metadata.json", Context.MODE_PRIVATE)) {
            in.transferTo(out);
            succeeded = true;
        } catch (final IOException e) {
            Log.e(TAG, "Cannot download the metadata from " + uri, e);
        }
        for (final UpdateEventListener listener : sUpdateEventListeners) {
            listener.downloadedMetadata(succeeded);
        }
        // A separate pass means every listener hears the metadata result before any hears the end.
        // Each loop walks a fresh snapshot, so a listener that unregisters during the first pass
        // is not called in the second.
        for (final UpdateEventListener listener : sUpdateEventListeners) {
            listener.updateCycleCompleted();
        }
    }
}
