/*
 * Shows a swipeable sequence of member profiles, one page per profile, and lets the user report,
 * block, unblock or ask for a photo of the profile on screen. The activity's profile list is the
 * same ArrayList object the pager adapter holds, so changes made by either side show up in both.
 * Each page fragment loads its profile's details from the local store or the network, fills a
 * details view, and calls back into the activity through one shared ProfileActionListener to
 * update the menu, the arrows and the list. When the user nears the end of the list in list mode,
 * the next result page is requested and appended. On back, list mode caches the whole list and
 * returns the current position as the result.
 */
package com.aldevex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.registration.SearchFragment;
import app.registration.SearchResultFragment;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.MyApplication;
import com.aldevex.app.NetworkChecker;
import com.aldevex.app.Profile;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;
import com.aldevex.app.widget.ScrollViewWithListener;

import storage.LocalDataStore;

import adapters.FeaturedProfilesAdapter;

import actions.PhotoClickListener;
import actions.ProfileActionsAdapter;

import api.FeaturedProfilesApi;
import api.PhotoRequestApi;
import api.ProfileDetailsApi;
import api.ReportApi;
import api.RequestParams;

import ui.ProfileCard;
import ui.ReportDialog;

import rx.android.schedulers.AndroidSchedulers;

import callbacks.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

import rx.schedulers.Schedulers;

/**
 * Takes its input from intent extras: "listType", "showSingleProfile", "paramListSingle",
 * "paramListMultiple", "profiles" and "position". Each menu action works on the profile at
 * currentPosition, which onPageSelected keeps up to date.
 */
public class ProfileViewer extends AppCompatActivity {

    /**
     * A new service proxy is made from the shared ApiClient on every call; updateBlockStatus uses
     * it for both block and unblock.
     */
    private ReportApi getReportApi() {
        return ApiClient.getInstance().create(ReportApi.class);
    }

    /**
     * Used by sendPhotoRequest, which is reached both from the menu item and from a tap on a
     * page's profile image.
     */
    private PhotoRequestApi getPhotoRequestApi() {
        return ApiClient.getInstance().create(PhotoRequestApi.class);
    }

    /**
     * The activity makes the only implementation in onCreate and hands it to every page fragment
     * through the pager adapter, so all pages talk to the same object.
     */
    public interface ProfileActionListener {
        // called when a profile is shown, so that the photo request menu gets updated
        public void onPhotoChecked(Profile profile);
        // called when the block/unblock is checked/updated.. so that main-menu gets updated
        public void onBlockStatusChanged(int blockStatus);
        // called when the profile obj is changed
        public void onProfileChanged(Profile profile, int pos);
        /**
         * Called at the end of each fragment's onCreateView with that page's position; the
         * activity uses it to set the arrow visibility on that page.
         */
        public void onPageVisible(int position);
        /**
         * Fired by a page's right arrow; the activity moves the pager one page forward.
         */
        public void onNextClicked();
        /**
         * Fired by a page's left arrow; the activity moves the pager one page back.
         */
        public void onPreviousClicked();
        /**
         * Fired when the profile image is tapped and the profile has no first photograph; the
         * activity answers by sending a photo request for that profile.
         */
        public void onPhotoRequested(Profile profile);
    }

    /**
     * Holds the text views of one page's details layout and fills them from a Profile. The details
     * frame stays hidden and the progress frame stays visible until bindProfile reaches its end.
     * Most rows are hidden by making the parent of the value view GONE when the value is missing.
     */
    public static class ProfileDetailsView {
        TextView userIdText;
        TextView userNameText;
        LinearLayout detailsFrame;
        LinearLayout progressFrame;
        TextView displayStatusText;

        TextView ageText;
        TextView heightText;
        TextView weightText;
        TextView maritalStatusText;
        TextView physicalStatusText;
        TextView physicalStatusLabelText;
        TextView locationText;
        TextView permanentLocationText;
        TextView educationLevelText;
        TextView categoryText;
        TextView educationDetailsText;
        TextView madrasaEducationText;
        TextView occupationText;
        TextView annualIncomeText;
        TextView loginDateText;
        TextView createdByText;
        TextView descriptionText;

        TextView familyTypeText;
        TextView religiousInterestText;
        TextView familyStatusText;
        TextView fathersJobText;
        TextView mothersJobText;
        TextView sistersText;
        TextView brothersText;
        TextView muslimTypeText;
        TextView aboutFamilyText;

        TextView complexionText;
        TextView bodyTypeText;
        TextView bloodGroupText;
        TextView motherTongueText;
        TextView languagesKnownText;
        /**
         * Second physical-status value, in another section of the layout. Its show and hide test
         * is the reverse of the first one; see bindProfile.
         */
        TextView physicalStatusText1;
        TextView physicalStatusLabel1Text;

        TextView disabledDescriptionText;
        TextView partnerAgeText;
        TextView partnerHeightText;
        TextView partnerEducationLevelText;
        TextView partnerEducationText;
        TextView partnerMadrasaEducationText;
        TextView partnerMaritalStatusText;
        TextView partnerOccupationText;
        TextView partnerMotherTongueText;
        TextView partnerAboutText;
        TextView partnerLocationText;

        TextView religionText;
        TextView casteText;
        TextView starText;
        TextView raasiText;
        TextView zodiacText;
        TextView mahalluText;
        TextView communityWillingText;
        TextView suddhaJathakamText;
        TextView chovvaDoshamText;


        /**
         * Grid of related profiles, filled by showFeaturedProfiles once that request answers.
         */
        GridView featuredGrid;

        /**
         * Used to read highlight colours and to start a new viewer when a featured profile is
         * tapped.
         */
        Context context;

        /**
         * bindViews has to run first, because it assigns detailsFrame and progressFrame, which are
         * used on the next two lines.
         */
        public ProfileDetailsView(Context c, View root) {
            bindViews(root);
            detailsFrame.setVisibility(View.GONE);
            progressFrame.setVisibility(View.VISIBLE);

            context = c;

        }

        /**
         * A null view is skipped, so a layout without that id does not fail here. A null or empty
         * value hides the whole row; any other value shows the row and sets the text. For example,
         * "" hides the row and "28" shows "28".
         */
        private void setTextOrHide(TextView textview, String value) {
            if (textview == null) {
                return;
            }
            if (value == null || value.isEmpty()) {
                hideField(textview);
            } else {
                showField(textview);
                textview.setText(value);
            }

        }

