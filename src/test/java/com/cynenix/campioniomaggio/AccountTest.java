/*
 * Drives the account screens end to end under Robolectric, against the WebService that AppTest
 * starts: login, registration and its field checks, the logged-in main screen and its restore from
 * preferences, logout, and the notifications setting. Forms are filled by setting EditText text
 * and submitted through buttons found by their label, and submit() then waits for the background
 * call and its result. The helpers are static so that other tests can reuse them, as
 * PushErrorAdsTest does with prefs().
 */
package com.cynenix.campioniomaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import webservice.WebService;

public class AccountTest extends AppTest {

    /**
     * Opens the preferences file named after app_name in private mode; the tests seed and check
     * the userId, gcmRegId and optionNotifications keys in it.
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Message of the latest alert dialog as a string, or null if none has been shown.
     */
    static String alert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the login form from the main screen. */
    static LoginActivity openLogin(MainActivity main) throws InterruptedException {
        // The main screen's activity start is only recorded, so the test checks the intent and
        // then builds LoginActivity from it.
        Intent intent = click(main, R.id.btnLogin);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return launch(LoginActivity.class, intent);
    }

    static void login(LoginActivity login, String username, String password) throws InterruptedException {
        type(login, R.id.txtUsername, username);
        type(login, R.id.txtPassword, password);
        submit(login, "Login");
    }

    /** Presses the form's button; the form does not wait for the service. */
    static void submit(Activity form, String button) throws InterruptedException {
        // The null check right after the click proves the service call did not run on the main
        // thread. It also means submit only works while nobody is logged in, which is why tests
        // clear Common.userLogged before a second login.
        withText(form.findViewById(android.R.id.content), button).performClick();
        assertNull("the form waited for the service", Common.userLogged);
        settle();
    }

    @Test
    public void loginWithARegisteredUserLogsInAndClosesTheForm() throws Exception {
        LoginActivity login = openLogin(launchMain());
        // The preexisting account has id 1, and a successful login finishes the form.
        login(login, "mario", "segreta");
        assertEquals(1, Common.userLogged.id);
        assertEquals("mario", Common.userLogged.username);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginShowsTheServiceMessageOrTheMissingNetwork() throws Exception {
        LoginActivity login = openLogin(launchMain());
        // A rejected password shows the service's own message and keeps the form open.
        login(login, "mario", "sbagliata");
        assertNull(Common.userLogged);
        assertFalse(login.isFinishing());
        assertEquals("Username o password non validi", alert());

        // With no active network, correct credentials still log nobody in, and the alert shows
        // no_network_connection instead of a service message.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(login, "mario", "segreta");
        assertNull(Common.userLogged);
        assertEquals(login.getString(R.string.no_network_connection), alert());
    }

    static RegisterActivity openRegister() throws InterruptedException {
        LoginActivity login = openLogin(launchMain());
        Intent intent = click(login, withText(login.findViewById(android.R.id.content), "Registrazione"));
        return launch(RegisterActivity.class, intent);
    }

    static void register(RegisterActivity reg, String username, String email, String password, String password2)
            throws InterruptedException {
        type(reg, R.id.txtUsername, username);
        type(reg, R.id.txtEmail, email);
        type(reg, R.id.txtPassword, password);
        type(reg, R.id.txtPassword2, password2);
        // The registration form's submit button has the same Registrazione label as the login
        // form's link to it.
        submit(reg, "Registrazione");
    }

    @Test
    public void registrationRegistersAndLogsInTheNewUser() throws Exception {
        RegisterActivity reg = openRegister();
        register(reg, "giulia", "giulia@example.com", "pwd1", "pwd1");
        assertEquals("giulia", Common.userLogged.username);
        assertTrue(Common.userLogged.id > 1);
        assertTrue(reg.isFinishing());
        // the new user can log in
        Common.userLogged = null;
        login(openLogin(launchMain()), "giulia", "pwd1");
        assertEquals("giulia", Common.userLogged.username);
    }

    @Test
    public void registrationChecksEachFieldInOrderAndShowsTakenUsernames() throws Exception {
        RegisterActivity reg = openRegister();
        // Each row holds username, email, password, repeated password and the name of the expected
        // string resource. Every row passes the checks that come before the one it breaks, so
        // together they fix the order: username, email, password, match. The first row also has a
        // bad email, which shows that the username error is reported first.
        String[][] cases = {
            {"", "bad", "", "x", "insert_username"},
            {"luca", "luca@", "", "x", "insert_valid_email"},
            {"luca", "luca@example.com", "", "x", "insert_password"},
            {"luca", "luca@example.com", "pwd", "pwd2", "passwords_mismatch"},
        };
        for (String[] c : cases) {
            register(reg, c[0], c[1], c[2], c[3]);
            // Resolves the resource name at run time; the name also serves as the assertion
            // message.
            int id = reg.getResources().getIdentifier(c[4], "string", reg.getPackageName());
            assertEquals(c[4], reg.getString(id), alert());
        }
        assertNull(Common.userLogged);
        // The existing username typed in capitals is still reported as taken, and the message
        // repeats the name as typed.
        register(reg, "MARIO", "m@example.com", "pwd", "pwd");
        assertEquals("Lo username MARIO è già in uso", alert());
        assertNull(Common.userLogged);
        assertFalse(reg.isFinishing());
    }

    /** The main screen, back from a login. */
    static MainActivity loggedInMain() throws InterruptedException {
        // The controller is kept so that the same main screen can be paused and resumed once the
        // login form finishes; the checks that follow rely on that resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        login(openLogin(controller.get()), "mario", "segreta");
        return controller.pause().resume().get();
    }

    @Test
    public void loggedInStateShowsTheUserAndIsRestoredFromThePreferences() throws Exception {
        MainActivity main = loggedInMain();
        assertEquals("Sei collegato come mario", text(main, R.id.lblLogged));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnProfile).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());

