/*
 * Helps the registration tests by driving both the app and the stub server. connect must run
 * first: it creates fresh server data and points the app's preferences at the server. logIn, post
 * and memberAtStep call the app's own API interfaces and block until they answer. Each answer is
 * stored as the session, so later screens see its user id, password and step. The view helpers
 * read, type and click fields, while pick and optionsOf find the option dialog a click opened by
 * comparing it with lastList.
 */
package app.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.activities.MainActivity;
import com.aldevex.app.activities.RegistrationActivity;
import com.aldevex.app.activities.RegistrationActivity.SearchItem;
import com.ezhavamangalyam.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storage.LocalDataStore;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static testsupport.TestSupport.*;

/** Drives the registration pages in tests: the session, the fields, the option lists, the server. */
public class FormDriver {

    /**
     * Set by connect, and every call that reads server data or posts to it needs connect to have
     * run.
     */
    private static StubServer server;
    /**
     * The option dialog used last, which waitForList refuses to return again. A click that opens
     * no new dialog therefore keeps it waiting instead of reusing the old list. connect resets it
     * to null.
     */
    private static Dialog lastList;

    /** Fresh stub data, and the app pointed at the server as MainActivity leaves it after the config. */
    public static void connect() {
        server = freshServer();
        lastList = null;
        AppPreferences.getInstance().setFolderName(server.data().folderName);
        AppPreferences.getInstance().putString("base_url", StubServer.BASE_URL);
    }

    /** Logs in through the app's API and keeps the answer as the session. */
    public static void logIn(String userName, String password) {
        // toBlocking().first() waits for the log-in answer, so the session is stored before this
        // returns.
        keepSession(MainActivity.getUserApi().logIn(server.data().folderName, userName, password, "both").toBlocking().first());
    }

    /** Keeps a member details answer as MainActivity does after log-in. */
    private static void keepSession(String answer) {
        // The whole answer is stored locally before its fields go to the preferences. A missing
        // user_data field throws an AssertionError whose message is the full answer.
        LocalDataStore.getInstance(RuntimeEnvironment.getApplication()).store(answer);
        try {
            JSONObject userData = new JSONObject(answer).getJSONObject("user_data");
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setUserId(userData.getString("user_id"));
            preferences.setUserPassword(userData.getString("user_password"));
            preferences.setRegisterStep(userData.getInt("register_step"));
            String gender = userData.getString("user_gender");
            // The gender is kept as a search item whose key and label are the same value.
            preferences.putSearchItem("user_gender", new SearchItem(gender, gender));
        } catch (JSONException e) {
            throw new AssertionError(answer, e);
        }
    }

    /** A new member who has saved the pages up to step (at least 1), with the session kept. */
    public static String memberAtStep(int step) {
        // Page 1 creates the member with fixed details, and the session kept afterwards holds the
        // new member's id and password.
        post(1, "user_name", "Test Member", "user_gender", "male", "user_age", "28", "user_mobile_no", "9800012345",
                "user_password", "secret1", "user_mother_tongue", "Malayalam");
        // Pages 2 through step each post a single marker field. A step of 1 posts only page 1, and
        // a step below 1 behaves the same.
        for (int page = 2; page <= step; page++) {
            post(page, "register_test_page", String.valueOf(page));
        }
        return AppPreferences.getInstance().getUserId();
    }

    /** Posts a page as RegistrationActivity does; the answer becomes the session. */
    public static void post(int formType, String... fieldsAndValues) {
        // The arguments alternate name and value, so ("a","1","b","2") gives {a=1, b=2}. An odd
        // count throws when it reads past the last index.
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            params.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // Pages after the first identify the member with the id and password of the current
        // session, which the previous post stored.
        if (formType > 1) {
            params.put("user_id", AppPreferences.getInstance().getUserId());
            params.put("user_password", AppPreferences.getInstance().getUserPassword());
        }
        // RegistrationActivity's own formBody builds the body, so the request has the same shape
        // as the one the screen sends.
        keepSession(RegistrationActivity.getUserDetailsApi().register(server.data().folderName,
                RegistrationActivity.formBody(new BaseFormFragment.ApiRequest(formType, "", params))).toBlocking().first());
    }

    public static JSONObject member(String userId) {
        return server.data().members.get(userId);
    }

    /** RegistrationActivity (or ViewProfileActivity, from its intent), once its page is laid out. */
    public static <T extends Activity> T start(Class<T> type, Intent intent, int viewOfPage) {
        // setup runs the activity through create, start and resume. The wait then covers a page
        // whose views appear only after loading.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitUntil(() -> activity.findViewById(viewOfPage) != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // where the result is used.
        return (T) activity.findViewById(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /** Clicks a view; a toast it shows comes back (null when it shows none). */
    public static String click(Activity activity, int id) {
        // Clearing the toasts first means an earlier toast is never returned for this click.
        ShadowToast.reset();
        view(activity, id).performClick();
        idleFor(100);
        return ShadowToast.getTextOfLatestToast();
    }

    public static String submitForToast(Activity activity) {
        ShadowToast.reset();
        // The toast is waited for rather than read after a fixed idle, since a submit may first
        // wait for the server.
        view(activity, R.id.buttonSubmit).performClick();
        return waitForToast();
    }

    /** Opens a field's option list and picks labels in it (Done for a multi pick). */
    public static void pick(Activity activity, int fieldId, String... labels) {
        view(activity, fieldId).performClick();
        ListView list = waitForList();
        for (String label : labels) {
            // Options are matched by exact label, and a label not in the list fails with the whole
            // list in the message.
            int position = options(list).indexOf(label);
            assertTrue(label + " not in " + options(list), position >= 0);
            // performItemClick fires the list's item click listener as a tap would, with the
            // position also passed as the row id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        // Only a multi-choice list is confirmed with the dialog's positive button. This cast
        // assumes the dialog is a platform AlertDialog.
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            ((AlertDialog) lastList).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idleFor(100);
    }

    public static List<String> optionsOf(Activity activity, int fieldId) {
        view(activity, fieldId).performClick();
        ListView list = waitForList();
        // The dialog is dismissed after reading its options, but it stays in lastList, so the next
        // waitForList waits for a newer dialog.
        lastList.dismiss();
        return options(list);
    }

    private static List<String> options(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((SearchItem) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    /** The option list of the dialog a click opened (BaseFormFragment's searchDialog). */
    private static ListView waitForList() {
        // Waits until the latest dialog differs from the one used last and is showing a list. A
        // stale dialog, or a new dialog without a list, is not taken.
        waitUntil(() -> ShadowDialog.getLatestDialog() != lastList && listOf(ShadowDialog.getLatestDialog()) != null);
        lastList = ShadowDialog.getLatestDialog();
        return listOf(lastList);
    }

    private static ListView listOf(Dialog dialog) {
        // A missing or closed dialog gives null. Otherwise the list must be the first child of the
        // dialog's custom view area.
        ViewGroup custom = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.custom);
        return custom != null && custom.getChildAt(0) instanceof ListView ? (ListView) custom.getChildAt(0) : null;
    }
}
