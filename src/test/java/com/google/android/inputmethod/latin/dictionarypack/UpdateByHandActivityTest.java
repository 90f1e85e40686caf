/*
 * Drives the manual-update activity under Robolectric against a local HTTP server whose reply is
 * held back until each test picks a status. The settings point metadata_uri at that server, and
 * the activity shows its popup at setup. Each test then checks the stored file, the logs, or
 * whether the popup closed.
 */
package com.google.android.inputmethod.latin.dictionarypack;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateByHandActivityTest {
    // The status the server answers with, once set
    private final CompletableFuture<Integer> mStatus = new CompletableFuture<>();
    private HttpServer mServer;
    private ActivityController<UpdateByHandActivity> mStart;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the preference.
        mServer = HttpServer.create(new InetSocketAddress(0), 0);
        mServer.createContext("/", exchange -> {
            // join blocks the server thread, so the download stays in progress until a test
            // completes the future; 6 is the byte length of the body written next.
            exchange.sendResponseHeaders(mStatus.join(), 6);
            exchange.getResponseBody().write("served".getBytes());
            exchange.close();
        });
        mServer.start();
        // commit writes synchronously, so the address is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("metadata_uri", "http://localhost:" + mServer.getAddress().getPort())
                .commit();
        // setup runs create, start and resume, so the popup fragment exists once it returns.
        mStart = Robolectric.buildActivity(UpdateByHandActivity.class).setup();
        assertTrue(popupShown());
    }

    @After
    public void stopServer() {
        // Releases a handler still waiting on the status so the server can stop; complete does
        // nothing if a test already set one.
        mStatus.complete(200);
        mServer.stop(0);
    }

    private void answerAndAwaitUpdate(final int status) throws Exception {
        mStatus.complete(status);
        // Joining the thread named updateByHand waits for the download and its listener calls to
        // end; if it has already ended, no such thread is found and nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("updateByHand".equals(thread.getName())) thread.join();
        }
        // Runs the work posted to the main looper, such as closing the popup.
        ShadowLooper.idleMainLooper();
    }

    private boolean popupShown() {
        // The popup counts as shown while the activity's fragment manager holds any fragment.
        return !mStart.get().getFragmentManager().getFragments().isEmpty();
    }

    @Test
    public void updateByHandStoresServedMetadataAndClosesPopup() throws Exception {
        answerAndAwaitUpdate(200);
        assertEquals("served",
                Files.readString(mStart.get().getFileStreamPath("metadata.json").toPath()));
        assertFalse(popupShown());
    }

    @Test
    public void failedDownloadIsLoggedAndClosesPopup() throws Exception {
        // Status 500 makes the download fail, and that failure is expected to be logged under the
        // tag UpdateProgress.
        answerAndAwaitUpdate(500);
        assertEquals("Download metadata ended in failure, dismissing popup",
                ShadowLog.getLogsForTag("UpdateProgress").get(0).msg);
        assertFalse(popupShown());
    }

    @Test
    public void cancelClosesPopupAtOnceAndLaterEndDoesNotReachIt() throws Exception {
        mStart.get().getFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popupShown());
        // The update ends after the cancel; the empty log shows that the closed popup got no
        // report.
        answerAndAwaitUpdate(500);
        assertTrue(ShadowLog.getLogsForTag("UpdateProgress").isEmpty());
    }

    @Test
    public void updateEndedWhilePausedClosesPopupOnResume() throws Exception {
        mStart.pause();
        // The update ends while the activity is paused, and the popup is expected to stay until
        // resume.
        answerAndAwaitUpdate(200);
        assertTrue(popupShown());
        mStart.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(popupShown());
    }
}