        // btnProfile shows the label at once, and five seconds of main-looper time later it is
        // hidden again.
        click(main, R.id.btnProfile);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblLogged).getVisibility());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.lblLogged).getVisibility());

        // Only the in-memory user is dropped, so a fresh main screen has to rebuild it from the
        // saved preferences.
        Common.userLogged = null;
        MainActivity restarted = launchMain();
        assertEquals(1, Common.userLogged.id);
        assertEquals("mario", Common.userLogged.username);
        assertEquals("Sei collegato come mario", text(restarted, R.id.lblLogged));
    }

    @Test
    public void logoutClearsTheUserAndThePreferences() throws Exception {
        MainActivity main = loggedInMain();
        click(main, R.id.btnLogout);
        assertNull(Common.userLogged);
        // Logout also removes the saved userId, so a restart finds nobody logged in.
        assertFalse(prefs().contains("userId"));
        MainActivity restarted = launchMain();
        assertNull(Common.userLogged);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, restarted.findViewById(R.id.btnLogout).getVisibility());
        assertEquals("", text(restarted, R.id.lblLogged));
    }

    @Test
    public void settingsSaveTheNotificationsOptionAndSendIt() throws Exception {
        // The option is sent under this saved registration id; WebService.settings records 0 for
        // off and 1 for on.
        prefs().edit().putString("gcmRegId", "reg-settings").commit();
        MainActivity main = launchMain();
        Intent intent = click(main, R.id.btnSettings);
        SettingsActivity settings = launch(SettingsActivity.class, intent);
        CheckBox cbNotifications = (CheckBox) settings.findViewById(R.id.cbNotifications);
        assertTrue(cbNotifications.isChecked());
        cbNotifications.setChecked(false);
        click(settings, withText(settings.findViewById(android.R.id.content), "Salva"));
        // Because the default is true, a missing key would fail this check, so false must really
        // have been saved.
        assertFalse(prefs().getBoolean("optionNotifications", true));
        assertFalse(Common.optionNotifications);
        assertEquals("0", WebService.settings.get("reg-settings"));

        SettingsActivity again = launch(SettingsActivity.class, intent);
        assertFalse(((CheckBox) again.findViewById(R.id.cbNotifications)).isChecked());
        ((CheckBox) again.findViewById(R.id.cbNotifications)).setChecked(true);
        click(again, withText(again.findViewById(android.R.id.content), "Salva"));
        assertEquals("1", WebService.settings.get("reg-settings"));
    }
}
