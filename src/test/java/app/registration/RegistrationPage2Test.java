/*
 * Tests registration page 2 under Robolectric for a member whom FormDriver created up to step 1.
 * The native location lists cascade from country to state to district to city, and a state without
 * districts switches the district and city to typed fields. A verified contact hides the landline.
 * Empty fields fail in form order until a full page saves and page 3 appears, and a saved page
 * reopens filled from the profile screen. setUp waits until the native state shows its loaded
 * default before any test runs.
 */
package app.registration;

import android.content.Intent;
import android.view.View;

import com.aldevex.app.ViewProfileActivity;
import com.aldevex.app.activities.RegistrationActivity;
import com.ezhavamangalyam.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import storage.LocalDataStore;
import stubserver.StubServer;

import static app.registration.FormDriver.*;
import static org.junit.Assert.*;
import static testsupport.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPage2Test {

    /**
     * The id of the member created by memberAtStep, who is stored in this test's stub data at step
     * 1.
     */
    private String userId;
    private RegistrationActivity activity;

    @Before
    public void setUp() {
        connect();
        userId = memberAtStep(1);
        // Started with no intent while the session is at step 1, it shows page 2, whose native
        // state defaults to Kerala once its data has loaded.
        activity = start(RegistrationActivity.class, null, R.id.textViewUserNativeState);
        waitUntil(() -> text(activity, R.id.textViewUserNativeState).equals("Kerala"));
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return view(activity, id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void locationCascadesFromTheDefaultsAndAStateWithoutDistrictsShowsTheTypedFields() {
        assertEquals("India", text(activity, R.id.textViewUserCountryLivingIn));
        assertEquals("Mobile Number", text(activity, R.id.textViewUserPreferredPhone));
        assertEquals("India (+91)", text(activity, R.id.textViewUserMobileCode));
        // Clicking the city before a district is chosen gives a toast naming the district field,
        // and no list opens.
        assertEquals("the city needs a district first", "Native district", click(activity, R.id.textViewUserNativeCity));

        pick(activity, R.id.textViewUserNativeDistrict, "Ernakulam");
        assertEquals(Arrays.asList("Kochi", "Aluva", "Perumbavoor"), optionsOf(activity, R.id.textViewUserNativeCity));
        pick(activity, R.id.textViewUserNativeCity, "Kochi");

        // Picking a state without district options resets the district and swaps both the district
        // and city pickers for text fields. The wait covers the load that follows the pick.
        pick(activity, R.id.textViewUserNativeState, "Delhi");
        assertEquals("a new state resets the district", "Native district", text(activity, R.id.textViewUserNativeDistrict));
        waitUntil(() -> shown(R.id.editTextUserNativeDistrict));
        assertFalse(shown(R.id.textViewUserNativeDistrict));
        assertTrue(shown(R.id.editTextUserNativeCity));
        assertFalse(shown(R.id.textViewUserNativeCity));

        pick(activity, R.id.textViewUserNativeState, "Kerala");
        assertTrue(shown(R.id.textViewUserNativeDistrict));
        assertFalse(shown(R.id.editTextUserNativeDistrict));
        // The wait makes sure the state's districts are stored locally before one is picked. The
        // district picked here has no cities, so only the city becomes a typed field.
        waitUntil(() -> LocalDataStore.getInstance(activity).getValue("user_native_district").contains("Wayanad"));
        pick(activity, R.id.textViewUserNativeDistrict, "Wayanad");
        waitUntil(() -> shown(R.id.editTextUserNativeCity));
        assertTrue("a district without cities keeps its list", shown(R.id.textViewUserNativeDistrict));
    }

    @Test
    public void aPickedCountryPicksNoStateAndAnEmptyCountryListKeepsTheField() throws Exception {
        // Picking a country loads its states locally, and the wait looks for one of them, but the
        // native state stays at its placeholder.
        pick(activity, R.id.textViewUserCountryLivingIn, "United Arab Emirates");
        waitUntil(() -> LocalDataStore.getInstance(activity).getValue("user_native_state").contains("Dubai"));
        assertEquals("Native state", text(activity, R.id.textViewUserNativeState));

        // The server data's locations list is emptied in place, so the next screen loads no
        // countries, yet the country field must still be shown.
        JSONArray places = StubServer.start().data().list("locations");
        while (places.length() > 0) {
            places.remove(0);
        }
        RegistrationActivity noPlaces = start(RegistrationActivity.class, null, R.id.textViewUserCountryLivingIn);
        waitUntil(() -> LocalDataStore.getInstance(noPlaces).getValue("user_country_living_in").isEmpty());
        assertEquals(View.VISIBLE, view(noPlaces, R.id.textViewUserCountryLivingIn).getVisibility());
    }

    @Test
    public void aVerifiedContactIsNotAskedForItsHiddenLandline() throws Exception {
        // The contact is marked verified and the member logs in again so the session carries the
        // flag. The landline field is then gone, and the next failing check is the contact person.
        member(userId).put("user_contact_verifi_status", "1");
        logIn(userId, "secret1");
        RegistrationActivity verified = start(RegistrationActivity.class, null, R.id.textViewUserNativeState);
        waitUntil(() -> text(verified, R.id.textViewUserNativeState).equals("Kerala"));
        assertEquals(View.GONE, view(verified, R.id.editTextUserLandlinePhone).getVisibility());
        pick(verified, R.id.textViewUserNativeDistrict, "Thrissur");
        pick(verified, R.id.textViewUserNativeCity, "Guruvayur");
        assertEquals("Enter the contact person", submitForToast(verified));
    }

    @Test
    public void missingFieldsToastInOrderAndAFullPageSavesAndShowsPage3() {
        assertEquals("Select or enter your native district", submitForToast(activity));
        pick(activity, R.id.textViewUserNativeDistrict, "Thrissur");
        assertEquals("Select or enter your native city", submitForToast(activity));
        pick(activity, R.id.textViewUserNativeCity, "Guruvayur");
        assertEquals("Enter your landline number", submitForToast(activity));
        type(activity, R.id.editTextUserLandlinePhone, "04872555000");
        assertEquals("Enter the contact person", submitForToast(activity));
        type(activity, R.id.editTextUserContactPerson, "Mother");
        assertEquals("Enter your address", submitForToast(activity));
        type(activity, R.id.editTextUserAddress1, "Kizhakkethil House");
        assertEquals("Enter your city", submitForToast(activity));
        type(activity, R.id.editTextUserCity, "Guruvayur");
        assertEquals("Enter your state", submitForToast(activity));
        type(activity, R.id.editTextUserState, "Kerala");
        assertEquals("Select your country", submitForToast(activity));
        pick(activity, R.id.textViewUserCountry, "India");
        assertEquals("Select your family status", submitForToast(activity));
        pick(activity, R.id.textViewUserFamilyStatus, "Middle Class");
        assertEquals("Select your religious interest", submitForToast(activity));
        pick(activity, R.id.textViewUserReligiousInterest, "Moderate");
        pick(activity, R.id.textViewUserBrothers, "2");
        // After 2 brothers are picked, the married count offers only 0 through 2.
        assertEquals(Arrays.asList("0", "1", "2"), optionsOf(activity, R.id.textViewUserBrothersMarried));
        pick(activity, R.id.textViewUserBrothersMarried, "1");

        activity.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> activity.getPage() == 3 && activity.findViewById(R.id.textViewUserHeight) != null);
        JSONObject member = member(userId);
        assertEquals("2", member.optString("register_step"));
        assertEquals("Guruvayur", member.optString("user_native_city"));
        assertEquals("Thrissur", member.optString("user_native_district"));
        // The mobile number came from page 1 through memberAtStep, and the preferred phone is the
        // default shown when the page loaded.
        assertEquals("9800012345", member.optString("user_mobile_no"));
        assertEquals("Mobile Number", member.optString("user_preferred_phone"));
        assertEquals("1", member.optString("user_brothers_married"));
    }

    @Test
    public void aSavedPageComesBackFilledWithTheTypedDistrictOfAStateWithoutDistricts() {
        // Page 2 is saved directly with a state that has no district list, and the profile screen
        // is then opened on tab 1.
        post(2, "user_country_living_in", "India", "user_native_state", "Delhi", "user_native_district", "New Delhi",
                "user_native_city", "Dwarka", "user_country", "India", "user_family_status", "Rich", "user_landline_phone", "0112000");
        RegistrationActivity edit = start(ViewProfileActivity.class, new Intent().putExtra("tab", 1), R.id.editTextUserNativeDistrict);
        waitUntil(() -> text(edit, R.id.editTextUserNativeDistrict).equals("New Delhi"));
        assertEquals("Dwarka", text(edit, R.id.editTextUserNativeCity));
        // Since the saved state has no district list, the district and city come back in the typed
        // fields and the district picker stays hidden.
        assertEquals(View.GONE, view(edit, R.id.textViewUserNativeDistrict).getVisibility());
        assertEquals("Delhi", text(edit, R.id.textViewUserNativeState));
        assertEquals("Rich", text(edit, R.id.textViewUserFamilyStatus));
        assertEquals("0112000", text(edit, R.id.editTextUserLandlinePhone));
    }
}
