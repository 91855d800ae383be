/*
 * Robolectric tests for page 4 of registration, the partner-preferences page, and for the edit
 * path that ViewProfileActivity.Navigator.openTab leads to. They check the pickers that depend on
 * one another (age-to on age-from, state and location on country), the required-field toasts, and
 * the terms checkbox. They also check that the final submit finishes the activity and opens
 * HomeTabbedList. In the edit case the same page saves in place, and both the stub server and
 * LocalDataStore then hold the new values.
 */
package app.registration;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aldevex.app.ViewProfileActivity;
import com.aldevex.app.activities.HomeTabbedList;
import com.aldevex.app.activities.RegistrationActivity;
import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import storage.LocalDataStore;

import static app.registration.FormDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.waitUntil;

/** Page 4 (partner preferences): the last registration page, and the page a member edits through openTab. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationPage4Test {

    @Before
    public void setUp() {
        // Only the connection is shared; each test sets up its own member, because one needs a
        // member at step 3 and another logs in as an existing one.
        connect();
    }

    @Test
    public void ageToFollowsAgeFromAndLocationFollowsCountryAndState() {
        memberAtStep(3);
        RegistrationActivity activity = start(RegistrationActivity.class, null, R.id.textViewUserPartnerAgeFrom);
        // Country and state start filled with India and Kerala, so a new member needs to pick only
        // a location.
        assertEquals("India", text(activity, R.id.textViewUserPartnerCountry));
        assertEquals("Kerala", text(activity, R.id.textViewUserPartnerState));

        pick(activity, R.id.textViewUserPartnerAgeFrom, "25");
        List<String> ages = optionsOf(activity, R.id.textViewUserPartnerAgeTo);
        // The age-to list begins at the chosen age-from, 25 here, and runs up to 60, so an upper
        // bound below the lower one cannot be picked.
        assertEquals("25", ages.get(0));
        assertEquals("60", ages.get(ages.size() - 1));
        pick(activity, R.id.textViewUserPartnerAgeTo, "30");
        pick(activity, R.id.textViewUserPartnerAgeFrom, "27");
        assertEquals("a new age-from resets age-to", "Age to", text(activity, R.id.textViewUserPartnerAgeTo));

        pick(activity, R.id.textViewUserPartnerLocation, "Ernakulam", "Thrissur");
        assertEquals("Ernakulam, Thrissur", text(activity, R.id.textViewUserPartnerLocation));
        // Changing the country clears both the state and the chosen locations, since they belonged
        // to the old country.
        pick(activity, R.id.textViewUserPartnerCountry, "Qatar");
        assertEquals("Partner state", text(activity, R.id.textViewUserPartnerState));
        assertEquals("Partner location", text(activity, R.id.textViewUserPartnerLocation));
        // With no state chosen, the location field answers with a prompt instead of a list.
        assertEquals("Set state", click(activity, R.id.textViewUserPartnerLocation));
        assertEquals(Arrays.asList("Doha"), optionsOf(activity, R.id.textViewUserPartnerState));
    }

    @Test
    public void missingFieldsToastTheTermsMustBeTickedAndTheLastPageOpensHome() {
        String userId = memberAtStep(3);
        RegistrationActivity activity = start(RegistrationActivity.class, null, R.id.textViewUserPartnerAgeFrom);
        // The toasts follow the page's field order: age from, age to, marital status, location,
        // then the terms.
        assertEquals("Select the partner's age from", submitForToast(activity));
        pick(activity, R.id.textViewUserPartnerAgeFrom, "22");
        assertEquals("Select the partner's age to", submitForToast(activity));
        pick(activity, R.id.textViewUserPartnerAgeTo, "29");
        assertEquals("Select the partner's marital status", submitForToast(activity));
        pick(activity, R.id.textViewUserPartnerMaritalStatus, "Unmarried");
        assertEquals("Select the partner's location", submitForToast(activity));
        pick(activity, R.id.textViewUserPartnerLocation, "Kozhikode");
        assertEquals("Accept the terms and conditions to continue", submitForToast(activity));
        view(activity, R.id.checkBoxTerms).performClick();

        activity.findViewById(R.id.buttonSubmit).performClick();
        // The last registration page finishes the activity and starts HomeTabbedList instead of
        // moving to another page.
        waitUntil(activity::isFinishing);
        assertEquals(HomeTabbedList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONObject member = member(userId);
        assertEquals("4", member.optString("register_step"));
        assertEquals("[\"Kozhikode\"]", member.optJSONArray("user_partner_location").toString());
        // The state was never picked, so the stored "Kerala" is the page's default, and the single
        // location is still saved as an array.
        assertEquals("Kerala", member.optString("user_partner_state"));
    }

    @Test
    public void aMemberEditsThePartnerPreferencesThroughOpenTab() {
        logIn("EZ1001", "anitha123");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // openTab only builds and starts an intent from home; the test catches that intent and
        // starts ViewProfileActivity with it. Tab 3 lands on page 4, one above the tab index.
        ViewProfileActivity.Navigator.openTab(home, 3);
        Intent intent = shadowOf(home).getNextStartedActivity();
        RegistrationActivity edit = start(ViewProfileActivity.class, intent, R.id.textViewUserPartnerAgeFrom);
        assertEquals(4, edit.getPage());
        assertEquals("24", text(edit, R.id.textViewUserPartnerAgeFrom));
        assertEquals("32", text(edit, R.id.textViewUserPartnerAgeTo));
        assertEquals("4ft 11in - 150cm", text(edit, R.id.textViewUserPartnerHeightFrom));
        assertEquals("Unmarried", text(edit, R.id.textViewUserPartnerMaritalStatus));
        assertEquals("B.Tech, MBBS", text(edit, R.id.textViewUserPartnerEducation));
        assertEquals("Ernakulam, Thrissur", text(edit, R.id.textViewUserPartnerLocation));
        // Once the terms are accepted they are not asked for again, so submit on the edit path
        // needs no tick.
        assertEquals("the terms were accepted at registration", View.GONE, view(edit, R.id.checkBoxTerms).getVisibility());

        pick(edit, R.id.textViewUserPartnerAgeFrom, "26");
        pick(edit, R.id.textViewUserPartnerAgeTo, "34");
        // In edit mode submit saves and stays on the page with a toast, and register_step remains
        // "4".
        assertEquals("Your details have been saved", submitForToast(edit));
        JSONObject member = member("EZ1001");
        assertEquals("26", member.optString("user_partner_age_from"));
        assertEquals("34", member.optString("user_partner_age_to"));
        assertEquals("[\"Ernakulam\",\"Thrissur\"]", member.optJSONArray("user_partner_location").toString());
        assertEquals("4", member.optString("register_step"));
        // The locally stored user JSON is updated too, so screens reading LocalDataStore see the
        // new age without another fetch.
        assertTrue("the stored details follow the save",
                LocalDataStore.getInstance(edit).getUserData().contains("\"user_partner_age_from\":\"26\""));
    }
}
