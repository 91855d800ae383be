/*
 * Tests the entry activity through its welcome, log-in and saved-session paths, plus the
 * forgot-password and contact forms it links to. Each test starts from freshServer, drives the
 * views, and then checks the toast, the stored AppPreferences or the intent the activity started.
 * The MemberSession helpers do the shared steps: startWelcome opens the welcome screen,
 * logInThroughApp makes a log-in attempt with the given name and password, and waitForStarted
 * returns the next intent started. Robolectric only records started activities, so the tests that
 * follow a link build the target activity from the recorded intent themselves.
 */
package com.aldevex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.aldevex.app.AppPreferences;
import com.ezhavamangalyam.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MemberSession.logInThroughApp;
import static testsupport.MemberSession.startWelcome;
import static testsupport.MemberSession.waitForStarted;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Every test in this class begins from the state freshServer sets up, rather than from a
        // logIn session as the other classes here use.
        freshServer();
    }

    @Test
    public void startShowsWelcomeScreenAndRetryWithoutNetwork() {
        startWelcome();

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity shows a retry button instead of the welcome screen.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(offline.findViewById(R.id.buttonRetry));
        offline.findViewById(R.id.buttonRetry).performClick();
        // The retry leads to the welcome screen, and the stored folder name is checked afterwards.
        waitUntil(() -> offline.findViewById(R.id.buttonLogInNav) != null);
        assertEquals("app_v1", AppPreferences.getInstance().getFolderName());
    }

    @Test
    public void logInChecksFieldsAndPassword() {
        // Empty fields are checked in order, name first and then password; both toasts are read at
        // once because no request is made.
        MainActivity activity = logInThroughApp("", "");
        assertEquals(activity.getString(R.string.main_activity_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editTextUserName)).setText("EZ1001");
        activity.findViewById(R.id.buttonLogIn).performClick();
        assertEquals(activity.getString(R.string.main_activity_password_cannot_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextUserPassword)).setText("wrong");
        // The earlier validation toast is cleared so that waitForToast returns the server's
        // answer.
        ShadowToast.reset();
        activity.findViewById(R.id.buttonLogIn).performClick();
        assertEquals("Invalid user name or password", waitForToast());
        // A refused log-in stores no user id.
        assertNull(AppPreferences.getInstance().getUserId());
    }

    @Test
    public void logInOpensRedirectedPage() {
        MainActivity activity = logInThroughApp("EZ1001", "anitha123");
        Intent next = waitForStarted(activity);
        assertEquals(HomeTabbedList.class.getName(), next.getComponent().getClassName());
        assertEquals("EZ1001", AppPreferences.getInstance().getUserId());
    }

    @Test
    public void logInInTheMiddleOfRegistrationOpensRegistration() {
        // Logging in with the phone number of a member who has not finished registering opens
        // RegistrationActivity at step 2.
        MainActivity activity = logInThroughApp("9847000008", "kiran123");
        assertEquals(RegistrationActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals(2, AppPreferences.getInstance().getRegisterStep());
    }

    @Test
    public void savedSessionLeadsOnOrBackToWelcome() {
        // With credentials already stored, setup skips the welcome screen and goes straight home.
        AppPreferences.getInstance().setUserId("EZ1001");
        AppPreferences.getInstance().setUserPassword("anitha123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeTabbedList.class.getName(), waitForStarted(activity).getComponent().getClassName());

        // Once the stored password no longer matches the stub, a new start falls back to the
        // welcome screen with the session-expired toast.
        AppPreferences.getInstance().setUserPassword("changed");
        MainActivity expired = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> expired.findViewById(R.id.buttonLogInNav) != null);
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast());

        // Back from the log-in form returns to the welcome screen, where the register button shows
        // again.
        expired.findViewById(R.id.buttonLogInNav).performClick();
        expired.onBackPressed();
        assertNotNull(expired.findViewById(R.id.buttonRegisterNav));
    }

    @Test
    public void forgotPasswordSendsThePassword() {
        MainActivity activity = startWelcome();
        activity.findViewById(R.id.buttonLogInNav).performClick();
        activity.findViewById(R.id.textViewForgotPassword).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
        ((EditText) forgot.findViewById(R.id.editTextUserName)).setText("anitha@example.com");
        forgot.findViewById(R.id.buttonSubmit).performClick();
        // The message ends with the last digits of the stored mobile, 9847000001 for EZ1001.
        assertEquals("Your password has been sent to your mobile number ending in 001", waitForToast());
    }

    @Test
    public void contactUsSendsTheMessage() {
        MainActivity activity = startWelcome();
        activity.findViewById(R.id.textViewContactUs).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ContactFormActivity contact = Robolectric.buildActivity(ContactFormActivity.class, intent).setup().get();
        ((TextView) contact.findViewById(R.id.editTextName)).setText("Meera");
        contact.findViewById(R.id.buttonSubmit).performClick();
        // With only the name filled, the first missing field reported is the mobile.
        assertEquals("Enter your mobile", waitForToast());
        ((TextView) contact.findViewById(R.id.editTextMobile)).setText("9847011111");
        ((TextView) contact.findViewById(R.id.editTextMessage)).setText("Please call me");
        // Cleared so that waitForToast returns the reply to the second submit; on success the form
        // also finishes.
        ShadowToast.reset();
        contact.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Thank you, we will contact you soon", waitForToast());
        assertTrue(contact.isFinishing());
    }
}
