/*
 * Drives the buzzer OTP screen under Robolectric against the stub server. Each test logs in a stub
 * member with logIn, then builds the activity. Most tests go through open, which returns only once
 * buzzerData has loaded. sendToFirstNumber covers choosing a number and sending the code, and
 * assertOpensHome covers the exit to HomeTabbedList. The tests move time forward with idleFor, so
 * the 30-second resend countdown can be checked second by second.
 */
package com.aldevex.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.aldevex.app.AppPreferences;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MemberSession.logIn;
import static testsupport.MemberSession.startApp;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class BuzzerOTPActivityTest {

    /**
     * Views are read only after buzzerData is non-null, so every assertion sees the loaded screen;
     * failedLoadSaysSo builds the activity itself instead of calling this.
     */
    private static BuzzerOTPActivity open() {
        BuzzerOTPActivity activity = Robolectric.buildActivity(BuzzerOTPActivity.class).setup().get();
        waitUntil(() -> activity.buzzerData != null);
        return activity;
    }

    /** Picks the first listed number and sends the OTP to it. */
    private static String sendToFirstNumber(BuzzerOTPActivity activity) {
        // Child 0 is the number the first test expects the OTP to go to; the returned toast text
        // names that number.
        RadioGroup numbers = activity.findViewById(R.id.radioGroupNumbers);
        numbers.getChildAt(0).performClick();
        activity.sendOtpButton.performClick();
        return waitForToast();
    }

    /**
     * Call this only after the action that finishes the activity: getNextStartedActivity takes the
     * intent off the application's queue, so a second call would not see it again.
     */
    private static void assertOpensHome(BuzzerOTPActivity activity) {
        waitUntil(activity::isFinishing);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeTabbedList.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void startWithAnAnsweredBuzzerOpensTheOtpCheckUntilTheRightCodeIsSent() throws Exception {
        // The StubData kept here is read later for the code the stub stored; startApp(null, null)
        // returns the class name of the screen the app routes this member to.
        StubData data = logIn("EZ1006");
        assertEquals(BuzzerOTPActivity.class.getName(), startApp(null, null));
        BuzzerOTPActivity activity = open();
        RadioGroup numbers = activity.findViewById(R.id.radioGroupNumbers);
        // Before any send, the group lists two numbers, and both the skip button and the verify
        // frame stay hidden.
        assertEquals(2, numbers.getChildCount());
        assertEquals("04842000006", text((TextView) numbers.getChildAt(1)));
        assertEquals(View.GONE, activity.skipButton.getVisibility());
        assertEquals(View.GONE, activity.verifyFrame.getVisibility());

        assertEquals("OTP sent to 9847000006", sendToFirstNumber(activity));
        assertEquals("9847000006", text(activity.selectedNumberField));
        assertEquals(View.VISIBLE, activity.verifyFrame.getVisibility());
        // Sending fills the selected number, shows the verify frame and starts the timer at its
        // full 30 seconds.
        assertEquals("Request to resend OTP in 30s", text(activity.timerText));

        activity.otpField.setText("0000");
        activity.verifyButton.performClick();
        // This waits on the latest toast's text itself, because the toast from sending is already
        // present.
        waitUntil(() -> "The OTP is not correct".equals(ShadowToast.getTextOfLatestToast()));

        // The first "otps" row for EZ1006 holds the code the stub expects.
        activity.otpField.setText(data.find("otps", "user_id", "EZ1006").get(0).getString("otp"));
        activity.verifyButton.performClick();
        assertOpensHome(activity);
        // A second start now routes straight home, so the verified state outlives the activity.
        assertEquals(HomeTabbedList.class.getName(), startApp(null, null));
    }

    @Test
    public void resendWaitsThirtySeconds() {
        logIn("EZ1001");
        BuzzerOTPActivity activity = open();
        sendToFirstNumber(activity);
        Button send = activity.sendOtpButton;
        // While the countdown runs, the send button is relabelled and disabled.
        assertFalse(send.isEnabled());
        assertEquals("Resend OTP", text(send));
        // Worked times: after 1000 ms the text shows 29s; after 28000 ms more (29000 in all) it
        // shows 1s and the button is still off; at 30000 ms the text is empty and the button is
        // enabled.
        idleFor(1000);
        assertEquals("Request to resend OTP in 29s", text(activity.timerText));
        idleFor(28000);
        assertEquals("Request to resend OTP in 1s", text(activity.timerText));
        assertFalse(send.isEnabled());
        idleFor(1000);
        assertEquals("", text(activity.timerText));
        assertTrue(send.isEnabled());
    }

    @Test
    public void skipWhereMessageIsNotRequired() {
        logIn("EZ1002");
        BuzzerOTPActivity activity = open();
        // For EZ1002 the skip button is visible at once, with no OTP step needed.
        assertEquals(View.VISIBLE, activity.skipButton.getVisibility());
        activity.skipButton.performClick();
        assertOpensHome(activity);
    }

    @Test
    public void failedLoadSaysSo() {
        logIn("EZ1001");
        // Pointing base_url where nothing answers makes the load fail, so the test expects the
        // generic try-again toast instead of a loaded list.
        AppPreferences.getInstance().putString("base_url", "http://127.0.0.1:1/"); // no server there
        BuzzerOTPActivity activity = Robolectric.buildActivity(BuzzerOTPActivity.class).setup().get();
        assertEquals(activity.getString(R.string.dummy_error_try_again), waitForToast());
    }
}