        // Hides the row that holds the text view, together with its label
        private void hideField(TextView textview) {
            // Only the direct parent is hidden, so a label vanishes with the value only when both
            // are children of that same parent.
            View parent = (View) textview.getParent();
            parent.setVisibility(View.GONE);

        }
        /**
         * Shows the row again, whether the layout itself or an earlier hideField call made it
         * GONE.
         */
        private void showField(TextView textview) {
            View parent = (View) textview.getParent();
            parent.setVisibility(View.VISIBLE);
        }


        /**
         * Looks up every view once, from the inflated page root. A view whose id is not in the
         * layout stays null. setTextOrHide tolerates that, but the views bindProfile uses directly
         * (user id, name, status, frames, physical status views) must exist.
         */
        private void bindViews(View root) {

            userIdText = (TextView) root.findViewById(R.id.textViewUserId);
            displayStatusText = (TextView) root.findViewById(R.id.textViewDisplayStatus);
            userNameText = (TextView) root.findViewById(R.id.textViewUserName);
            detailsFrame = (LinearLayout) root.findViewById(R.id.linearLayoutDetailsFrame);
            progressFrame = (LinearLayout) root.findViewById(R.id.linearLayoutProgress);

            ageText = (TextView) root.findViewById(R.id.textViewUserAge);
            heightText = (TextView) root.findViewById(R.id.textViewUserHeightValue);
            weightText = (TextView) root.findViewById(R.id.textViewUserWeightValue);
            maritalStatusText = (TextView) root.findViewById(R.id.textViewUserMaritalStatus);
            physicalStatusText = (TextView) root.findViewById(R.id.textViewUserPhysicalStatus);
            physicalStatusLabelText = (TextView) root.findViewById(R.id.profile_view_user_physical_status_label_id);
            locationText = (TextView) root.findViewById(R.id.textViewUserLocation);
            permanentLocationText = (TextView) root.findViewById(R.id.textViewUserPermanentLocation);
            educationLevelText = (TextView) root.findViewById(R.id.textViewUserEducationLevel);
            categoryText = (TextView) root.findViewById(R.id.textViewUserCategory);
            educationDetailsText = (TextView) root.findViewById(R.id.textViewUserEducationDetails);
            madrasaEducationText = (TextView) root.findViewById(R.id.textViewUserMadrasaEducation);
            occupationText = (TextView) root.findViewById(R.id.textViewUserOccupation);
            annualIncomeText = (TextView) root.findViewById(R.id.textViewUserAnnualIncome);
            loginDateText = (TextView) root.findViewById(R.id.textViewUserLoginDate);
            createdByText = (TextView) root.findViewById(R.id.textViewUserProfileCreatedBy);
            descriptionText = (TextView) root.findViewById(R.id.textViewUserProfileDescription);

            familyTypeText = (TextView) root.findViewById(R.id.textViewUserFamilyType);
            religiousInterestText = (TextView) root.findViewById(R.id.textViewUserReligiousInterest);
            familyStatusText = (TextView) root.findViewById(R.id.textViewUserFamilyStatus);
            fathersJobText = (TextView) root.findViewById(R.id.textViewUserFathersJob);
            mothersJobText = (TextView) root.findViewById(R.id.textViewUserMothersJob);
            sistersText = (TextView) root.findViewById(R.id.textViewUserNoOfSisters);
            brothersText = (TextView) root.findViewById(R.id.textViewUserNoOfBrothers);
            muslimTypeText = (TextView) root.findViewById(R.id.textViewUserMuslimType);
            aboutFamilyText = (TextView) root.findViewById(R.id.textViewUserAboutFamily);

            complexionText = (TextView) root.findViewById(R.id.textViewUserComplexionValue);
            bodyTypeText = (TextView) root.findViewById(R.id.textViewUserBodyType);
            bloodGroupText = (TextView) root.findViewById(R.id.textViewUserBloodGroupValue);
            motherTongueText = (TextView) root.findViewById(R.id.textViewUserMotherTongueValue);
            languagesKnownText = (TextView) root.findViewById(R.id.textViewUserLanguagesKnownValue);
            physicalStatusLabel1Text = (TextView) root.findViewById(R.id.profile_view_user_physical_status_label1_id);
            physicalStatusText1 = (TextView) root.findViewById(R.id.textViewUserPhysicalStatus1);

            disabledDescriptionText = (TextView) root.findViewById(R.id.textViewUserDisabledDescription);
            partnerAgeText = (TextView) root.findViewById(R.id.textViewPartnerAge);
            partnerHeightText = (TextView) root.findViewById(R.id.textViewPartnerHeight);
            partnerEducationLevelText = (TextView) root.findViewById(R.id.textViewPartnerEducationLevel);
            partnerEducationText = (TextView) root.findViewById(R.id.textViewPartnerEducation);
            partnerMadrasaEducationText = (TextView) root.findViewById(R.id.textViewPartnerMadrasaEducation);
            partnerMaritalStatusText = (TextView) root.findViewById(R.id.textViewPartnerMaritalStatus);
            partnerOccupationText = (TextView) root.findViewById(R.id.textViewPartnerOccupation);
            partnerMotherTongueText = (TextView) root.findViewById(R.id.textViewPartnerMotherTongue);
            partnerAboutText = (TextView) root.findViewById(R.id.textViewPartnerAbout);
            partnerLocationText = (TextView) root.findViewById(R.id.textViewPartnerLocation);

            religionText = (TextView) root.findViewById(R.id.textViewReligionName);
            casteText = (TextView) root.findViewById(R.id.textViewCasteName);
            starText = (TextView) root.findViewById(R.id.textViewStarName);
            raasiText = (TextView) root.findViewById(R.id.textViewRaasiName);
            zodiacText = (TextView) root.findViewById(R.id.textViewZodiacName);
            mahalluText = (TextView) root.findViewById(R.id.textViewUserMahalluName);
            communityWillingText = (TextView) root.findViewById(R.id.textViewCommunityWilling);
            suddhaJathakamText = (TextView) root.findViewById(R.id.textViewSuddhaJathakam);
            chovvaDoshamText = (TextView) root.findViewById(R.id.textViewChovvaDosham);

            featuredGrid = (GridView) root.findViewById(R.id.gridViewFeaturedProfiles);


        }

