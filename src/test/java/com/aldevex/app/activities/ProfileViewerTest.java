/*
 * Tests ProfileViewer, the paged profile screen, for the stub member EZ1001. setUp logs in and
 * clears the static profile cache. profiles turns the stub server's view of each member into
 * Profile objects. open starts the viewer in one of two modes: with the profiles in the Intent
 * (single), or with them in MyApplication's cache as a search would (list). page waits on
 * pagerAdapter.fragmentsByPosition until a page has finished binding. The tests cover detail rows
 * and the local cache, hidden and blocking profiles, arrows and loading more, menu actions, bar
 * actions, and featured profiles.
 */
package com.aldevex.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevex.app.MyApplication;
import com.aldevex.app.Profile;
import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import storage.LocalDataStore;
import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.*;

import testsupport.MemberSession;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewerTest {

    /**
     * Set by logIn in setUp; the tests use it to build profiles and to read or change the stub's
     * tables.
     */
    private StubData data;

    @Before
    public void setUp() throws Exception {
        data = MemberSession.logIn("EZ1001");
        // the profile cache is static: another test's list may still be in it
        MyApplication.clearCachedProfiles();
    }

    /** The profiles as a result list holds them. */
    private ArrayList<Profile> profiles(String... userIds) throws Exception {
        ArrayList<Profile> profiles = new ArrayList<>();
        for (String userId : userIds) {
            // data.profile renders a member the way the server shows it to EZ1001; a Gson round
            // trip turns that JSON into a Profile.
            String json = data.profile(data.members.get("EZ1001"), data.members.get(userId)).toString();
            profiles.add(new Gson().fromJson(json, Profile.class));
        }
        // The viewer receives what getLiteProfileList returns for these profiles, not the full
        // objects built above.
        return Profile.getLiteProfileList(profiles);
    }

    /** Starts the viewer as SearchResultFragment does (list mode), or with the profiles in the Intent. */
    private ProfileViewer open(ArrayList<Profile> profiles, int position, boolean single) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileViewer.class);
        // These are the search parameters SearchResultFragment sends; in list mode the viewer
        // loads further results, as the arrows test shows.
        HashMap<String, String> params = new HashMap<>();
        params.put("submit", "Search");
        params.put("user_id", "EZ1001");
        params.put("user_gender", "male");
        if (single) {
            // In single mode the list goes into the Intent extra. In list mode the viewer works on
            // the cached list itself, which is why the arrows test can check that the same object
            // is handed back.
            intent.putExtra("profiles", profiles);
        } else {
            MyApplication.cacheProfiles(profiles);
        }
        intent.putExtra("position", position);
        intent.putExtra("paramListSingle", params);
        intent.putExtra("paramListMultiple", new HashMap<String, ArrayList<String>>());
        intent.putExtra("showSingleProfile", single);
        // visible() attaches the window, which the isShown checks in these tests need.
        return Robolectric.buildActivity(ProfileViewer.class, intent).setup().visible().get();
    }

    /** The page at position once its details (or its display status) are shown. */
    private View page(ProfileViewer viewer, int position) {
        // Three things must hold: a fragment exists for the position, its view is built, and its
        // progress layout is no longer shown, meaning the details or the display status are bound.
        waitUntil(() -> viewer.pagerAdapter.fragmentsByPosition.get(position) != null
                && viewer.pagerAdapter.fragmentsByPosition.get(position).getView() != null
                && !viewer.pagerAdapter.fragmentsByPosition.get(position).getView()
                .findViewById(R.id.linearLayoutProgress).isShown());
        return viewer.pagerAdapter.fragmentsByPosition.get(position).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The parent row is checked because empty values hide the whole row, not just the value view.
     */
    private static boolean rowShown(View page, int id) {
        return ((View) page.findViewById(id).getParent()).getVisibility() == View.VISIBLE;
    }

    private static ViewGroup bar(View page) {
        return page.findViewById(R.id.linearLayoutProfileActionsBar);
    }

    private static void clickMenu(ProfileViewer viewer, int id) {
        // blockMenuItem is set only once the options menu exists; clearing toasts first lets
        // waitForToast catch the reply to this click.
        waitUntil(() -> viewer.blockMenuItem != null);
        ShadowToast.reset();
        shadowOf(viewer).clickMenuItem(id);
    }

    @Test
    public void detailsShowFilledRowsAndComeFromTheCacheOnTheSecondVisit() throws Exception {
        View page = page(open(profiles("EZ1003"), 0, true), 0);
        assertEquals("Profile ID: EZ1003", text(page, R.id.textViewUserId));
        assertEquals("Divorced, Children: 1", text(page, R.id.textViewUserMaritalStatus));
        assertEquals("1, 1- Married", text(page, R.id.textViewUserNoOfSisters));
        assertEquals("1", text(page, R.id.textViewUserNoOfBrothers));
        assertEquals("\nAbout me\nFriendly and family oriented.", text(page, R.id.textViewUserProfileDescription));
        assertEquals("Doctor", text(page, R.id.textViewUserOccupation));
        // Rows whose value is empty for this member are hidden.
        assertFalse(rowShown(page, R.id.textViewUserPermanentLocation));
        assertFalse(rowShown(page, R.id.textViewUserPhysicalStatus));
        assertFalse(rowShown(page, R.id.textViewUserPhysicalStatus1));
        // The first visit loads from the server and records exactly one visit.
        assertEquals(1, data.find("visits", "from_user_id", "EZ1001", "to_user_id", "EZ1003").size());

        // The stub's occupation changes, but the second open still shows the old value, proving
        // the details came from the local cache.
        data.members.get("EZ1003").put("user_occupation", "Surgeon");
        View again = page(open(profiles("EZ1003"), 0, true), 0);
        assertEquals("Doctor", text(again, R.id.textViewUserOccupation));
    }

    @Test
    public void physicalStatusIsHighlightedAndHiddenOrBlockingProfilesShowOnlyTheirMessage() throws Exception {
        View page = page(open(profiles("EZ1004"), 0, true), 0);
        // When a member states a physical status, that row is shown and its label takes the
        // blue_highlight colour.
        int highlight = page.getResources().getColor(R.color.blue_highlight);
        assertTrue(rowShown(page, R.id.textViewUserPhysicalStatus));
        assertEquals("Physically Challenged", text(page, R.id.textViewUserPhysicalStatus));
        assertEquals(highlight, ((TextView) page.findViewById(R.id.profile_view_user_physical_status_label_id)).getCurrentTextColor());
        assertEquals("Partial hearing loss", text(page, R.id.textViewUserDisabledDescription));
        assertFalse(rowShown(page, R.id.textViewUserMadrasaEducation));

        // A hidden profile shows only its display status: the details frame and the first bar
        // action are not shown, and nothing is stored in LocalDataStore.
        View hidden = page(open(profiles("EZ1007"), 0, true), 0);
        assertEquals("This profile is hidden by its member", text(hidden, R.id.textViewDisplayStatus));
        assertFalse(hidden.findViewById(R.id.linearLayoutDetailsFrame).isShown());
        assertFalse(bar(hidden).getChildAt(0).isShown());
        assertNull(LocalDataStore.getInstance(RuntimeEnvironment.getApplication()).getProfile("EZ1007"));

        // A block from EZ1002 against the viewer makes that page show only the "not available"
        // message.
        data.list("blocks").put(new JSONObject().put("from_user_id", "EZ1002").put("to_user_id", "EZ1001"));
        View blocking = page(open(profiles("EZ1002"), 0, true), 0);
        assertEquals("This profile is not available", text(blocking, R.id.textViewDisplayStatus));
        // A visit is still recorded for a blocking profile even though only the message is shown.
        assertEquals("2026-12-09 21:10:00", data.find("visits", "to_user_id", "EZ1002").get(0).getString("date"));
    }

    @Test
    public void arrowsAndSwipesPageWithTitlesMoreLoadNearTheEndAndBackHandsTheListBack() throws Exception {
        ArrayList<Profile> list = profiles("EZ1002", "EZ1003", "EZ1004");
        ProfileViewer viewer = open(list, 0, false);
        View first = page(viewer, 0);
        assertEquals("Rahul S", viewer.getTitle().toString());
        // On the first page the left arrow is INVISIBLE rather than GONE, so the right arrow keeps
        // its place.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageViewNavLeft).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageviewNavRight).getVisibility());

        first.findViewById(R.id.imageviewNavRight).performClick();
        idleFor(1000);
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals("Vivek R", viewer.getTitle().toString());
        // 3 - 1 < 4: the next page of the search is appended to the same list, and at its end nothing
        waitUntil(() -> list.size() > 3 && !viewer.loadingMore);
        page(viewer, 1).findViewById(R.id.imageViewNavLeft).performClick();
        idleFor(1000);
        assertEquals("Rahul S", viewer.getTitle().toString());

        // Index 3 exists only because the load added entries; the test waits for any further load
        // to finish before reading the list.
        viewer.viewPager.setCurrentItem(3, false);
        waitUntil(() -> !viewer.loadingMore);
        // The two new ids were appended to the same list object the cache holds.
        assertEquals(List.of("EZ1002", "EZ1003", "EZ1004", "EZ1007", "EZ1008"), list.stream().map(p -> p.user_id).collect(Collectors.toList()));
        // Page 3 still shows its right arrow, because page 4 follows it.
        assertEquals(View.VISIBLE, page(viewer, 3).findViewById(R.id.imageviewNavRight).getVisibility());
        assertFalse("EZ1008 saved no partner age", rowShown(page(viewer, 4), R.id.textViewPartnerAge));
        assertTrue(rowShown(page(viewer, 4), R.id.textViewPartnerHeight));
        // Back returns RESULT_OK with the current position, and leaves the grown list in the cache
        // for the caller to pick up.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(3, shadowOf(viewer).getResultIntent().getIntExtra("position", 0));
        assertSame(list, MyApplication.getCachedProfiles());
    }

    @Test
    public void endsHideTheirArrowsAndOnlyListModeLoadsMoreWithFewerThanFourLeft() throws Exception {
        ProfileViewer single = open(profiles("EZ1002", "EZ1003", "EZ1004", "EZ1005", "EZ1006", "EZ1008"), 0, true);
        // Single mode never loads more, even on its last page.
        single.viewPager.setCurrentItem(5, false);
        assertFalse(single.loadingMore);
        View last = page(single, 5);
        assertEquals(View.VISIBLE, last.findViewById(R.id.imageViewNavLeft).getVisibility());
        // On the last page the right arrow is hidden, while a middle page shows both arrows.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.imageviewNavRight).getVisibility());
        View middle = page(single, 4);
        assertEquals(View.VISIBLE, middle.findViewById(R.id.imageViewNavLeft).getVisibility());
        assertEquals(View.VISIBLE, middle.findViewById(R.id.imageviewNavRight).getVisibility());

        ProfileViewer list = open(profiles("EZ1002", "EZ1003", "EZ1004", "EZ1005", "EZ1006", "EZ1008"), 0, false);
        // Worked rule: with 6 profiles, position 2 leaves 6 - 2 = 4, which is not fewer than four,
        // so nothing loads; position 3 leaves 3, which starts a load.
        list.viewPager.setCurrentItem(2, false);
        assertFalse(list.loadingMore);
        list.viewPager.setCurrentItem(3, false);
        assertTrue(list.loadingMore);
    }

    @Test
    public void menuBlocksAndUnblocksReportsAndSendsPhotoRequests() throws Exception {
        ProfileViewer viewer = open(profiles("EZ1003"), 0, true);
        page(viewer, 0);
        clickMenu(viewer, R.id.profile_viewer_block);
        assertEquals("EZ1003 has been blocked", waitForToast());
        // After a block succeeds, the menu swaps its block item for unblock.
        assertTrue(viewer.unblockMenuItem.isVisible());
        assertFalse(viewer.blockMenuItem.isVisible());

        ProfileViewer again = open(profiles("EZ1003"), 0, true);
        page(again, 0);
        // The second viewer gets the block status from the server after the menu exists, so the
        // test waits until unblock becomes visible.
        waitUntil(() -> again.unblockMenuItem != null && again.unblockMenuItem.isVisible());
        clickMenu(again, R.id.profile_viewer_unblock);
        assertEquals("EZ1003 has been unblocked", waitForToast());
        assertTrue(again.blockMenuItem.isVisible());
        assertTrue(data.find("blocks", "from_user_id", "EZ1001").isEmpty());

        // The report dialog's reason field is sent, and the server stores it on a report row for
        // EZ1003.
        clickMenu(again, R.id.profile_viewer_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextReason)).setText("Fake profile");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Thank you, we will look into your report", waitForToast());
        assertEquals("Fake profile", data.find("reports", "to_user_id", "EZ1003").get(0).getString("reason"));

        // The photo-request item shows for a member with no photo; one request is stored, and
        // tapping the photo afterwards only says a request was already sent.
        assertTrue(again.photoRequestMenuItem.isVisible());
        clickMenu(again, R.id.profile_viewer_send_photo_request);
        assertEquals("Your photo request has been sent to EZ1003", waitForToast());
        ShadowToast.reset();
        page(again, 0).findViewById(R.id.imageViewProfileImage).performClick();
        assertEquals("You have already sent a photo request to EZ1003", waitForToast());
        assertEquals(1, data.find("photo_requests", "from_user_id", "EZ1001").size());
    }

    @Test
    public void photoOpensAndServerRefusesEmptyReportsRepeatedBlocksAndPhotoRequestsForPhotos() throws Exception {
        ProfileViewer viewer = open(profiles("EZ1006"), 0, true);
        waitForPhoto(page(viewer, 0).findViewById(R.id.imageViewProfileImage), 0xFF4CB050); // ez1006.jpg, green
        // Tapping a real photo opens PhotoCarousel for that member, and the photo-request item is
        // hidden.
        page(viewer, 0).findViewById(R.id.imageViewProfileImage).performClick();
        Intent photo = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PhotoCarousel.class.getName(), photo.getComponent().getClassName());
        assertEquals("EZ1006", photo.getStringExtra("to_user_id"));
        assertFalse(viewer.photoRequestMenuItem.isVisible());
        // The hidden item is clicked through the shadow anyway, so the server's refusal toast is
        // what gets checked.
        clickMenu(viewer, R.id.profile_viewer_send_photo_request);
        assertEquals("EZ1006 already has a photo", waitForToast());

        clickMenu(viewer, R.id.profile_viewer_report);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter the reason for your report", waitForToast());
        assertTrue(data.list("reports").length() == 0);

        // A block row that already exists makes the server refuse a second one; the toast is the
        // generic try-again text, and block stays visible.
        data.list("blocks").put(new JSONObject().put("from_user_id", "EZ1001").put("to_user_id", "EZ1006"));
        clickMenu(viewer, R.id.profile_viewer_block);
        assertEquals(viewer.getString(R.string.dummy_error_try_again), waitForToast());
        assertTrue(viewer.blockMenuItem.isVisible());
    }

    @Test
    public void barActionsAndTheCardUpdateTheProfileAndDropItsCacheEntry() throws Exception {
        ProfileViewer viewer = open(profiles("EZ1002", "EZ1004"), 0, false);
        View page = page(viewer, 0);
        LocalDataStore store = LocalDataStore.getInstance(viewer);
        assertNotNull(store.getProfile("EZ1002"));

        // A shortlist stores a stub row, drops the member's entry from LocalDataStore and sets the
        // in-memory profile's shortlist to "1".
        bar(page).findViewById(R.id.textViewShortList).performClick();
        waitUntil(() -> text(bar(page), R.id.textViewShortList).equals("Shortlisted"));
        assertEquals(1, data.find("shortlists", "from_user_id", "EZ1001", "to_user_id", "EZ1002").size());
        assertNull(store.getProfile("EZ1002"));
        assertEquals("1", viewer.profiles.get(0).shortlist);

        // the received interest of EZ1002 is accepted on the card
        View card = page.findViewById(R.id.linearLayoutExpIntRespond);
        card.findViewById(R.id.buttonCardAccept).performClick();
        // Accepting on the card sets expint.status to 5 in memory, and the stub marks the interest
        // accepted.
        waitUntil(() -> viewer.profiles.get(0).expint.status == 5);
        assertEquals("accepted", data.find("interests", "from_user_id", "EZ1002").get(0).getString("status"));

        // scrolled away, the sticky copy takes over and shows the same state
        ProfileViewer.ProfileFragment fragment = viewer.pagerAdapter.fragmentsByPosition.get(0);
        // Scrolling 2000 px past the bar makes the sticky copy show, with the same shortlist state
        // as the original bar.
        fragment.scrollView.scrollTo(0, 2000);
        idleFor(100);
        assertTrue(fragment.stickyActionsView.isShown());
        assertFalse(fragment.actionsView.isShown());
        assertEquals("Shortlisted", text(fragment.stickyActionsView, R.id.textViewShortList));

        View second = page(viewer, 1);
        viewer.viewPager.setCurrentItem(1, false);
        bar(second).findViewById(R.id.textViewSendInterest).performClick();
        // Sending an interest disables the button and sets expint.status to 1, and the stub stores
        // the interest as pending.
        waitUntil(() -> text(bar(second), R.id.textViewSendInterest).equals("Interest Sent"));
        assertFalse(bar(second).findViewById(R.id.textViewSendInterest).isEnabled());
        assertEquals(1, viewer.profiles.get(1).expint.status);
        assertEquals("pending", data.find("interests", "from_user_id", "EZ1001", "to_user_id", "EZ1004").get(0).getString("status"));

        // The message action starts MessageDetailsActivity with the shown member's id as toUserId.
        bar(second).findViewById(R.id.textViewMessage).performClick();
        Intent message = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("EZ1004", message.getStringExtra("toUserId"));
    }

    @Test
    public void blockStatusThatArrivesBeforeTheMenuIsLatched() throws Exception {
        // The block row exists before the first visit, so the cached profile carries the blocked
        // state.
        data.list("blocks").put(new JSONObject().put("from_user_id", "EZ1001").put("to_user_id", "EZ1004"));
        page(open(profiles("EZ1004"), 0, true), 0);
        // the second visit binds from the cache while the page is built, before the menu exists
        ProfileViewer cached = open(profiles("EZ1004"), 0, true);
        // The status bound before the menu existed is applied when the menu is created, so unblock
        // shows at once with no wait.
        assertTrue(cached.unblockMenuItem.isVisible());
        assertFalse(cached.blockMenuItem.isVisible());
    }

    @Test
    public void featuredProfileOpensInANewViewer() throws Exception {
        ProfileViewer viewer = open(profiles("EZ1003"), 0, true);
        GridView grid = page(viewer, 0).findViewById(R.id.gridViewFeaturedProfiles);
        waitUntil(() -> grid.getAdapter() != null);
        // men like EZ1003: the featured one, the premium one, then the rest; EZ1007 hides
        String shown = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown += ((Profile) grid.getAdapter().getItem(i)).user_id + " ";
        }
        assertEquals("EZ1004 EZ1002 EZ1008 ", shown);
        // Clicking the first featured profile starts a new ProfileViewer; built from that intent,
        // it shows that member's page, with the member's name as the title.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ProfileViewer.class.getName(), next.getComponent().getClassName());
        ProfileViewer featured = Robolectric.buildActivity(ProfileViewer.class, next).setup().get();
        assertEquals("Profile ID: EZ1004", text(page(featured, 0), R.id.textViewUserId));
        assertEquals("Arun P", featured.getTitle().toString());
    }
}
