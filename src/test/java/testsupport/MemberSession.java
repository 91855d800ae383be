/*
 * Prepares a logged-in member for Robolectric tests in two ways. logIn writes the session straight
 * into AppPreferences and LocalDataStore on reseeded stub server data. startWelcome,
 * logInThroughApp and startApp instead drive MainActivity's own screens. All of them rely on
 * TestSupport.waitUntil to run the main looper until the app's answers reach the views or start
 * the next activity.
 */
package testsupport;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.activities.MainActivity;
import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import storage.LocalDataStore;
import stubserver.StubData;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.waitUntil;

/**
 * A logged-in member as the app keeps one: the session in AppPreferences and the member's details
 * answer (what user_details.php answers) in LocalDataStore.
 */
public class MemberSession {

    /** Fresh stub server data, with userId logged in; returns the server data. */
    public static StubData logIn(String userId) {
        // The server data is reseeded first, so changes made by earlier tests are gone; the same
        // data object is returned so the test can inspect it.
        StubData data = TestSupport.freshServer().data();
        try {
            // An unknown userId gives null here, and member.getString then throws
            // NullPointerException, which the catch below turns into an AssertionError.
            JSONObject member = data.members.get(userId);
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setUserId(userId);
            preferences.setUserPassword(member.getString("user_password"));
            preferences.setFolderName(data.folderName);
            preferences.putString("base_url", StubServer.BASE_URL);
            // Stores the same answer login.php gives for this member, so the app holds the details
            // a real log-in would have left.
            LocalDataStore.getInstance(RuntimeEnvironment.getApplication()).store(data.details(member));
        } catch (Exception e) {
            // Any JSON or lookup failure fails the test at this setup call, without checked
            // exceptions in its signature.
            throw new AssertionError(e);
        }
        return data;
    }

    /** MainActivity started and showing its welcome screen. */
    public static MainActivity startWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails with AssertionError if the log-in button is not shown within 10 s.
        waitUntil(() -> activity.findViewById(R.id.buttonLogInNav) != null);
        return activity;
    }

    /** MainActivity started, with name and password sent from its log-in form. */
    public static MainActivity logInThroughApp(String name, String password) {
        MainActivity activity = startWelcome();
        // The form fields are looked up right after this click, with no wait, so the click must
        // put them on screen at once or the casts below meet null.
        activity.findViewById(R.id.buttonLogInNav).performClick();
        ((EditText) activity.findViewById(R.id.editTextUserName)).setText(name);
        ((EditText) activity.findViewById(R.id.editTextUserPassword)).setText(password);
        // Returns without waiting for the server's answer; startApp waits through waitForStarted.
        activity.findViewById(R.id.buttonLogIn).performClick();
        return activity;
    }

    /** The next screen activity opens. */
    public static Intent waitForStarted(Activity activity) {
        // the notification permission request comes first, without a component
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents without a component
        // are dropped while polling; the one-slot array lets the lambda keep the intent that ended
        // the wait.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Starts the app (MainActivity), logging in as name unless it is null; returns the screen it opens. */
    public static String startApp(String name, String password) {
        // With a null name no form is used, so the screen opened depends on what the app already
        // holds, such as a session stored by logIn.
        MainActivity main = name == null ? Robolectric.buildActivity(MainActivity.class).setup().get() : logInThroughApp(name, password);
        return waitForStarted(main).getComponent().getClassName();
    }
}