        /**
         * When the display status equals "0" under Profile.equalsToCheckValue, only the status
         * message is shown and the method returns before the details frame is made visible, so the
         * page shows just that message. Otherwise every row is filled or hidden, and the progress
         * frame is swapped for the details frame at the very end.
         */
        public void bindProfile(Profile profile) {


            if (Profile.equalsToCheckValue(profile.disply_status, "0")) {
                displayStatusText.setVisibility(View.VISIBLE);
                displayStatusText.setText(profile.disply_status_msg);
                // don't show anything else
                progressFrame.setVisibility(View.GONE);
                return;
            }

            // The id gets a fixed "Profile ID: " prefix. The name is set as it is, without the
            // hide-when-empty rule.
            userIdText.setText("Profile ID: " + profile.user_id);
            userNameText.setText(profile.user_name);
            setTextOrHide(ageText,profile.user_age);
            setTextOrHide(heightText, profile.user_height);
            setTextOrHide(weightText, profile.user_weight);
            setTextOrHide(maritalStatusText, profile.user_marital_status);

            // This runs after setTextOrHide has set the status text, so it appends to it. Any
            // status other than the literal "Unmarried" gets a children count unless the count is
            // null, empty, the text "null" or "0". For example, status "Divorced" with "2" gives
            // "Divorced, Children: 2".
            if(!profile.user_marital_status.equals("Unmarried")) {
                if(profile.user_have_children != null &&  !profile.user_have_children.isEmpty() && !profile.user_have_children.equals("null") && !profile.user_have_children.equals("0")) {
                    maritalStatusText.append(", Children: " + profile.user_have_children);
                }
            }

            // The first physical-status row is shown, with both value and label in the highlight
            // colour, only for a non-empty value other than "Normal". "Normal", "" and null hide
            // it.
            if (profile.user_physical_status != null && !profile.user_physical_status.equals("Normal") && !profile.user_physical_status.isEmpty()) {
                showField(physicalStatusText);
                physicalStatusText.setText(profile.user_physical_status);
                physicalStatusText.setTextColor(context.getResources().getColor(R.color.blue_highlight));
                physicalStatusLabelText.setTextColor(context.getResources().getColor(R.color.blue_highlight));

            } else {
                hideField(physicalStatusText);
                // The text view itself is also made GONE here, not only its row, so a later
                // showField on the row alone would not make this value visible again.
                physicalStatusText.setVisibility(View.GONE);
            }

            setTextOrHide(locationText, profile.location);
            setTextOrHide(permanentLocationText, profile.user_permanent_location);
            setTextOrHide(educationLevelText,profile.user_education_level);
            setTextOrHide(categoryText, profile.user_education);
            setTextOrHide(educationDetailsText, profile.user_education_in_detail);
            // The madrasa row is shown only when the value parses as an integer greater than zero.
            // For example, "3" shows "3", while "0" or a non-numeric text hides the row.
            if(Profile.isInteger(profile.md_education)){
                if (Integer.valueOf(profile.md_education) > 0) {
                    showField(madrasaEducationText);
                    setTextOrHide(madrasaEducationText, profile.md_education);
                }else {
                    hideField(madrasaEducationText);
                }
            }else {
                hideField(madrasaEducationText);
            }
            setTextOrHide(occupationText, profile.user_occupation);
            setTextOrHide(annualIncomeText, profile.user_annual_income);
            setTextOrHide(loginDateText, profile.user_login_date);
            setTextOrHide(createdByText, profile.user_profile_created_by);

            // The text the layout already has in this view becomes a bold heading above the
            // description; see appendWithHeading.
            appendWithHeading(descriptionText, profile.user_profile_description);

            setTextOrHide(familyTypeText, profile.user_family_type);
            setTextOrHide(religiousInterestText, profile.user_religious_interest);
            setTextOrHide(familyStatusText, profile.user_family_status);
            setTextOrHide(fathersJobText, profile.user_fathers_occupation);
            setTextOrHide(mothersJobText, profile.user_mothers_occupation);

            // Sisters are shown only when Profile.stringGreaterThanInt finds the count above zero,
            // and the married count is appended only when that is also above zero. For example,
            // "3" and "1" give "3, 1- Married"; "3" and "0" give "3".
            if (Profile.stringGreaterThanInt(profile.user_sisters, 0)) {
                showField(sistersText);
                sistersText.setText(profile.user_sisters);
                if (Profile.stringGreaterThanInt(profile.user_sisters_married, 0)) {
                    sistersText.append(", " + profile.user_sisters_married + "- Married");
                }
            } else {
                hideField(sistersText);
            }

            // Same rule as for sisters. For example, brothers "2" with married "0" shows just "2",
            // and "0" brothers hides the row.
            if (Profile.stringGreaterThanInt(profile.user_brothers, 0)) {
                showField(brothersText);
                brothersText.setText(profile.user_brothers);

                if (Profile.stringGreaterThanInt(profile.user_brothers_married, 0)) {
                    brothersText.append(", " + profile.user_brothers_married + "- Married");
                }
            } else {
                hideField(brothersText);
            }

            setTextOrHide(muslimTypeText, profile.user_muslim_type);
            appendWithHeading(aboutFamilyText, profile.user_about_family);

            setTextOrHide(complexionText, profile.user_complexion);
            setTextOrHide(bodyTypeText, profile.user_body_type);
            setTextOrHide(bloodGroupText, profile.user_blood_group);
            setTextOrHide(motherTongueText, profile.user_mother_tongue);
            setTextOrHide(languagesKnownText, profile.user_language_known);

            // The second section is hidden only for exactly "Normal". Any other value, including
            // null or empty, shows it with the highlight colour. The disabled description is shown
            // with it, whatever its value.
            if (profile.user_physical_status != null && profile.user_physical_status.equals("Normal") && !profile.user_physical_status.isEmpty()) {
                hideField(physicalStatusText1);
                hideField(disabledDescriptionText);
            } else {
                showField(physicalStatusText1);
                showField(disabledDescriptionText);
                physicalStatusLabel1Text.setTextColor(context.getResources().getColor(R.color.blue_highlight));
                physicalStatusText1.setTextColor(context.getResources().getColor(R.color.blue_highlight));
                physicalStatusText1.setText(profile.user_physical_status);
                disabledDescriptionText.setText(profile.user_disabled_description);
            }

            // Partner preferences follow the same rule: an empty value hides its row.
            setTextOrHide(partnerAgeText, profile.user_partner_age);
            setTextOrHide(partnerHeightText, profile.user_partner_height);
            setTextOrHide(partnerEducationLevelText, profile.partner_education_level);
            setTextOrHide(partnerEducationText, profile.user_partner_education);
            setTextOrHide(partnerMadrasaEducationText, profile.p_md_education);
            setTextOrHide(partnerMaritalStatusText, profile.user_partner_marital_status);
            setTextOrHide(partnerOccupationText, profile.user_partner_occupation);
            setTextOrHide(partnerMotherTongueText, profile.user_partner_mother_tongue);
            // Like the description and about-family rows, the layout's existing text in this view
            // becomes the heading.
            appendWithHeading(partnerAboutText, profile.user_about_partner);
            setTextOrHide(partnerLocationText, profile.user_partner_location);

            // Religious and community fields follow the same hide-when-empty rule.
            setTextOrHide(religionText, profile.religion_name);
            setTextOrHide(casteText, profile.caste_name);
            setTextOrHide(starText, profile.star_name);
            setTextOrHide(raasiText, profile.raasi_name);
            setTextOrHide(zodiacText, profile.zodiac_name);
            setTextOrHide(mahalluText, profile.user_mahallu_name);
            setTextOrHide(communityWillingText, profile.community_willing);
            setTextOrHide(suddhaJathakamText, profile.suddha_jathakam);
            setTextOrHide(chovvaDoshamText, profile.chovva_dosham);

            // The details become visible only here, so the blocked-profile path above never
            // reveals a half-filled frame.
            progressFrame.setVisibility(View.GONE);
            detailsFrame.setVisibility(View.VISIBLE);

        }

