/*
 * Robolectric tests for page 3 of registration, the personal-details page, driven through the
 * static FormDriver helpers. Each test starts with a fresh member who has finished step 2 and
 * opens RegistrationActivity on this page. They check which fields a pick shows or hides, which
 * lists depend on an earlier pick, and the order of the missing-field toasts. They also check what
 * the stub server stores once the page is complete, and that a saved page reopens filled through
 * ViewProfileActivity.
 */
package app.registration;

import android.content.Intent;
import android.view.View;

import com.aldevex.app.ViewProfileActivity;
import com.aldevex.app.activities.RegistrationActivity;
import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static app.registration.FormDriver.*;
import static org.junit.Assert.*;
import static testsupport.TestSupport.waitUntil;

/**
 * All four tests run in Robolectric's simulated Android, so clicks, toasts and started activities
 * are observed without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationPage3Test {

    /**
     * Id of the member created in setUp; the save test reads that member back to check the stored
     * fields.
     */
    private String userId;
    private RegistrationActivity activity;

    @Before
    public void setUp() {
        // connect comes first, so the member that memberAtStep creates exists before the activity
        // loads its data.
        connect();
        // The member has completed step 2, so the activity opens on page 3; a full submit moves it
        // to page 4 and register_step to "3".
        userId = memberAtStep(2);
        activity = start(RegistrationActivity.class, null, R.id.textViewUserHeight);
    }

    /**
     * Shorthand for the visibility checks, since most assertions here are about fields that appear
     * or vanish.
     */
    private int visibility(int id) {
        return view(activity, id).getVisibility();
    }

    @Test
    public void singleAndMultiPicksAndTheFieldsTheyShowOrHide() {
        assertEquals("an empty multi pick keeps its placeholder", activity.getString(R.string.reg_label_user_education), text(activity, R.id.textViewUserEducation));
        assertEquals("no social status for a groom", View.GONE, visibility(R.id.textViewUserSocialStatus));
        assertEquals(Arrays.asList("Unmarried", "Widower", "Divorced", "Separated"), optionsOf(activity, R.id.textViewUserMaritalStatus));
        // Only the married-before statuses ask about children: "Unmarried" leaves the children
        // picker gone and "Divorced" shows it together with its label.
        pick(activity, R.id.textViewUserMaritalStatus, "Unmarried");
        assertEquals(View.GONE, visibility(R.id.textViewUserHaveChildren));
        pick(activity, R.id.textViewUserMaritalStatus, "Divorced");
        assertEquals(View.VISIBLE, visibility(R.id.textViewUserHaveChildren));
        assertEquals(View.VISIBLE, visibility(R.id.textViewLabelUserHaveChildren));

        // "Physically Challenged" reveals a free-text description box and "Normal" hides it again.
        pick(activity, R.id.textViewUserPhysicalStatus, "Physically Challenged");
        assertEquals(View.VISIBLE, visibility(R.id.editTextUserDisabledDescription));
        pick(activity, R.id.textViewUserPhysicalStatus, "Normal");
        assertEquals(View.GONE, visibility(R.id.editTextUserDisabledDescription));

        pick(activity, R.id.textViewUserEducation, "B.Tech", "MBA");
        assertEquals("B.Tech, MBA", text(activity, R.id.textViewUserEducation));
        // the list opens with the earlier picks ticked; the new selection replaces the old one
        pick(activity, R.id.textViewUserEducation, "MBA", "M.Tech");
        // The list opened with B.Tech and MBA ticked; picking MBA again unticks it and M.Tech is
        // added, so the kept order is B.Tech then M.Tech.
        assertEquals("B.Tech, M.Tech", text(activity, R.id.textViewUserEducation));
        pick(activity, R.id.textViewLanguage, "Malayalam", "English");
        assertEquals("Malayalam, English", text(activity, R.id.textViewLanguage));
    }

    @Test
    public void workingStateNeedsACountryAndRaasiAStar() {
        // Before any country is chosen, tapping the state field only returns a prompt for the
        // country; the raasi field likewise asks for the star first.
        assertEquals("Working country", click(activity, R.id.textViewUserWorkingState));
        assertEquals("Star", click(activity, R.id.textViewRaasiName));
        pick(activity, R.id.textViewUserWorkingCountry, "United Arab Emirates");
        // The state list comes from the chosen country: the United Arab Emirates gives three
        // emirates.
        assertEquals(Arrays.asList("Dubai", "Abu Dhabi", "Sharjah"), optionsOf(activity, R.id.textViewUserWorkingState));
        pick(activity, R.id.textViewUserWorkingState, "Dubai");
        pick(activity, R.id.textViewUserWorkingCountry, "India");
        assertEquals("a new country resets the state", "Working state", text(activity, R.id.textViewUserWorkingState));
        pick(activity, R.id.textViewStarName, "Makayiram");
        // The star narrows the raasi list: Makayiram gives exactly Edavam and Mithunam.
        assertEquals(Arrays.asList("Edavam", "Mithunam"), optionsOf(activity, R.id.textViewRaasiName));
    }

    @Test
    public void missingFieldsToastInOrderAndAFullPageSavesWithItsArrays() {
        // Each submit stops at the first empty required field, so the toasts arrive in a fixed
        // order and each pick moves the check one field on.
        assertEquals("Select your marital status", submitForToast(activity));
        pick(activity, R.id.textViewUserMaritalStatus, "Widower");
        // "Widower" makes the children count required, so this toast appears only because of the
        // previous pick.
        assertEquals("Set number of children", submitForToast(activity));
        pick(activity, R.id.textViewUserHaveChildren, "No children");
        assertEquals("Select your height", submitForToast(activity));
        pick(activity, R.id.textViewUserHeight, "5ft 9in - 175cm");
        assertEquals("Select your body type", submitForToast(activity));
        pick(activity, R.id.textViewUserBodyType, "Athletic");
        assertEquals("Select your complexion", submitForToast(activity));
        pick(activity, R.id.textViewUserComplexion, "Wheatish");
        assertEquals("Select your education level", submitForToast(activity));
        pick(activity, R.id.textViewUserEducationLevel, "Post Graduate");
        assertEquals("Select your education", submitForToast(activity));
        pick(activity, R.id.textViewUserEducation, "B.Tech", "M.Tech");
        assertEquals("Enter your education in detail", submitForToast(activity));
        type(activity, R.id.editTextUserEducationInDetail, "M.Tech in Structural Engineering");
        assertEquals("Select where you are employed", submitForToast(activity));
        pick(activity, R.id.textViewUserEmployedIn, "Government");
        assertEquals("Select your occupation", submitForToast(activity));
        pick(activity, R.id.textViewUserOccupation, "Engineer");
        // Language and the disability fields raise no toast of their own in this sequence; they
        // are filled so their saved values can be checked.
        pick(activity, R.id.textViewLanguage, "Malayalam", "Hindi");
        pick(activity, R.id.textViewUserPhysicalStatus, "Physically Challenged");
        type(activity, R.id.editTextUserDisabledDescription, "Partial hearing loss");

        // The save is asynchronous: the wait holds until the activity reports page 4 and that
        // page's first field has been inflated.
        activity.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> activity.getPage() == 4 && activity.findViewById(R.id.textViewUserPartnerAgeFrom) != null);
        JSONObject member = member(userId);
        assertEquals("3", member.optString("register_step"));
        // Stored values differ from the labels shown: "Widower" is saved as "Widowed", and "5ft
        // 9in - 175cm" is saved as "175".
        assertEquals("Widowed", member.optString("user_marital_status"));
        assertEquals("175", member.optString("user_height"));
        // Multi picks are stored as JSON arrays in the order shown, not as the comma-joined text
        // of the field.
        assertEquals("[\"B.Tech\",\"M.Tech\"]", member.optJSONArray("user_education").toString());
        assertEquals("[\"Malayalam\",\"Hindi\"]", member.optJSONArray("user_language_known").toString());
        assertEquals("Partial hearing loss", member.optString("user_disabled_description"));
        // Tab 2 of ViewProfileActivity reopens page 3 for editing; the description comes back
        // visible because the saved physical status still needs it.
        RegistrationActivity edit = start(ViewProfileActivity.class, new Intent().putExtra("tab", 2), R.id.textViewUserHeight);
        assertEquals("Partial hearing loss", text(edit, R.id.editTextUserDisabledDescription));
        assertEquals(View.VISIBLE, view(edit, R.id.editTextUserDisabledDescription).getVisibility());
    }

    @Test
    public void aSavedPageComesBackFilled() {
        connect();
        // This test uses the seeded member EZ1001 rather than the member from setUp, because it
        // needs a page that is already saved.
        logIn("EZ1001", "anitha123");
        RegistrationActivity edit = start(ViewProfileActivity.class, new Intent().putExtra("tab", 2), R.id.textViewUserHeight);
        assertEquals("Unmarried", text(edit, R.id.textViewUserMaritalStatus));
        // A saved "Unmarried" status keeps the children picker hidden on reload, just as a fresh
        // pick does.
        assertEquals(View.GONE, view(edit, R.id.textViewUserHaveChildren).getVisibility());
        assertEquals("a bride has the social status", View.VISIBLE, view(edit, R.id.textViewUserSocialStatus).getVisibility());
        // Height comes back as the full label, so the stored centimetres are mapped back to their
        // list entry.
        assertEquals("5ft 3in - 160cm", text(edit, R.id.textViewUserHeight));
        assertEquals("B.Tech", text(edit, R.id.textViewUserEducation));
        assertEquals("Malayalam, English", text(edit, R.id.textViewLanguage));
        assertEquals("Aswathi", text(edit, R.id.textViewStarName));
        assertEquals("Medam", text(edit, R.id.textViewRaasiName));
    }
}
