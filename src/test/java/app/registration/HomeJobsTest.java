/*
 * Tests the home screen for logged-in members under Robolectric. Each test logs a member in
 * through MemberSession, opens HomeTabbedList and switches tabs by list type. It then checks the
 * user ids listed and what each action stores in the stub data. tab waits until a tab's list has
 * finished loading, and viewedContacts turns the menu's recorded intent into a running screen.
 * Other tests check the error views of lists the server leaves empty, the screens the menu and the
 * notification pages start, and what the premium and photo screens do with given data.
 */
package app.registration;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.Profile;
import com.aldevex.app.activities.BuzzerActivity;
import com.aldevex.app.activities.BuzzerOTPActivity;
import com.aldevex.app.activities.ChangeContactNumber;
import com.aldevex.app.activities.HomeTabbedList;
import com.aldevex.app.activities.MyPackageDetailsActivity;
import com.aldevex.app.activities.NotificationActivity;
import com.aldevex.app.activities.PhotoCarousel;
import com.aldevex.app.activities.PremiumOptionInterActivity;
import com.aldevex.app.activities.SearchActivity;
import com.ezhavamangalyam.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubData;
import testsupport.MemberSession;

import static app.registration.SearchJobsTest.row;
import static app.registration.SearchJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.text;
import static testsupport.TestSupport.waitForPhoto;
import static testsupport.TestSupport.waitUntil;