        /**
         * Reads the view's current text as the heading, so it has to be called once per view: a
         * second call would turn the whole earlier result into the new heading. For example,
         * heading "About" (5 chars) and text "Hi" build "\nAbout\nHi" (length 9). The bold span
         * covers indices 1 to 6 and the normal span runs from 5 to 9.
         */
        private void appendWithHeading(TextView textview, String text) {

            // A missing value hides the row and leaves the heading text untouched.
            if(text == null || text.isEmpty()) {
                hideField(textview);
                return;
            } else {
                showField(textview);
            }
            // the existing text becomes a bold heading above the value
            String existingText = textview.getText().toString();
            SpannableStringBuilder headingBuilder = new SpannableStringBuilder("\n");
            headingBuilder.append(existingText);
            headingBuilder.setSpan(new StyleSpan(Typeface.BOLD),1,existingText.length()+1,0);
            headingBuilder.append("\n");
            headingBuilder.append(text);
            headingBuilder.setSpan(new StyleSpan(Typeface.NORMAL),existingText.length(),headingBuilder.length(),0);
            textview.setText(headingBuilder);

        }

        /**
         * Each call puts a new adapter on the grid and a new click listener on it, replacing the
         * old ones.
         */
        public void showFeaturedProfiles(ArrayList<Profile> featuredProfiles) {
            FeaturedProfilesAdapter adapter = new FeaturedProfilesAdapter(context, featuredProfiles);
            featuredGrid.setAdapter(adapter);

            featuredGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast relies on the grid's adapter returning Profile objects as its
                    // items.
                    Profile selectedProfile = (Profile) parent.getItemAtPosition(position);
                    Intent i = new Intent(context, ProfileViewer.class);
                    ArrayList<Profile> profiles = new ArrayList<Profile>();
                    profiles.add(selectedProfile);
                    // The one-element list is stored as a Serializable extra and read back by
                    // onCreate with getSerializableExtra("profiles"). With showSingleProfile
                    // false, the new viewer takes onCreate's list-mode path.
                    i.putExtra("profiles", profiles);
                    i.putExtra("position", 0);
                    i.putExtra("showSingleProfile", false);
                    context.startActivity(i);
                }
            });
        }
    }

    /**
     * One page of the viewer. onCreateView builds two action bars for the same profile (one
     * inline, one pinned to the bottom), the interest card and the details view, then starts the
     * details and featured requests and reports the page as visible. The listener is held only in
     * a field, not in the arguments bundle, so only fragments made through newInstance have one.
     */
    public static class ProfileFragment extends Fragment {

        /**
         * Created in onCreateView before any load starts, because both load paths write into it.
         */
        private ProfileDetailsView detailsView;

        private FeaturedProfilesApi getFeaturedProfilesApi() {
            return ApiClient.getInstance().create(FeaturedProfilesApi.class);
        }

        /**
         * The profile is parcelled into the arguments as "profile" and the page index as
         * "position"; onCreateView reads both back.
         */
        public static ProfileFragment newInstance(Profile profile, ProfileActionListener listener, int position) {
            ProfileFragment fragment = new ProfileFragment();

            Bundle args = new Bundle();
            args.putParcelable("profile", profile);
            args.putInt("position", position);
            fragment.setArguments(args);

            fragment.setListener(listener);
            return fragment;
        }

        /**
         * Static, and builds a new proxy on each call, like the other API getters.
         */
        public static ProfileDetailsApi getProfileDetailsApi() {
            return ApiClient.getInstance().create(ProfileDetailsApi.class);
        }

        /**
         * The request runs on the io scheduler and delivers on the main thread, so the success
         * callback can touch the grid directly. It sends the folder name, the signed-in user's id
         * and password, and the viewed profile's id. A null parse result leaves the grid empty,
         * and errors are dropped without a message.
         */
        private void loadFeaturedProfiles(Profile profile) {
            getFeaturedProfilesApi().fetch(
                    AppPreferences.getInstance().getFolderName(),
                    SearchFragment.getUserId(getActivity()),
                    SearchFragment.getUserPassword(getActivity()),
                    profile.user_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResponseCallback<String>() {
                        @Override
                        public void call(String response) {
                            ArrayList<Profile> profiles =
                                    SearchFragment.parseProfiles(response);
                            if (profiles == null) {
                                return;
                            }

                            AppLogger.debug("aldevex:", "ProfileViewFragment: " +
                                    " loading featured profiles " + profiles.size());

                            detailsView.showFeaturedProfiles(profiles);
                        }
                    }, new ResponseCallback<Throwable>() {
                        @Override
                        public void call(Throwable error) {

                        }
                    });

        }

        /**
         * Looks up the local store by user id first and, on a hit, binds without any network call.
         * On a miss it fetches, and only a response whose display status is not "0" is saved, so
         * hidden profiles are fetched again every time. Both the cache path and the network path
         * hide both action bars for a hidden profile.
         */
        private void loadProfileDetails(final Profile profile) {

            String cachedProfileJson = LocalDataStore.getInstance(getContext())
                        .getProfile(profile.user_id);
                if (cachedProfileJson != null) {
                    Profile profileDetails = new Gson().fromJson(cachedProfileJson,
                            Profile.class);
                    if (Profile.equalsToCheckValue(profileDetails.disply_status, "0")) {
                        // This binds the profile passed in, not the cached one, and
                        // ProfileDetailsView.bindProfile then applies its own status check to that
                        // object.
                        detailsView.bindProfile(profile);
                        stickyActionsView.setVisibility(View.GONE);
                        actionsView.setVisibility(View.GONE);
                        return;
                    }
                    // The fragment's bindProfile, which also fills both action bars, tells the
                    // activity the block and photo state, and sets up the image.
                    bindProfile(profileDetails);
                    Log.d("ProfileViewFragment: "
                            , "loadProfileDetails: from cache: " + profileDetails.user_id);
                    return;
                }
                getProfileDetailsApi().fetch(AppPreferences.getInstance().getFolderName(),
                        SearchFragment.getUserId(getActivity()),
                        SearchFragment.getUserPassword(getActivity()),
                        profile.user_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response) {
                                // Gson maps the raw JSON onto Profile fields. The raw string is
                                // kept to be saved as-is below.
                                Profile profileDetails = new Gson().fromJson(response,
                                        Profile.class);
                                Log.d("ProfileViewFragment: ",
                                        "loadProfileDetails: from net" + profileDetails.user_id);
                                if (Profile.equalsToCheckValue(profileDetails.disply_status, "0")) {
                                    detailsView.bindProfile(profileDetails);
                                    stickyActionsView.setVisibility(View.GONE);
                                    actionsView.setVisibility(View.GONE);
                                    return;
                                }
                                // Stored under the same user id the lookup above reads.
                                // onProfileUpdated and updateBlockStatus remove this entry so the
                                // next load goes to the server.
                                LocalDataStore.getInstance(getContext()).
                                        saveProfile(profileDetails.user_id, response);
                                bindProfile(profileDetails);
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On failure the error is only logged, so the page keeps showing
                                // its progress frame.
                                AppLogger.error("aldevex:",
                                        "ProfileViewFragment: "
                                                + " failed getProfileDetails() ", throwable);
                            }
                        });


        }

        /**
         * The arrows only forward to the listener; the activity moves the pager. This needs
         * setListener to have run first.
         */
        private void setupNavButtons() {
            leftNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPreviousClicked();
                }
            });

            rightNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNextClicked();
                }
            });
        }

        ImageView leftNavButton;
        ImageView rightNavButton;
        LinearLayout actionsBar;
        /**
         * Inline action bar, placed inside actionsBar in the scrolling content.
         */
        View actionsView;
        /**
         * Second action bar for the same profile, pinned to the bottom of stickyFrame and shown
         * only while the inline bar is scrolled up.
         */
        View stickyActionsView;

        ProfileActionsAdapter mainActionsAdapter;
        ProfileActionsAdapter stickyActionsAdapter;
        /**
         * Remembers which bar is showing, so visibility is changed only when the scroll crosses
         * the threshold, not on every scroll event.
         */
        boolean stickyShown;

        /**
         * Holds the interest card's view, added in setupInterestView.
         */
        LinearLayout responseContainer;
        ProfileCard interestView;
        ScrollViewWithListener scrollView;
        FrameLayout stickyFrame;
        ImageView profileImageView;

        /**
         * The card's interest, accept and decline callbacks all go through onProfileUpdated, with
         * the page position fixed when the page is created.
         */
        private void setupInterestView(Profile profile, final int position) {

            interestView = new ProfileCard(getContext(), profile);
            interestView.bind(profile);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            responseContainer.addView(interestView.getView(), params);

            interestView.setOnInterestListener(new ResponseCallback<Profile>() {
                @Override
                public void call(Profile profile) {
                    onProfileUpdated(profile,position);
                }
            });
            // Accept and decline share one callback, since both only need to refresh the page and
            // the list.
            ResponseCallback<Profile> respondListener = new ResponseCallback<Profile>() {
                @Override
                public void call(Profile profile) {
                    onProfileUpdated(profile,position);
                }
            };
            interestView.setOnAcceptedListener(respondListener);
            interestView.setOnDeclinedListener(respondListener);
        }

        /**
         * Both action bars and the card reflect the new state before the cache entry is dropped
         * and the activity's list is updated.
         */
        private void onProfileUpdated(Profile profile, int pos) {
            mainActionsAdapter.setProfile(profile);
            stickyActionsAdapter.setProfile(profile);
            interestView.bind(profile);

            // invalidate the profile cache so that we will get the new state from server
            LocalDataStore.getInstance(getContext()).invalidateProfile(profile.user_id);

            // The activity sets this profile at pos in its list, which is the same list the pager
            // adapter reads, so a page rebuilt later by getItem starts from the updated profile.
            listener.onProfileChanged(profile, pos);
        }

        /**
         * Fills the details view and both action bars, pushes block status and photo state to the
         * activity's menu, and renders the image. It then picks the image's tap action: a photo
         * request when the profile has no first photograph, a "not approved" toast when the
         * verification status contains "n", and the photo viewer otherwise.
         */
        private void bindProfile(final Profile profile) {
            detailsView.bindProfile(profile);
            mainActionsAdapter.setProfile(profile);
            stickyActionsAdapter.setProfile(profile);

            // Block status and photo presence drive menu items owned by the activity, so they go
            // through the listener instead of being set here.
            listener.onBlockStatusChanged(profile.user_blocked_status);
            listener.onPhotoChecked(profile);

            Profile.renderProfileImage(getActivity(), profile, profileImageView, true);

            // This test comes first, so a profile without a first photograph gets the request
            // action whatever its verification status.
            if (!NetworkChecker.hasValue(profile.user_photograph1)) {
                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPhotoRequested(profile);
                    }
                });
            } else if(profile.user_photo_verifi_status.contains("n")) {
                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastHelper.show(getActivity(), "Photo not approved yet");
                    }
                });
            }  else {
                profileImageView.setOnClickListener(new PhotoClickListener(
                        getActivity(), profile));
            }

        }

        /**
         * Only logs, then defers to the base class.
         */
        @Override
        public void onResume() {
            Log.d("ProfileViewFragment: ", "onResume: ");
            super.onResume();
        }

        /**
         * The order of steps matters. The action adapters exist before their views are taken.
         * profileImageView and detailsView are assigned before loadProfileDetails, because a cache
         * hit binds at once, on this thread. The listener must be set before setupNavButtons and
         * onPageVisible.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d("ProfileViewFragment: ", "onCreateView: ");
            // Arguments are present only for fragments made through newInstance.
            Profile profile = getArguments().getParcelable("profile");
            AppLogger.debug("aldevex:", "ProfileViewFragment: " +
                    " create profile frag for " + profile.user_id);
            mainActionsAdapter = new ProfileActionsAdapter(getActivity(), profile);
            stickyActionsAdapter = new ProfileActionsAdapter(getActivity(), profile);
            final int position = getArguments().getInt("position");
            // Inflated without a parent; the pager attaches the returned root later.
            View root = inflater.inflate(R.layout.profile_viewer_item, null);

            leftNavButton = (ImageView) root.findViewById(R.id.imageViewNavLeft);
            rightNavButton = (ImageView) root.findViewById(R.id.imageviewNavRight);
            actionsBar = (LinearLayout) root.findViewById(R.id.linearLayoutProfileActionsBar);
            responseContainer = (LinearLayout) root.findViewById(R.id.linearLayoutExpIntRespond);
            stickyFrame = (FrameLayout) root.findViewById(R.id.frameLayoutFrame);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            actionsView = mainActionsAdapter.getView();
            stickyActionsView = stickyActionsAdapter.getView();

            actionsBar.addView(actionsView, params);


            FrameLayout.LayoutParams stickyParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            stickyParams.gravity = Gravity.BOTTOM;
            // The sticky bar sits at the bottom of the frame and starts GONE; the scroll listener
            // below decides when it shows.
            stickyFrame.addView(stickyActionsView,stickyParams);
            stickyActionsView.setVisibility(View.GONE);

            scrollView = root.findViewById(R.id.scrollView);
            setupInterestView(profile, position);
            // Compares the inline bar's y position on screen with 200. Below 200 the sticky bar
            // replaces the inline one; at 200 or more the inline bar comes back. For example, y
            // 150 shows the sticky bar and y 350 shows the inline bar.
            scrollView.setOnScrollListener(new ScrollViewWithListener.OnScrollListener() {
                @Override
                public void onScrollChanged(int x, int y, int oldx, int oldy) {
                    int[] locationOnScreen = new int[2];
                    actionsBar.getLocationOnScreen(locationOnScreen);
                    if (locationOnScreen[1] < 200) {
                        if (!stickyShown) {
                            stickyShown = true;
                            stickyActionsView.setVisibility(View.VISIBLE);
                            actionsView.setVisibility(View.GONE);
                        }
                    } else {
                        if (stickyShown) {
                            stickyShown = false;
                            stickyActionsView.setVisibility(View.GONE);
                            actionsView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // The pos passed by the adapter is ignored; the page's own position from its arguments
            // is used, so both bars update the same list entry.
            mainActionsAdapter.setActionListener(new ProfileActionsAdapter.ActionListener() {
                @Override
                public void onAction(Profile profile, int action, int pos) {
                    onProfileUpdated(profile, position);
                }
            });
            stickyActionsAdapter.setActionListener(new ProfileActionsAdapter.ActionListener() {
                @Override
                public void onAction(Profile profile, int action, int pos) {
                    onProfileUpdated(profile, position);
                }
            });

            setupNavButtons();

            // Must come before loadProfileDetails below, which writes into it.
            detailsView = new ProfileDetailsView(getActivity(), root);
            // Assigned before loadProfileDetails, whose cache path calls bindProfile right away
            // and sets this view's click listener.
            profileImageView = root.findViewById(R.id.imageViewProfileImage);

            loadProfileDetails(profile);
            loadFeaturedProfiles(profile);
            // By now getItem has stored this fragment in fragmentsByPosition, so the activity's
            // updateNavVisibility can find it and set its arrows.
            listener.onPageVisible(position);

            return root;
        }

        /**
         * Set by newInstance through setListener. Every arrow, action and load callback on this
         * page goes through it.
         */
        ProfileActionListener listener;
        /**
         * INVISIBLE, not GONE, so the arrow keeps its space and the layout does not shift.
         */
        public void hideLeftNav() {
            leftNavButton.setVisibility(View.INVISIBLE);
        }

        public void hideRightNav() {
            rightNavButton.setVisibility(View.INVISIBLE);
        }

        public void showLeftNav() {
            leftNavButton.setVisibility(View.VISIBLE);
        }

        public void showRightNav() {
            rightNavButton.setVisibility(View.VISIBLE);
        }

        public void setListener(ProfileActionListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Builds a ProfileFragment for a position only when the pager asks for it, and keeps a map
     * from position to the live fragment so the activity can reach a page's arrows.
     */
    public static class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The same list object the activity holds, so appends and replacements on either side are
         * seen by both.
         */
        ArrayList<Profile> profiles;
        ProfileActionListener listener;
        public ProfilePagerAdapter(FragmentManager fm,
                                   ArrayList<Profile> profiles,
                                   ProfileActionListener listener) {
            super(fm);
            this.profiles = profiles;
            this.listener = listener;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps fragmentsByPosition in step with this adapter. After this runs for a position,
            // lookups for it return null until getItem builds a new fragment there.
            fragmentsByPosition.remove(position);
        }

        /**
         * Filled in getItem and emptied in destroyItem; updateNavVisibility reads it to find a
         * page's fragment.
         */
        public HashMap<Integer, ProfileFragment> fragmentsByPosition =
                new HashMap<Integer, ProfileFragment>();
        /**
         * Each call makes a new fragment from the current list entry and overwrites any earlier
         * map entry for that position.
         */
        @Override
        public Fragment getItem(int position) {
            Profile profile = profiles.get(position);
            ProfileFragment fragment =
                    ProfileFragment.newInstance(profile, listener, position);

            fragmentsByPosition.put(position, fragment);
            AppLogger.debug("aldevex:", "ProfViewerFragAdapter: creating fragment for pos:" + position);
            return fragment;
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        /**
         * Appends to the shared list, so the activity's profiles grows as well.
         * notifyDataSetChanged then lets the pager see the larger getCount.
         */
        public void addProfiles(ArrayList<Profile> moreProfiles) {
            profiles.addAll(moreProfiles);
            notifyDataSetChanged();
        }

        /**
         * Returns the list itself, not a copy, so callers change the adapter's data directly.
         */
        public ArrayList<Profile> getProfiles() {
            return profiles;
        }
    }

    ViewPager viewPager;
    ProfilePagerAdapter pagerAdapter;
    /**
     * Menu items stay null until onCreateOptionsMenu runs, which can be after the first page has
     * bound its profile.
     */
    MenuItem blockMenuItem;
    MenuItem unblockMenuItem;
    MenuItem photoRequestMenuItem;
    /**
     * Block status that arrived before the menu existed; onCreateOptionsMenu applies it once and
     * clears it.
     */
    Integer pendingBlockStatus;
    ProfileActionListener listener;

    /**
     * Adds nothing to the base class behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * In list mode, the whole list, including pages loaded since launch, goes to the MyApplication
     * cache, and the current position is returned as RESULT_OK. In single mode, finish is called
     * before super, with no result set.
     */
    @Override
    public void onBackPressed() {
        if (!showSingleProfile) {
            Bundle b = new Bundle();
            b.putInt("position", currentPosition);

            // update the cache with newly fetched/updated profiles
            MyApplication.cacheProfiles(pagerAdapter.getProfiles());

            Intent i = new Intent();
            i.putExtras(b);
            setResult(RESULT_OK, i);
        } else {
            finish();
        }
        super.onBackPressed();
    }

    // parameters for the request that loads more profiles
    HashMap<String, String> singleParams;

    // parameters for the request that loads more profiles,
    // each with possibly more than one value
    HashMap<String, List<String>> multipleParams;

    // true if only the given profiles are shown and no more are loaded
    boolean showSingleProfile;

    /**
     * Sets up the list, the shared listener, the pager and the load-more trigger. Single mode uses
     * only the "profiles" extra. List mode prefers a list cached by MyApplication over the extra
     * and clears that cache afterwards, so it is used once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_viewer);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Defaults to 0 when missing; it is passed on to SearchResultFragment.requestSearch to
        // load more pages.
        listType = getIntent().getIntExtra("listType", 0);
        showSingleProfile = getIntent().getBooleanExtra("showSingleProfile", false);
        // Read in both modes but used only in list mode, where onPageSelected increments its
        // "page" entry.
        singleParams = (HashMap<String, String>) getIntent().getSerializableExtra("paramListSingle");
        if (showSingleProfile) {
            profiles = (ArrayList<Profile>) getIntent().getSerializableExtra("profiles");
        } else {
            // first check if we were invoked after cleanup... In that case
            // profiles will be coming from cache

            profiles = MyApplication.getCachedProfiles();
            // No cached list means a normal launch, so the list comes from the intent extra.
            if (profiles == null) {
                profiles = (ArrayList<Profile>) getIntent().getSerializableExtra("profiles");
            }
            // clear the cache always here
            MyApplication.clearCachedProfiles();
        }
        multipleParams = (HashMap<String, List<String>>) getIntent().getSerializableExtra("paramListMultiple");
        // Collects every profile appended by later result pages.
        loadedProfiles = new ArrayList<Profile>();

        // The starting page; setTitle below calls get on it, so it has to be a valid index into
        // the list.
        initialPosition = getIntent().getIntExtra("position", 0);
        currentPosition = initialPosition;

        setTitle(profiles.get(initialPosition).user_name);
        listener = new ProfileActionListener() {
            @Override
            public void onProfileChanged(Profile profile, int pos) {
                // Writes into the list shared with the pager adapter, so rebuilt pages use the new
                // profile.
                ProfileViewer.this.profiles.set(pos, profile);
            }

            @Override
            public void onPreviousClicked() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }

            @Override
            public void onBlockStatusChanged(int blockStatus) {
                if (blockMenuItem == null || unblockMenuItem == null) {
                    // just latch it: onBlockStatusChanged is called right after
                    // onCreateView. But onCreateMenu happens later.
                    pendingBlockStatus = blockStatus;
                } else {
                    updateBlockMenu(blockStatus);
                }
            }

            @Override
            public void onPhotoChecked(Profile profile) {
                // Before onCreateOptionsMenu the item is null. The exception is caught and the
                // update is skipped; unlike block status, it is not latched for later.
                try {
                    if (NetworkChecker.hasValue(profile.user_photograph1)) {
                        photoRequestMenuItem.setVisible(false);
                    } else {
                        photoRequestMenuItem.setVisible(true);
                    }
                } catch (NullPointerException e) {
                }
            }

            @Override
            public void onPageVisible(int position) {
                // Sets the arrows of the page that just built its view.
                updateNavVisibility(position);
            }

            @Override
            public void onPhotoRequested(Profile profile) {
                sendPhotoRequest(profile);
            }

            @Override
            public void onNextClicked() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        };
        // Gets the activity's own list object, so both sides share it from here on.
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), profiles, listener);
        // Keeps one page on each side of the current one, so neighbouring fragments are built and
        // start loading their details before they are shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Has to follow setAdapter; without an adapter there is no page to move to.
        viewPager.setCurrentItem(initialPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("ProfileViewer: ", "onPageSelected: setting title:" +
                        profiles.get(position).user_name);
                setTitle(profiles.get(position).user_name);
                currentPosition = position;
                // More profiles are requested when fewer than 4 pages remain, counting the current
                // one, and no request is in flight, and only in list mode. For example, 20
                // profiles at position 17 gives 3 < 4, so it loads; at position 16 it gives 4 and
                // does not.
                if (profiles.size() - currentPosition < 4 && !loadingMore && !showSingleProfile) {
                    loadingMore = true;
                    // The list's params carry the page it last asked for: ask for the one after.
                    singleParams.put("page", String.valueOf(NumberUtils.toInt(singleParams.get("page"), 0) + 1));
                    SearchResultFragment.requestSearch(listType, singleParams, multipleParams,
                            new ResponseCallback<String>() {

                                @Override
                                public void call(String response) {
                                    // The flag is cleared before parsing, so a null parse result
                                    // below still lets the next page change try again with the
                                    // next page number.
                                    loadingMore = false;
                                    // parse the profiles
                                    ArrayList<Profile> searchProfiles =
                                            SearchFragment.parseProfiles(response);
                                    if (searchProfiles == null) {
                                        return;
                                    }
                                    // Read before addProfiles, because the list is the same object
                                    // the adapter appends to. For example, with 20 profiles this
                                    // is 19; after adding 10, page 19 is no longer last and gets
                                    // its right arrow back.
                                    int previousLastPosition = profiles.size() - 1;
                                    pagerAdapter.addProfiles(searchProfiles);
                                    loadedProfiles.addAll(searchProfiles);
                                    updateNavVisibility(previousLastPosition);
                                }
                            },
                            new ResponseCallback<Throwable>() {
                                @Override
                                public void call(Throwable error) {
                                    // Clears the flag so the next page change can retry. The page
                                    // number stays incremented.
                                    loadingMore = false;
                                }
                            });
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * All four items are added in code, with group 0 and order 0. The photo request item starts
     * visible until a page reports its photo state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.profile_viewer_report, 0,
                R.string.profile_view_report);
        blockMenuItem = menu.add(0, R.id.profile_viewer_block, 0,
                R.string.profile_view_block);

        unblockMenuItem = menu.add(0, R.id.profile_viewer_unblock, 0,
                R.string.profile_view_unblock);

        photoRequestMenuItem = menu.add(0, R.id.profile_viewer_send_photo_request, 0,
                R.string.profile_view_send_photo_request);
        // Applies a block status a page reported before the menu existed, then clears the latch so
        // it is used only once.
        if (pendingBlockStatus != null) {
            Log.d("ProfileViewer: ", "onCreateOptionsMenu: blockStatus latched ");
            updateBlockMenu(pendingBlockStatus);
            pendingBlockStatus = null;
        }

        return true;
    }

    /**
     * 1 means blocked, so only Unblock is shown. Any other value, for example 0, shows only Block.
     */
    private void updateBlockMenu(int blockStatus) {
        if (blockStatus == 1) {
            blockMenuItem.setVisible(false);
            unblockMenuItem.setVisible(true);
        } else {
            blockMenuItem.setVisible(true);
            unblockMenuItem.setVisible(false);
        }
    }


    /**
     * Every action works on the profile at currentPosition. super is called for every item,
     * handled here or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        if (resId == R.id.profile_viewer_report) {
            // The report dialog gets only the current profile's user id.
            new ReportDialog(profiles.get(currentPosition).user_id).show(this);
        } else if (resId == R.id.profile_viewer_block) {
            updateBlockStatus("block");
        } else if (resId == R.id.profile_viewer_unblock) {
            updateBlockStatus("unblock");
        } else if (resId == R.id.profile_viewer_send_photo_request) {
            sendPhotoRequest(profiles.get(currentPosition));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The common parameters come from RequestParams.build, plus the target's id. The toast shows
     * the server's "errors" field; a network failure shows a generic retry message.
     */
    private void sendPhotoRequest(Profile profile) {

        HashMap<String, String> params = RequestParams.build(this);
        params.put("to_user_id", profile.user_id);

        getPhotoRequestApi().requestPhoto(AppPreferences.getInstance().getFolderName(),
                params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String s) {
                        if (ResponseParser.getStatus(s) == 1) {
                            // success
                            ToastHelper.show(getApplicationContext(),
                                    ResponseParser.getString(s, "errors"));
                        } else {
                            // show the server's message
                            ToastHelper.show(getApplicationContext(),
                                    ResponseParser.getString(s, "errors"));
                        }
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                    }
                });

    }

    /**
     * act is "block" or "unblock", chosen by the menu. On status 1 the current profile's blocked
     * flag is set to 1 or 0, its cached details are removed and the menu is refreshed. Any other
     * status, and any failure, shows the generic retry message.
     */
    private void updateBlockStatus(final String act) {
        HashMap<String, String> params = RequestParams.build(this);
        params.put("to_user_id", profiles.get(currentPosition).user_id);
        params.put("act", act);
        getReportApi().blockUser(AppPreferences.getInstance().getFolderName(),
                params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String s) {
                        if (ResponseParser.getStatus(s) == 1) {
                            // success
                            ToastHelper.show(getApplicationContext(),
                                    ResponseParser.getString(s, "errors"));

                            // The profile is taken from currentPosition when the response arrives
                            // and changed in place; set stores the same object back into the
                            // shared list.
                            Profile profile = profiles.get(currentPosition);
                            if (act.equals("block")) {
                                profile.user_blocked_status = 1;
                            } else {
                                profile.user_blocked_status = 0;
                            }
                            profiles.set(currentPosition, profile);
                            // Removing the stored details makes the next load of this profile go
                            // to the server and pick up the new block state.
                            LocalDataStore.getInstance(getApplicationContext()).invalidateProfile(profile.user_id);
                            updateBlockMenu(profile.user_blocked_status);
                        } else {
                            ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                        }
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                    }
                });


    }

    /**
     * The left arrow is hidden on page 0 and the right arrow on the last page of the list at call
     * time. For example, with 20 profiles position 19 hides the right arrow; once the list grows
     * to 30 it shows again.
     */
    private void updateNavVisibility(int position) {
        AppLogger.debug("aldevex:", "ProfileViewer: " +
                " updateNavVisibility()");

        // Holds only fragments that getItem created and that haven't been removed since. A position
        // whose page isn't built yet, or was dropped, gives null.
        ProfileFragment profileFragment = pagerAdapter.fragmentsByPosition.get(position);

        // Returns early when the page has no live fragment, for instance because it is not built
        // yet.
        if (profileFragment == null) {
            AppLogger.warn("aldevex:", "ProfileViewer: " +
                    " fragment not inserted yet");
            return;
        }
        if (position == 0) {
            pagerAdapter.fragmentsByPosition.get(position).hideLeftNav();
        } else {
            pagerAdapter.fragmentsByPosition.get(position).showLeftNav();
        }
        if (position == profiles.size() - 1) {
            pagerAdapter.fragmentsByPosition.get(position).hideRightNav();
        } else {
            pagerAdapter.fragmentsByPosition.get(position).showRightNav();
        }
    }

    /**
     * Changed only in onPageSelected; used by the menu actions, the back result and
     * onActivityResult.
     */
    int currentPosition;
    int initialPosition;

    /**
     * The same list object as pagerAdapter.profiles, so entries set here are what getItem builds
     * pages from.
     */
    ArrayList<Profile> profiles;
    ArrayList<Profile> loadedProfiles;
    /**
     * Guards against a second load-more request while one is in flight; both request callbacks
     * clear it.
     */
    boolean loadingMore;

    /**
     * Read from the "listType" extra and passed back to requestSearch when more pages are loaded.
     */
    int listType;


    /**
     * On an OK result for request code 101 that carries a "profile" extra, that profile replaces
     * the current entry. A new adapter over the same list is then set on the pager, so every page
     * is rebuilt from the list, and the view returns to currentPosition. The old adapter and its
     * fragment map are dropped with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == 101) {

            Profile changedProfile =data.getParcelableExtra("profile");
            if(changedProfile != null) {
                profiles = pagerAdapter.getProfiles();
                profiles.set(currentPosition, changedProfile);
                pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), profiles, listener);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentPosition);
            }
            Log.d("ProfileViewer: "
                    , "onActivityResult: pos:"+currentPosition);
        }
    }
}
