package testsupport;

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

import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.waitUntil;

/**
 * A logged-in member as the app keeps one: the session in AppPreferences and the member's details
 * answer (what user_details.php answers) in LocalDataStore.
 */
public class MemberSession {

    /** Fresh stub server data, with userId logged in; returns the server data. */
    public static StubData logIn(String userId) {
        StubData data = TestSupport.freshServer().data();
        try {
            JSONObject member = data.members.get(userId);
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setUserId(userId);
            preferences.setUserPassword(member.getString("user_password"));
            preferences.setFolderName("app_v1");
            preferences.putString("base_url", "http://127.0.0.1:18080/");
            LocalDataStore.getInstance(RuntimeEnvironment.getApplication()).store(data.details(member));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return data;
    }

    /** Starts the app (MainActivity), logging in as name unless it is null; returns the screen it opens. */
    public static String startApp(String name, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (name != null) {
            waitUntil(() -> main.findViewById(R.id.buttonLogInNav) != null);
            main.findViewById(R.id.buttonLogInNav).performClick();
            ((EditText) main.findViewById(R.id.editTextUserName)).setText(name);
            ((EditText) main.findViewById(R.id.editTextUserPassword)).setText(password);
            main.findViewById(R.id.buttonLogIn).performClick();
        }
        // the notification permission request comes first, without a component
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0].getComponent().getClassName();
    }
}
