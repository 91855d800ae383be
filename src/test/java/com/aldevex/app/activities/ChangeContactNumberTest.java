/*
 * Checks the contact-number change screen. The tests cover the current numbers read from the stub
 * member record, the country-code popup sliding in and out, a successful change, a change refused
 * because the stored number differs, and the check for a missing code. openPicker pauses the
 * Choreographer so the popup's starting offset can be seen before any frame runs. It then resumes
 * frames and idles so the slide can finish at zero. After a submit, the test reads the stub's
 * members map to see what the server stored.
 */
package com.aldevex.app.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.MemberSession.logIn;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class ChangeContactNumberTest {

    /**
     * The pause must come before the click: if frames ran first, the translation could already
     * have moved off popupOffset when the test checks it.
     */
    private static void openPicker(ChangeContactNumber activity, LinearLayout popup) {
        ShadowChoreographer.setPaused(true); // no animation frame until the clock moves
        activity.findViewById(R.id.textViewNewMobileCode).performClick();
        waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals(activity.popupOffset, popup.getTranslationX(), 0f); // slides in from off-screen
        ShadowChoreographer.setPaused(false);
        // Here 400 ms of idling is enough for the slide to reach translation 0, as the next
        // assertion checks.
        idleFor(400);
        assertEquals(0f, popup.getTranslationX(), 0f);
    }

    @Test
    public void pickCodeAndChangeNumber() throws Exception {
        StubData data = logIn("EZ1001");
        ChangeContactNumber activity = Robolectric.buildActivity(ChangeContactNumber.class).setup().get();
        assertEquals("+91 9847000001", text((TextView) activity.findViewById(R.id.textViewCurrentMobileNumber)));
        assertEquals("04842000001", text((TextView) activity.findViewById(R.id.textViewCurrentLandlineNumber)));
        LinearLayout popup = activity.findViewById(R.id.linearLayoutPopup);
        assertEquals(View.GONE, popup.getVisibility());

        openPicker(activity, popup);
        ListView codes = (ListView) popup.getChildAt(0);
        // The item is clicked with the row the adapter builds for position 1, which the later text
        // check shows is the +971 entry.
        codes.performItemClick(codes.getAdapter().getView(1, null, codes), 1, 1);
        idleFor(400);
        // Picking a code starts the slide-out, and after the idle the popup is gone and the picked
        // label shows in the code field.
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals("United Arab Emirates (+971)", text((TextView) activity.findViewById(R.id.textViewNewMobileCode)));

        openPicker(activity, popup);
        // With the popup open, back closes the popup instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, popup.getVisibility()); // sliding out
        idleFor(400);
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(activity.isFinishing());

        ((TextView) activity.findViewById(R.id.editTextNewMobileNumber)).setText("501234567");
        activity.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Your contact numbers have been changed", waitForToast());
        JSONObject member = data.members.get("EZ1001");
        // The three stored fields are joined into one string, so a single assertion checks the
        // code, the new mobile and the kept landline.
        assertEquals("+971 501234567 04842000001", member.getString("user_mobile_code") + " "
                + member.getString("user_mobile_no") + " " + member.getString("user_landline_phone"));
    }

    @Test
    public void currentNumbersThatNoLongerMatchAreRefused() throws Exception {
        StubData data = logIn("EZ1001");
        // Changing the stored mobile makes the current number the screen sends no longer match, so
        // the server refuses the change and the landline stays unchanged.
        data.members.get("EZ1001").put("user_mobile_no", "9847000099");
        ChangeContactNumber activity = Robolectric.buildActivity(ChangeContactNumber.class).setup().get();
        activity.findViewById(R.id.textViewNewMobileCode).performClick();
        // No Choreographer pause here, so the test waits on the activity's popupVisible flag
        // instead of checking the offset.
        waitUntil(() -> activity.popupVisible);
        ListView codes = (ListView) ((LinearLayout) activity.findViewById(R.id.linearLayoutPopup)).getChildAt(0);
        // A null view with position 0 is enough to pick the first code.
        codes.performItemClick(null, 0, 0);
        ((TextView) activity.findViewById(R.id.editTextNewLandlineNumber)).setText("04842999999");
        activity.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(activity.getString(R.string.dummy_error_try_again), waitForToast());
        assertEquals("04842000001", data.members.get("EZ1001").getString("user_landline_phone"));
    }

    @Test
    public void submitWithoutAPickedCodeAsksForOne() {
        logIn("EZ1001");
        ChangeContactNumber activity = Robolectric.buildActivity(ChangeContactNumber.class).setup().get();
        ((TextView) activity.findViewById(R.id.editTextNewMobileNumber)).setText("501234567");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // The toast is read at once without waiting: the missing code is caught before any
        // request, and no progress dialog is ever shown.
        assertEquals(activity.getString(R.string.reg_frag_2_toast_set_user_mobile_code), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
    }
}
