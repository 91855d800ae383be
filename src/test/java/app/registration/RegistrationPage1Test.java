/*
 * Tests registration page 1 under Robolectric against the stub server, driven through FormDriver.
 * The tests cover the order in which empty fields are reported, a full registration that reaches
 * page 2 and can log in, and a mobile number the server rejects. They also cover the terms and
 * privacy links, and editing page 1 from the profile screen with and without the form lock. setUp
 * calls connect before each test, so every test starts on fresh stub data.
 */
package app.registration;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.ViewProfileActivity;
import com.aldevex.app.activities.MainActivity;
import com.aldevex.app.activities.RegistrationActivity;
import com.aldevex.app.activities.WebPage;
import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static app.registration.FormDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPage1Test {

    @Before
    public void setUp() {
        // connect must run before any FormDriver call that reaches the server, and it also clears
        // the option-dialog tracking left by the previous test.
        connect();
    }

    /** Register on the welcome screen opens RegistrationActivity, which shows page 1 to a new member. */
    private RegistrationActivity openFromWelcomeScreen() {
        // The welcome screen is waited for until its register button exists. The click's intent is
        // checked to target RegistrationActivity, and then that activity is started from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.buttonRegisterNav) != null);
        main.findViewById(R.id.buttonRegisterNav).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        return start(RegistrationActivity.class, intent, R.id.editTextUserName);
    }

    @Test
    public void emptyFieldsToastInFormOrderThenANewMemberRegistersAndCanLogIn() {
        RegistrationActivity activity = openFromWelcomeScreen();
        // Each submit shows only the first failing check, so filling one field at a time walks
        // through the checks in form order.
        assertEquals("Enter your name", submitForToast(activity));
        type(activity, R.id.editTextUserName, "Sreeja P");
        assertEquals("Select your gender", submitForToast(activity));
        // The age list is refused until a gender is chosen, and the click returns the gender toast
        // instead of opening it.
        assertEquals("the age list needs a gender first", "Select your gender", click(activity, R.id.textViewUserAge));
        click(activity, R.id.radioButtonMale);
        pick(activity, R.id.textViewUserAge, "30");
        // Switching gender after an age was picked puts the age field back to its placeholder, so
        // the age must be picked again.
        click(activity, R.id.radioButtonFemale);
        assertEquals("a new gender clears the age", "Age", text(activity, R.id.textViewUserAge));
        assertEquals("Select your age", submitForToast(activity));
        // Once the new gender is set, the first age offered is 18.
        assertEquals("18", optionsOf(activity, R.id.textViewUserAge).get(0));
        pick(activity, R.id.textViewUserAge, "24");
        assertEquals("Enter your mobile number", submitForToast(activity));
        type(activity, R.id.editTextUserMobileNumber, "9811122233");
        // A typed but malformed address fails the email check before the password is asked for.
        type(activity, R.id.editTextUserEmail, "sreeja@");
        assertEquals("Not a valid email", submitForToast(activity));
        type(activity, R.id.editTextUserEmail, "sreeja@example.com");
        assertEquals("Enter a password", submitForToast(activity));
        type(activity, R.id.editTextUserPassword, "sreeja99");
        assertEquals("Select your mother tongue", submitForToast(activity));
        pick(activity, R.id.textViewMotherTongue, "Malayalam");

        // With every field valid the submit goes to the server. The test waits until page 2 is
        // current and its native state field exists.
        activity.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> activity.getPage() == 2 && activity.findViewById(R.id.textViewUserNativeState) != null);
        String userId = AppPreferences.getInstance().getUserId();
        JSONObject member = member(userId);
        assertEquals("Sreeja P", member.optString("user_name"));
        assertEquals("female", member.optString("user_gender"));
        assertEquals("24", member.optString("user_age"));
        assertEquals("Malayalam", member.optString("user_mother_tongue"));
        // The stored step is 1 after page 1, and page 2 starts from the mobile number saved here.
        assertEquals("1", member.optString("register_step"));
        assertEquals("page 2 starts with the mobile number page 1 saved", "9811122233", text(activity, R.id.editTextUserMobileNo));

        // Logging in with the new mobile number and password must return the new member's id,
        // which shows the credentials were stored.
        String logIn = MainActivity.getUserApi().logIn(AppPreferences.getInstance().getFolderName(), "9811122233", "sreeja99", "both")
                .toBlocking().first();
        assertTrue(logIn, logIn.contains("\"user_id\":\"" + userId + "\""));
    }

    @Test
    public void aMobileNumberAlreadyRegisteredShowsTheServersReason() {
        // Started with no intent and no session, so page 1 is shown empty.
        RegistrationActivity activity = start(RegistrationActivity.class, null, R.id.editTextUserName);
        type(activity, R.id.editTextUserName, "Anitha");
        click(activity, R.id.radioButtonFemale);
        pick(activity, R.id.textViewUserAge, "26");
        type(activity, R.id.editTextUserMobileNumber, "9847000001");
        type(activity, R.id.editTextUserPassword, "x");
        pick(activity, R.id.textViewMotherTongue, "Tamil");
        // The mobile number already belongs to a stub member, so the server refuses the save. Its
        // reason appears as the toast, and the activity stays on page 1.
        assertEquals("A member with this mobile number or email is already registered", submitForToast(activity));
        assertEquals(1, activity.getPage());
    }

    @Test
    public void theTermsAndPrivacyLinksOpenTheSitesPagesInWebPage() {
        RegistrationActivity activity = start(RegistrationActivity.class, null, R.id.tv_privacy);
        TextView links = view(activity, R.id.tv_privacy);
        Spanned text = (Spanned) links.getText();
        String[] pages = {"mobile/terms_of_use.php", "mobile/privacy_policy.php"};
        // Each link's spans are looked up at its first character: 0 for the terms link and the
        // start of the word Privacy for the other.
        int[] linkStarts = {0, text.toString().indexOf("Privacy")};
        for (int i = 0; i < pages.length; i++) {
            // each link also carries a URLSpan (a ClickableSpan too); the app's own span opens WebPage
            for (ClickableSpan span : text.getSpans(linkStarts[i], linkStarts[i] + 1, ClickableSpan.class)) {
                if (!(span instanceof URLSpan)) {
                    span.onClick(links);
                }
            }
            // The link's intent opens WebPage, whose content view holds the WebView as its first
            // child. Its last loaded URL must be the base URL plus the page path.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebPage page = Robolectric.buildActivity(WebPage.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(AppPreferences.getInstance().getBaseUrl() + pages[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void aMemberEditingPage1FindsItFilledAndSavesOnTheSameMember() throws Exception {
        logIn("EZ1001", "anitha123");
        // The profile screen with tab 0 opens page 1 for the logged-in member, filled from the
        // member's saved details.
        RegistrationActivity edit = start(ViewProfileActivity.class, new Intent().putExtra("tab", 0), R.id.editTextUserName);
        assertEquals("Anitha K", text(edit, R.id.editTextUserName));
        assertTrue(((RadioButton) view(edit, R.id.radioButtonFemale)).isChecked());
        assertEquals("26", text(edit, R.id.textViewUserAge));
        assertEquals("Malayalam", text(edit, R.id.textViewMotherTongue));
        assertEquals("India (+91)", text(edit, R.id.textViewUserMobileCode));
        type(edit, R.id.editTextUserName, "Anitha Kumari");
        type(edit, R.id.editTextUserPassword, "anitha456");
        assertEquals("Your details have been saved", submitForToast(edit));
        assertEquals("Anitha Kumari", member("EZ1001").optString("user_name"));
        assertEquals("anitha456", member("EZ1001").optString("user_password"));
        assertEquals("the session keeps the new password", "anitha456", AppPreferences.getInstance().getUserPassword());
        // Saving from the edit screen updates the existing member, and no next id appears in the
        // stub data.
        assertNull("no new member", member("EZ1009"));
        assertTrue(view(edit, R.id.buttonSubmit).isEnabled());

        // After form_lock_flag is set to 1 and a fresh log-in, the reopened page has its name
        // field and submit button disabled.
        member("EZ1001").put("form_lock_flag", "1");
        logIn("EZ1001", "anitha456");
        RegistrationActivity locked = start(ViewProfileActivity.class, new Intent().putExtra("tab", 0), R.id.editTextUserName);
        assertFalse(view(locked, R.id.editTextUserName).isEnabled());
        assertFalse(view(locked, R.id.buttonSubmit).isEnabled());
    }
}