/** The member's lists on the home screen, and the screens around them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    static HomeTabbedList openHome() {
        return Robolectric.buildActivity(HomeTabbedList.class).setup().get();
    }

    /** Shows the tab of listType and returns its list once loaded. */
    static SearchResultFragment tab(HomeTabbedList home, int listType) {
        // The pager index is found by scanning LIST_TYPES for listType. A type that is not there
        // runs past the end and throws ArrayIndexOutOfBoundsException.
        int index = 0;
        while (HomeTabbedList.LIST_TYPES[index] != listType) {
            index++;
        }
        ((ViewPager) home.findViewById(R.id.viewPagerHome)).setCurrentItem(index, false);
        // A one-element array lets the lambda hand the fragment it found back to this method.
        SearchResultFragment[] found = new SearchResultFragment[1];
        waitUntil(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // Several pages' fragments can exist at once. Only the fragment whose arguments
                // carry this list type and whose view exists counts, and the last such match wins.
                if (fragment.getArguments().getInt("listType") == listType && fragment.getView() != null) {
                    found[0] = (SearchResultFragment) fragment;
                }
            }
            // A list counts as loaded once it exists and its progress bar is GONE.
            return found[0] != null && found[0].progressBar.getVisibility() == View.GONE;
        });
        return found[0];
    }

    @Test
    public void tabsListInterestsAndPasswordRequestsThatTheMemberAnswers() throws Exception {
        StubData data = MemberSession.logIn("EZ1001");
        HomeTabbedList home = openHome();
        assertEquals(List.of("EZ1002", "EZ1008"), rows(tab(home, 25), 2));

        SearchResultFragment received = tab(home, 8);
        assertEquals(List.of("EZ1002"), rows(received, 1));
        assertEquals("01 Dec 2026", text(row(received, 0, R.id.textViewExpIntDate)));
        // Accepting a received interest must set the card's state text, hide the respond buttons
        // and store the interest as accepted in the stub data.
        row(received, 0, R.id.buttonCardAccept).performClick();
        waitUntil(() -> text(row(received, 0, R.id.textViewCardInterestState)).equals("You Accepted"));
        assertEquals(View.GONE, row(received, 0, R.id.linearLayoutCardRespond).getVisibility());
        assertEquals("accepted", data.find("interests", "from_user_id", "EZ1002").get(0).getString("status"));

        SearchResultFragment sent = tab(home, 7);
        assertEquals(List.of("EZ1003"), rows(sent, 1));
        assertEquals("03 Dec 2026", text(row(sent, 0, R.id.textViewExpIntDate)));

        SearchResultFragment requests = tab(home, 10);
        assertEquals(List.of("EZ1004"), rows(requests, 1));
        // Accepting a password request hides its accept and reject row and stores the request as
        // accepted.
        row(requests, 0, R.id.textViewAccept).performClick();
        waitUntil(() -> row(requests, 0, R.id.linearLayoutAcceptReject).getVisibility() == View.GONE);
        assertEquals("accepted", data.find("password_requests", "from_user_id", "EZ1004").get(0).getString("status"));
    }

    @Test
    public void listsTheServerCannotGiveShowTheirWayOn() throws Exception {
        StubData data = MemberSession.logIn("EZ1005");
        // The online list loses its first entry, and the logged-in member loses all eight
        // user_partner_ preferences before the home screen opens. The tabs then load from this
        // trimmed data.
        data.list("online").remove(0);
        for (String preference : new String[]{"age_from", "age_to", "height_from", "height_to", "marital_status", "education", "occupation", "location"}) {
            data.members.get("EZ1005").remove("user_partner_" + preference);
        }
        HomeTabbedList home = openHome();
        SearchResultFragment location = tab(home, 13);
        // Without partner preferences the location tab shows its explanation together with the
        // edit button.
        assertEquals(home.getString(R.string.search_fragment_location_msg), text(location.errorSpecificText));
        assertEquals(View.VISIBLE, location.editErrorButton.getVisibility());

        SearchResultFragment online = tab(home, 11);
        assertEquals(View.VISIBLE, online.reloadErrorButton.getVisibility());
        // After a member is added to the stub's online list, pressing reload must show that row
        // and the list without reopening the tab.
        data.list("online").put(new JSONObject().put("user_id", "EZ1002"));
        online.reloadErrorButton.performClick();
        assertEquals(List.of("EZ1002"), rows(online, 1));
        assertEquals(View.VISIBLE, online.recyclerView.getVisibility());

        // The recent visitors tab shows the search button and its own explanation when it has
        // nothing to list.
        SearchResultFragment visitors = tab(home, 2);
        assertEquals(View.VISIBLE, visitors.searchErrorButton.getVisibility());
        assertEquals(home.getString(R.string.search_fragment_recent_visitors_msg), text(visitors.errorSpecificText));

        // Every tab is shown and loaded once before the viewed-contacts screen is opened.
        for (int listType : HomeTabbedList.LIST_TYPES) {
            tab(home, listType);
        }
        SearchActivity viewed = viewedContacts(home);
        // For this member the viewed-contacts screen finishes itself and starts the premium
        // options screen, while the home screen stays open.
        waitUntil(viewed::isFinishing);
        assertEquals(PremiumOptionInterActivity.class.getName(), shadowOf(viewed).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.isFinishing());
    }

    /** Opens the viewed-contacts list (3) from the home's menu. */
    static SearchActivity viewedContacts(HomeTabbedList home) {
        // Under Robolectric the menu click only records an intent. Building SearchActivity from
        // that intent runs the screen the click would start.
        shadowOf(home).clickMenuItem(R.id.home_menu_viewed_contacts);
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void menuAndPagesOpenTheirScreens() {
        MemberSession.logIn("EZ1002");
        HomeTabbedList home = openHome();
        int[] items = {R.id.home_menu_search, R.id.home_menu_package, R.id.home_menu_change_number};
        Class<?>[] screens = {SearchActivity.class, MyPackageDetailsActivity.class, ChangeContactNumber.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            // getNextStartedActivity takes the recorded intents in order, so each menu click is
            // matched with the screen it started.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        SearchActivity viewed = viewedContacts(home);
        // The viewed-contacts screen shows its results in the fragment tagged search_results, and
        // two rows are expected in this order.
        assertEquals(List.of("EZ1005", "EZ1001"), rows((SearchResultFragment) viewed.getSupportFragmentManager().findFragmentByTag("search_results"), 2));

        // openPage maps page indexes 0 to 4 to these screens, with 0 and 4 both opening the home
        // screen. The started intents are read from the application.
        Class<?>[] pages = {HomeTabbedList.class, BuzzerActivity.class, BuzzerOTPActivity.class, MyPackageDetailsActivity.class, HomeTabbedList.class};
        for (int page = 0; page < pages.length; page++) {
            NotificationActivity.openPage(RuntimeEnvironment.getApplication(), page, null, null);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(pages[page].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void premiumAndPhotoScreensShowWhatTheyAreGiven() {
        MemberSession.logIn("EZ1001");
        // The contact info is a display number and a link. The call button dials the number with
        // its spaces removed, and the WhatsApp button opens the link unchanged.
        AppPreferences.getInstance().setContactInfo("+91 9847 100 200", "https://wa.me/919847100200");
        PremiumOptionInterActivity premium = Robolectric.buildActivity(PremiumOptionInterActivity.class).setup().get();
        premium.findViewById(R.id.buttonCallHelp).performClick();
        assertEquals("tel:+919847100200", shadowOf(premium).getNextStartedActivity().getDataString());
        premium.findViewById(R.id.buttonWhatsapp).performClick();
        assertEquals("https://wa.me/919847100200", shadowOf(premium).getNextStartedActivity().getDataString());

        Profile profile = new Profile("EZ1002");
        profile.user_name = "Rahul S";
        profile.user_photograph1 = "ez1002.jpg";
        // The carousel takes its Profile from the intent extra, uses the profile's name as its
        // title and tags the photo view with the profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCarousel.class).putExtra("profile", profile);
        PhotoCarousel carousel = Robolectric.buildActivity(PhotoCarousel.class, intent).setup().get();
        assertEquals("Rahul S", carousel.getTitle().toString());
        assertEquals("EZ1002", ((Profile) carousel.findViewById(R.id.imageViewPhoto).getTag()).user_id);
        waitForPhoto(carousel.findViewById(R.id.imageViewPhoto), 0xFF4285F6); // ez1002.jpg, blue
    }
}
