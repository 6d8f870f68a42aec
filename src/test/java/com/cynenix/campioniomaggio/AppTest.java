/*
 * Base for the Robolectric tests. Before each test it starts WebService at the ws_namespace
 * address, resets Common and routes every AsyncTask through one counted background thread. After
 * each test it fails if the Ops...! error dialog appeared, unless the test expected that dialog.
 * settle() and step() use the counter and the main looper to wait for background work, and launch,
 * click and withText drive the screens.
 */
package com.cynenix.campioniomaggio;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebService;

/** Starts the web service stand-in, resets the app's shared state and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startWebService() throws Exception {
        WebService.start(RuntimeEnvironment.getApplication().getString(R.string.ws_namespace));
        // Common's fields are static, so each test starts from the defaults they declare: no user,
        // no registration id, notifications on.
        Common.userLogged = null;
        Common.gcmRegId = null;
        Common.optionNotifications = true;
        // AsyncTasks run one at a time, as with execute(), and are counted so that settle() can wait
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up before queueing and down in finally, so it never reads zero while
            // a task is waiting, and never stays raised after a task throws.
            tasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    static final AtomicInteger tasks = new AtomicInteger();
    /**
     * One thread runs tasks in submission order, which is what lets step() queue its gate behind
     * them.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();

    /** Tests that expect the "Ops...!" error dialog set this. */
    boolean errorReportExpected;

    @After
    public void noErrorWasReported() {
        if (!errorReportExpected) {
            assertNull("an error was reported", errorReport());
        }
    }

    /** The "Ops...!" dialog of the error report, if one was shown. */
    static AlertDialog errorReport() {
        // contentEquals compares against the CharSequence title; the first matching dialog shown
        // is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && "Ops...!".contentEquals(((ShadowAlertDialog) shadowOf(dialog)).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Runs the main looper until the background tasks are done and their results delivered. */
    static void settle() throws InterruptedException {
        // Each round delivers posted results, and those can start new tasks, so the loop stops
        // only when the counter is zero and the looper is idle. It gives up after 1000 rounds of
        // 10 ms, about ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the running tasks, then delivers their results while the tasks they start wait (2 s at most) for the gate. */
    static CountDownLatch step() throws InterruptedException {
        // Busy-waits without running the looper, so finished results stay queued until the idle
        // below. The gate then occupies the single background thread, and tasks started by those
        // results wait behind it until countDown or two seconds. The feed's thumbnail downloads
        // are one example: the rows appear without images.
        while (tasks.get() > 0) {
            Thread.sleep(10);
        }
        CountDownLatch gate = new CountDownLatch(1);
        background.submit(() -> gate.await(2, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return gate;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, and the loads it
        // starts are then settled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static MainActivity launchMain() throws InterruptedException {
        return launch(MainActivity.class, null);
    }

    /** Clicks a view, lets the work it starts finish and returns the activity it started, if any. */
    static Intent click(Activity activity, View view) throws InterruptedException {
        view.performClick();
        settle();
        // The next recorded start is taken off the activity's list; the result is null if the
        // click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent click(Activity activity, int id) throws InterruptedException {
        return click(activity, activity.findViewById(id));
    }

    /** The first view under root, root included, that shows text. */
    static View withText(View root, String text) {
        // Searches depth-first; buttons are TextViews, so they are found by their label.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
