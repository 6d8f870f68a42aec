/*
 * Covers push registration and messages, the uncaught-error report, and the ads and analytics
 * hooks. The push tests send GCM broadcasts to the app's own package and read the service start
 * that the receiver records. The error tests call the activity's exception handler directly,
 * answer its dialog and catch the process exits with a SecurityManager so the JVM keeps running.
 * The ads test reads private fields through Robolectric's ReflectionHelpers.
 */
package com.cynenix.campioniomaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.analytics.GoogleAnalytics;

import webservice.WebService;

public class PushErrorAdsTest extends AppTest {

    /**
     * The broadcast is limited to the app's package and carries one extra; the result is the
     * service start the receiver recorded, or null if it forwarded nothing.
     */
    static Intent broadcast(String action, String extra, String value) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        settle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void pushRegistrationSendsAndSavesTheIdOnceWhenNotificationsAreOn() throws Exception {
        MainActivity main = launchMain();
        // no Play services here: their dialog shows and nothing registers
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(WebService.gcmRegistrations.contains(main.getPackageName() + ":" + main.getString(R.string.google_project_number)));

        // The first registration id is forwarded to GcmIntentService, kept in Common, sent to
        // WebService and saved in the preferences.
        String registration = "com.google.android.c2dm.intent.REGISTRATION";
        Intent forwarded = broadcast(registration, "registration_id", "reg-13");
        assertEquals(GcmIntentService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("reg-13", Common.gcmRegId);
        assertTrue(WebService.gcmRegistrations.contains("reg-13"));
        assertEquals("reg-13", AccountTest.prefs().getString("gcmRegId", null));

        // an id is held already, or notifications are off: nothing is sent, the intent still goes on
        assertNotNull(broadcast(registration, "registration_id", "reg-13b"));
        // Clearing the id isolates the second condition: with notifications off, nothing is sent
        // even when no id is held.
        Common.gcmRegId = null;
        Common.optionNotifications = false;
        assertNotNull(broadcast(registration, "registration_id", "reg-13c"));
        assertFalse(WebService.gcmRegistrations.contains("reg-13b"));
        assertFalse(WebService.gcmRegistrations.contains("reg-13c"));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() throws Exception {
        launchMain();
        Common.gcmRegId = "reg-14";
        Intent forwarded = broadcast("com.google.android.c2dm.intent.RECEIVE", "message", "Nuovi campioni gratis");
        // The broadcast only records the forwarded service start, so the test runs
        // GcmIntentService on that intent itself.
        Robolectric.buildIntentService(GcmIntentService.class, forwarded).handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected; its text is the message and its tap intent targets
        // MainActivity.
        assertEquals(1, notifications.size());
        assertEquals("Nuovi campioni gratis", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Reports an error, answers the dialog and returns the exits that the app asked for. */
    List<Integer> reportAndAnswer(MainActivity main, String message, int button) throws Exception {
        // Set first so that the @After check does not fail on the dialog this method opens.
        errorReportExpected = true;
        // A concurrent list, because the test thread polls it while the exit is recorded on
        // whichever thread called System.exit.
        List<Integer> exits = new CopyOnWriteArrayList<Integer>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Records the status and then throws, so the exit is refused and the JVM stays up.
                exits.add(status);
                throw new SecurityException("exit blocked by the test");
            }

            // Left empty so that every other permission check passes, including the reset to null
            // in finally.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // the handler that the activity installed; the exits that the test blocks throw, and are not reported again
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CustomExceptionHandler);
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException(message));
            // Polls up to 500 times at 10 ms, about five seconds, for the Ops...! dialog and the
            // button to answer.
            for (int i = 0; i < 500 && (errorReport() == null || errorReport().getButton(button) == null); i++) {
                Thread.sleep(10);
            }
            AlertDialog dialog = errorReport();
            assertEquals(main.getString(R.string.app_unexpected_error), shadowOf(dialog).getMessage().toString());
            // Clicking the answer leads to the exit; the loop runs the main looper so that work
            // posted there can reach it.
            dialog.getButton(button).performClick();
            for (int i = 0; i < 500 && exits.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return exits;
        } finally {
            // Always removed, so a failed assertion does not leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void errorReportYesSendsTheErrorThenExits() throws Exception {
        MainActivity main = launchMain();
        // The negative button sends the report: the exit status is 0, and the newest log holds the
        // message, the stack trace and an Android version line.
        assertEquals("[0]", reportAndAnswer(main, "errore di prova", DialogInterface.BUTTON_NEGATIVE).toString());
        String[] log = WebService.logs.get(WebService.logs.size() - 1);
        assertEquals("errore di prova", log[1]);
        assertTrue(log[2].startsWith("java.lang.IllegalStateException: errore di prova"));
        assertTrue(log[3].startsWith("Android v."));
    }

    @Test
    public void errorReportNoExitsWithoutSending() throws Exception {
        MainActivity main = launchMain();
        int logs = WebService.logs.size();
        // The positive button exits with status 0 and adds no log.
        assertEquals("[0]", reportAndAnswer(main, "non inviato", DialogInterface.BUTTON_POSITIVE).toString());
        assertEquals(logs, WebService.logs.size());
    }

    @Test
    public void adsLoadAndActivitiesReportToAnalytics() throws Exception {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // GoogleAnalytics is a single shared instance, so its private startedActivities count is
        // read first as a baseline.
        int started = ReflectionHelpers.getField(analytics, "startedActivities");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Starting the main screen reports once.
        assertEquals(started + 1, (int) ReflectionHelpers.getField(analytics, "startedActivities"));
        MainActivity main = controller.get();
        View small = main.findViewById(R.id.adView);
        // A non-null adRequest field shows that an ad was requested for the view.
        assertNotNull(ReflectionHelpers.getField(small, "adRequest"));

        PostActivity post = launch(PostActivity.class, new Intent(main, PostActivity.class).putExtra("id", 2));
        View large = post.findViewById(R.id.adView);
        assertNotNull(ReflectionHelpers.getField(large, "adRequest"));
        // The post page's ad view is five times as tall as the main screen's.
        assertEquals(5 * small.getLayoutParams().height, large.getLayoutParams().height);

        controller.pause().stop();
        // After the post page has started and the main screen has stopped, the count still reads
        // one above the baseline.
        assertEquals(started + 1, (int) ReflectionHelpers.getField(analytics, "startedActivities"));
        CampioniOmaggio app = (CampioniOmaggio) main.getApplication();
        // getTracker caches, so both calls return the same tracker.
        assertSame(app.getTracker(CampioniOmaggio.TrackerName.APP_TRACKER),
                app.getTracker(CampioniOmaggio.TrackerName.APP_TRACKER));
    }
}
