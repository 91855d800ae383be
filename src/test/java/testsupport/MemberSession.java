package testsupport;

import com.aldevex.app.AppPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import storage.LocalDataStore;
import stubserver.StubData;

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
}
