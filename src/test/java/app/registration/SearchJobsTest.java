/*
 * Robolectric tests for SearchActivity: its form fragment, tagged "search_form", and its results
 * fragment, tagged "search_results". Static helpers open a picker and choose labels, press search
 * and wait for the first load, then read row ids or a row's views from the RecyclerView. The tests
 * cover defaults and the searched gender, and values kept for each list type. They also cover
 * paging and per-row actions against the stub server, the empty-result "search now" path, and how
 * back behaves while a picker is open.
 */
package app.registration;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.aldevex.app.MyApplication;
import com.aldevex.app.Profile;
import com.aldevex.app.activities.PhotoCarousel;
import com.aldevex.app.activities.ProfileViewer;
import com.aldevex.app.activities.SearchActivity;
import com.ezhavamangalyam.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import storage.LocalDataStore;
import stubserver.StubData;
import testsupport.MemberSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.text;
import static testsupport.TestSupport.waitForPhoto;
import static testsupport.TestSupport.waitUntil;

/** The search form and its results, as a member uses them from SearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * The listType extra picks the search variant; the tests use 0 and 16, and each keeps its own
     * form values.
     */
    static SearchActivity openSearch(int listType) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("listType", listType);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static SearchFragment form(SearchActivity activity) {
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_form");
    }

    /** Opens the field's picker and picks the items with these labels (one for a single pick). */
    static void pick(SearchFragment form, TextView field, String... labels) {
        // The first child of the popup is remembered so that the wait notices a new list, even
        // when an earlier picker's list is still attached.
        View before = form.popupLayout.getChildCount() == 0 ? null : form.popupLayout.getChildAt(0);
        field.performClick();
        waitUntil(() -> form.popupVisible && form.popupLayout.getChildCount() > 0 && form.popupLayout.getChildAt(0) != before);
        ListView list = (ListView) form.popupLayout.getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by their toString, and null items are skipped; the assertion after
            // the loop fails if a label is missing or appears twice.
            if (adapter.getItem(i) != null && List.of(labels).contains(adapter.getItem(i).toString())) {
                positions.add(i);
            }
        }
        assertEquals(labels.length, positions.size());
        // In a multi-choice list the items are ticked and the adapter's last row is clicked to
        // confirm; that row is a footer, hence the HeaderViewListAdapter cast.
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            positions.forEach(p -> list.setItemChecked(p, true));
            HeaderViewListAdapter withFooter = (HeaderViewListAdapter) adapter;
            withFooter.getView(withFooter.getCount() - 1, null, list).performClick();
        } else {
            // A single pick is one item click on the first match, which closes the popup by
            // itself.
            list.performItemClick(null, positions.get(0), positions.get(0));
        }
        waitUntil(() -> !form.popupVisible);
    }

    /**
     * Reads the labels of whatever list is open at the moment, with no waiting; a null item comes
     * out as the text "null".
     */
    static List<String> pickerLabels(SearchFragment form) {
        ListAdapter adapter = ((ListView) form.popupLayout.getChildAt(0)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(String.valueOf(adapter.getItem(i)));
        }
        return labels;
    }

    static SearchResultFragment search(SearchActivity activity) {
        activity.findViewById(R.id.buttonSearch).performClick();
        // The results fragment is added asynchronously, so it is looked up only after the wait
        // confirms it exists.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("search_results") != null);
        SearchResultFragment results = (SearchResultFragment) activity.getSupportFragmentManager().findFragmentByTag("search_results");
        // A gone progress bar marks the end of the first request; the rows may still be arriving,
        // which is why rows waits on its own.
        waitUntil(() -> results.progressBar != null && results.progressBar.getVisibility() == View.GONE);
        return results;
    }

    /** The user ids the list holds once it has count rows. */
    static List<String> rows(SearchResultFragment results, int count) {
        // The wait needs the exact count and loading to be false, so a test that expects five rows
        // also waits out any further page load.
        waitUntil(() -> results.adapter != null && results.adapter.getItemCount() == count && !results.loading);
        List<String> ids = new ArrayList<>();
        results.adapter.getProfiles().forEach(p -> ids.add(p.user_id));
        return ids;
    }

    /** The view of a row, scrolled to. */
    static <T extends View> T row(SearchResultFragment results, int position, int id) {
        // A RecyclerView has view holders only for laid-out positions, so the row is scrolled to
        // and its holder awaited before views are read from it.
        results.recyclerView.scrollToPosition(position);
        waitUntil(() -> results.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return results.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void formShowsItsFieldsWithDefaultsAndFindsTheOtherGender() {
        // EZ1001 has a bride's profile, so the search is for grooms and sends user_gender "male".
        MemberSession.logIn("EZ1001");
        SearchActivity activity = openSearch(0);
        SearchFragment form = form(activity);
        assertEquals(View.VISIBLE, form.bodyTypeView.getVisibility());
        assertEquals("India", text(form.countryLivingInView));
        assertEquals("Kerala", text(form.nativeStateView));

        pick(form, form.ageFromView, "28");
        form.ageToView.performClick();
        waitUntil(() -> form.popupVisible && form.popupLayout.getChildCount() > 0);
        List<String> ages = pickerLabels(form);
        assertEquals("28", ages.get(0));
        // Picking 28 as age-from narrows age-to to the range 28 through 40.
        assertEquals("40", ages.get(ages.size() - 1));
        // The age-to list was opened only to read it; hiding it leaves the field unset and lets
        // the next picker open.
        form.hidePopupIfShown();
        pick(form, form.occupationView, "Software Professional", "Doctor");

        SearchResultFragment results = search(activity);
        assertEquals("male", results.singleParams.get("user_gender"));
        assertEquals("EZ1001", results.singleParams.get("user_id"));
        // Multi picks go out as a list under an array-style key, apart from the single-valued
        // parameters.
        assertEquals(List.of("Software Professional", "Doctor"), results.multipleParams.get("user_occupation[]"));
        assertEquals(List.of("EZ1002", "EZ1003"), rows(results, 2));
    }

    @Test
    public void valuesAreKeptPerListTypeAndTheDistrictIsTypedWhereThereIsNoList() {
        MemberSession.logIn("EZ1002");
        SearchActivity activity = openSearch(16);
        SearchFragment form = form(activity);
        // List type 16 hides the body-type field that list type 0 shows.
        assertEquals(View.GONE, form.bodyTypeView.getVisibility());
        pick(form, form.heightFromView, "5ft 3in - 160cm");
        pick(form, form.nativeStateView, "Delhi");
        // Delhi has no district list, so the district picker is replaced by a text box whose typed
        // value is sent as user_native_district.
        waitUntil(() -> form.nativeDistrictEdit.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.nativeDistrictView.getVisibility());
        form.nativeDistrictEdit.setText("South Delhi");

        SearchResultFragment results = search(activity);
        assertEquals("female", results.singleParams.get("user_gender"));
        assertEquals("South Delhi", results.singleParams.get("user_native_district"));
        waitUntil(() -> results.searchNowFrame.getVisibility() == View.VISIBLE);

        // The first back returns from results to the form with its values intact; the second back
        // finishes the activity.
        activity.onBackPressed();
        waitUntil(() -> form(activity).isVisible());
        assertEquals("5ft 3in - 160cm", text(form.heightFromView));
        assertEquals("South Delhi", text((EditText) activity.findViewById(R.id.editTextUserNativeDistrict)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A new list-type 0 search shows the height placeholder, so the Delhi values stayed with
        // list type 16.
        assertEquals(activity.getString(R.string.reg_frag_4_label_user_partner_height_from), text(openSearch(0).findViewById(R.id.textViewUserHeightFrom)));
    }

    @Test
    public void resultsPageOnScrollAndRowsActOnTheServer() {
        StubData data = MemberSession.logIn("EZ1001");
        SearchActivity activity = openSearch(0);
        SearchResultFragment results = search(activity);
        assertEquals(List.of("EZ1002", "EZ1003", "EZ1004", "EZ1007", "EZ1008"), rows(results, 5));
        // With all five rows loaded, the results report page 2.
        assertEquals(2, results.page);

        // Row 1 is EZ1003; the shortlist tap changes the row label and adds exactly one shortlist
        // record from EZ1001 to EZ1003 on the stub server.
        row(results, 1, R.id.linearLayoutShortList).performClick();
        waitUntil(() -> text(row(results, 1, R.id.textViewShortList)).equals(activity.getString(R.string.shortlisted)));
        try {
            assertEquals(1, data.find("shortlists", "from_user_id", "EZ1001", "to_user_id", "EZ1003").size());
        } catch (Exception e) {
            // find throws a checked exception and the test declares none, so any failure is
            // rethrown as an assertion failure.
            throw new AssertionError(e);
        }

        waitForPhoto(row(results, 0, R.id.imageViewProfileImage), 0xFF4285F6); // ez1002.jpg, blue
        // Tapping a photo opens PhotoCarousel with that row's Profile as a parcelable extra.
        row(results, 0, R.id.imageViewProfileImage).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoCarousel.class.getName(), photo.getComponent().getClassName());
        assertEquals("EZ1002", ((Profile) photo.getParcelableExtra("profile")).user_id);

        row(results, 2, R.id.linearLayoutFrame).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileViewer.class.getName(), viewer.getComponent().getClassName());
        // Tapping a row body opens ProfileViewer with the row's adapter position.
        assertEquals(2, viewer.getIntExtra("position", -1));
        // the viewer hands the list back through the cache, with the page it ended on
        ArrayList<Profile> seen = MyApplication.getCachedProfiles();
        // The cached list is changed in place at index 4 before the viewer's result is delivered,
        // so the redraw can only come from the cache.
        seen.get(4).user_name = "Seen in the viewer";
        shadowOf(activity).receiveResult(viewer, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 4));
        // The returned position 4 scrolls the list until row 4 is visible, and that row then shows
        // the name set in the cache.
        waitUntil(() -> ((LinearLayoutManager) results.recyclerView.getLayoutManager()).findLastVisibleItemPosition() == 4);
        assertEquals("Seen in the viewer", text(row(results, 4, R.id.textViewUserName)));
    }

    @Test
    public void noResultsOffersSearchNow() {
        MemberSession.logIn("EZ1001");
        SearchActivity activity = openSearch(0);
        // No seeded profile matches an age-from of 40, so the list stays empty and the "search
        // now" frame appears.
        pick(form(activity), form(activity).ageFromView, "40");
        SearchResultFragment results = search(activity);
        waitUntil(() -> results.searchNowFrame.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.buttonSearchNow).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // "Search now" starts a new SearchActivity with list type 16.
        assertEquals(16, next.getIntExtra("listType", -1));
    }

    @Test
    public void aCountryWithoutStatesKeepsTheStateFields() {
        MemberSession.logIn("EZ1001");
        SearchActivity activity = openSearch(0);
        SearchFragment form = form(activity);
        pick(form, form.countryLivingInView, "Maldives");
        pick(form, form.workingCountryView, "Maldives");
        form.workingStateView.performClick();
        // The wait ends when both state keys are in LocalDataStore, so the visibility checks run
        // after the Maldives lookups complete.
        waitUntil(() -> LocalDataStore.getInstance(activity).getValue("user_native_state") != null
                && LocalDataStore.getInstance(activity).getValue("user_working_state") != null);
        // A country without states still leaves both state fields on screen.
        assertEquals(View.VISIBLE, form.nativeStateView.getVisibility());
        assertEquals(View.VISIBLE, form.workingStateView.getVisibility());
    }

    @Test
    public void backClosesAnOpenPickerFirst() {
        MemberSession.logIn("EZ1001");
        SearchActivity activity = openSearch(0);
        SearchFragment form = form(activity);
        form.complexionView.performClick();
        waitUntil(() -> form.popupVisible && form.popupLayout.getChildCount() > 0);
        // While a picker is open, back only closes it: popupVisible turns false and the activity
        // keeps running.
        activity.onBackPressed();
        assertTrue(!form.popupVisible && !activity.isFinishing());
    }
}
