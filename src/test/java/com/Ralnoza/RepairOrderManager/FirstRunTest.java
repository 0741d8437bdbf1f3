/*
 * Drives RoListActivity's first-run flow under Robolectric. The list asks for the EULA and
 * recent-changes screens for result. The tests build those screens from the captured intents,
 * click their buttons and hand each result back to the list. Once both are accepted, a later list
 * start asks for nothing; a decline finishes the list and leaves the EULA pending for the next
 * start. A third test holds LegalNoticesActivity's background task on a paused executor so its
 * loading state can be seen before the result.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Builds and sets up a fresh RoListActivity, then idles the main looper so any first-run
     * screens it posts are started before the caller inspects them.
     */
    private static Activity startList() {
        Activity list = Robolectric.buildActivity(RoListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void eulaAndRecentChangesShowOnceAccepted() {
        Activity list = startList();
        // The latest started comes first.
        ShadowActivity.IntentForResult recentChanges = shadowOf(list).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult eula = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());
        assertEquals(RecentChangesActivity.class.getName(), recentChanges.intent.getComponent().getClassName());

        // The EULA screen is built from the exact intent the list sent, so its result can be
        // matched back to that request.
        Activity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        assertTrue(((TextView) eulaActivity.findViewById(R.id.eulaTextView)).getText().toString()
                .startsWith("Repair Order Manager - End User Licence Agreement\n"));
        eulaActivity.findViewById(R.id.eulaAcceptButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(eulaActivity).getResultCode());
        // Results are not passed between these separately built activities, so the accepted result
        // is delivered to the list by hand, as a return to it would.
        shadowOf(list).receiveResult(eula.intent, Activity.RESULT_OK, null);

        Activity changesActivity = Robolectric.buildActivity(RecentChangesActivity.class, recentChanges.intent).setup().get();
        assertTrue(((TextView) changesActivity.findViewById(R.id.recentChangesTextView)).getText().length() > 0);
        changesActivity.findViewById(R.id.recentChangesOkButton).performClick();
        shadowOf(list).receiveResult(recentChanges.intent, shadowOf(changesActivity).getResultCode(), null);

        // With both screens accepted, a new list start asks for no screen for result, giving null.
        assertNull(shadowOf(startList()).getNextStartedActivityForResult());
    }

    @Test
    public void declinedEulaClosesTheAppAndShowsAgain() {
        Activity list = startList();
        // Drops the recent-changes request, which is popped first, to reach the EULA request
        // behind it.
        shadowOf(list).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult eula = shadowOf(list).getNextStartedActivityForResult();
        Activity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        eulaActivity.findViewById(R.id.eulaDeclineButton).performClick();
        shadowOf(list).receiveResult(eula.intent, shadowOf(eulaActivity).getResultCode(), null);
        assertTrue(list.isFinishing());

        ShadowActivity next = shadowOf(startList());
        next.getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), next.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void legalNoticesShowLoadingThenTheResult() {
        // Queued AsyncTask work waits on this executor until runAll, so the loading text and
        // visible spinner can be checked before the task ends.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity legal = Robolectric.buildActivity(LegalNoticesActivity.class).setup().get();
        TextView text = legal.findViewById(R.id.legal);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading), text.getText().toString());
        assertEquals(View.VISIBLE, legal.findViewById(R.id.progress).getVisibility());

        // Runs the background task, then idles the main looper to deliver its completion; here the
        // expected outcome is the failed_license text with the progress view gone.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_license), text.getText().toString());
        assertEquals(View.GONE, legal.findViewById(R.id.progress).getVisibility());
    }
}
