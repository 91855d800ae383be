/*
 * Robolectric tests for BuzzerActivity, the screen whose content comes from a buzzer record on the
 * stub server. Depending on that record it asks for phone numbers and a message, or for a tick on
 * a checkbox, before it finishes and opens HomeTabbedList. Helpers open the activity and wait for
 * its buzzerData, type into fields found by tag, and submit while expecting exactly one immediate
 * toast. The tests also cover the buzzer shown at login and the OTP screen that follows it, and
 * what an empty optional message leads to.
 */
package com.aldevex.app.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MemberSession.logIn;
import static testsupport.MemberSession.startApp;
import static testsupport.TestSupport.*;

/**
 * Each test gets its stub data from MemberSession, through logIn or startApp, before the activity
 * is built.
 */
@RunWith(RobolectricTestRunner.class)
public class BuzzerActivityTest {

    private static BuzzerActivity open() {
        BuzzerActivity activity = Robolectric.buildActivity(BuzzerActivity.class).setup().get();
        // The fields are built only after buzzerData arrives, so every helper and assertion
        // depends on this wait.
        waitUntil(() -> activity.buzzerData != null);
        return activity;
    }

    /** Taps submit and returns the toast it shows at once. */
    private static String submit(BuzzerActivity activity) {
        // The toast count before and after the click proves that validation ran at once and showed
        // one toast; a later async toast would fail the check.
        int toasts = ShadowToast.shownToastCount();
        activity.submitButton.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The form fields are generated at runtime and found by tag, so the tag strings must match the
     * keys in the buzzer data.
     */
    private static void type(BuzzerActivity activity, String tag, String value) {
        ((TextView) activity.container.findViewWithTag(tag)).setText(value);
    }

    private static void assertOpensHome(BuzzerActivity activity) {
        // A completed buzzer finishes this activity and starts HomeTabbedList.
        waitUntil(activity::isFinishing);
        assertEquals(HomeTabbedList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneAndMessageFormGatesThenSaves() throws Exception {
        StubData data = logIn("EZ1001");
        BuzzerActivity activity = open();
        assertEquals(View.VISIBLE, activity.phoneFrame.getVisibility());
        assertEquals(View.VISIBLE, activity.messageFrame.getVisibility());
        assertEquals(View.GONE, activity.understandCheckBox.getVisibility());
        assertEquals(View.GONE, activity.bannerImage.getVisibility());
        assertEquals("Keep your contact numbers up to date", text((TextView) activity.container.findViewWithTag("banner_code_eng")));
        // The saved mobile number from the member record is shown above the inputs.
        assertEquals("Current Mob: 9847000001", text(activity.mobileSavedText));

        assertEquals("Not a valid number", submit(activity));
        type(activity, "user_mobile_no", "9847000111");
        // A mobile number alone still fails, so both the mobile and the landline must be filled
        // before the message is checked.
        assertEquals("Not a valid number", submit(activity));
        type(activity, "user_landline_phone", "04842000111");
        assertEquals("Not a valid message", submit(activity));
        type(activity, "message", "Please call in the evening");
        activity.submitButton.performClick();
        assertOpensHome(activity);
        JSONObject member = data.members.get("EZ1001");
        // The save writes both numbers to the member record and the message to the buzzer's
        // bzr_reply.
        assertEquals("9847000111 04842000111", member.getString("user_mobile_no") + " " + member.getString("user_landline_phone"));
        assertEquals("Please call in the evening", data.find("buzzers", "user_id", "EZ1001").get(0).getString("bzr_reply"));
    }

    @Test
    public void logInOpensTheUnansweredBuzzerWhereTheCheckboxMustBeTickedAndTheNextStartTheOtpCheck() {
        freshServer();
        // Logging in as EZ1002 on a fresh server opens the buzzer before anything else, because
        // that member has an unanswered buzzer.
        assertEquals(BuzzerActivity.class.getName(), startApp("EZ1002", "rahul123"));
        BuzzerActivity activity = open();
        assertEquals(View.GONE, activity.phoneFrame.getVisibility());
        assertEquals(View.GONE, activity.messageFrame.getVisibility());
        waitForPhoto(activity.bannerImage, 0xFFFEC107); // buzzer_premium.jpg, amber
        assertEquals(View.GONE, activity.container.findViewWithTag("bzr_admin_message").getVisibility());
        // This buzzer shows only a banner and a checkbox, so submitting needs the tick and no
        // typed fields.
        assertEquals("You must accept to continue", submit(activity));
        ((CheckBox) activity.findViewById(R.id.checkedTextView)).setChecked(true);
        activity.submitButton.performClick();
        assertOpensHome(activity);
        // After the buzzer is accepted, the next app start goes to BuzzerOTPActivity.
        assertEquals(BuzzerOTPActivity.class.getName(), startApp(null, null));
    }

    @Test
    public void optionalMessageLeftEmptySavesNothing() throws Exception {
        StubData data = logIn("EZ1002");
        // Setting bzr_msg_disply to 1 on the stub record makes the message frame show for EZ1002's
        // buzzer.
        data.find("buzzers", "user_id", "EZ1002").get(0).put("bzr_msg_disply", 1);
        BuzzerActivity activity = open();
        assertEquals(View.VISIBLE, activity.messageFrame.getVisibility());
        activity.submitButton.performClick();
        // The empty message passes the local check, so the error comes later from the server
        // response and is awaited, not read at once.
        assertEquals("Something went wrong", waitForToast());
        assertFalse(activity.isFinishing());
        // After the failure the activity neither finishes nor starts another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
