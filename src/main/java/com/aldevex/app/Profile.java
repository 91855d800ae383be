package com.aldevex.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.aldevex.app.activities.RegistrationActivity.SearchItem;
import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.registration.SearchResultFragment.SearchResultAdapter.ProfileViewHolder;

import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A member's profile as the server sends it; Gson fills the fields by their JSON names.
 */
public class Profile implements Parcelable {

    public String user_id;
    public String user_name;
    public String user_age;
    public String user_height;
    public String user_weight;
    public String user_marital_status;
    public String user_have_children;
    public String user_physical_status;
    public String user_disabled_description;
    public String location;
    public String user_permanent_location;
    public String user_residential_status;
    public String user_native_city;
    public String user_native_district;
    public String user_native_state;
    public String user_education_level;
    public String user_education;
    public String user_education_in_detail;
    public String md_education;
    public String user_occupation;
    public String user_employer;
    public String user_employed_in;
    public String user_working_country;
    public String user_annual_income;
    public String user_login_date;
    public String user_profile_created_by;
    public String user_profile_description;
    public String user_family_type;
    public String user_religious_interest;
    public String user_family_status;
    public String user_fathers_occupation;
    public String user_mothers_occupation;
    public String user_sisters;
    public String user_sisters_married;
    public String user_brothers;
    public String user_brothers_married;
    public String user_muslim_type;
    public String user_about_family;
    public String user_complexion;
    public String user_body_type;
    public String user_blood_group;
    public String user_mother_tongue;
    public String user_language_known;
    public String user_partner_age;
    public String user_partner_height;
    public String partner_education_level;
    public String user_partner_education;
    public String p_md_education;
    public String user_partner_marital_status;
    public String user_partner_occupation;
    public String user_partner_mother_tongue;
    public String user_about_partner;
    public String user_partner_location;
    public String religion_name;
    public String caste_name;
    public String star_name;
    public String raasi_name;
    public String zodiac_name;
    public String user_mahallu_name;
    public String community_willing;
    public String suddha_jathakam;
    public String chovva_dosham;
    public String user_photograph1;
    public String user_photo_status;
    public String user_photo_verifi_status;
    public String shortlist;
    public String disply_status;
    public String disply_status_msg;
    public int user_blocked_status;
    public Expint expint;

    /** 1 a profile row, 2 the load-more row of a result list. */
    public int type;
    /** Set once the member answered this profile's password request. */
    public boolean passwordResponded;

    public Profile(String userId) {
        this.user_id = userId;
    }

    public static boolean equalsToCheckValue(String value, String checkValue) {
        return value != null && value.equals(checkValue);
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean stringGreaterThanInt(String value, int limit) {
        return NumberUtils.toInt(value, 0) > limit;
    }

    /**
     * Copies for the result lists, without the long texts that only the profile viewer shows (it
     * fetches them again), so that the lists stay small. Null gives null.
     */
    public static ArrayList<Profile> getLiteProfileList(ArrayList<Profile> profiles) {
        if (profiles == null) {
            return null;
        }
        Gson gson = new Gson();
        ArrayList<Profile> lite = new ArrayList<>();
        for (Profile profile : profiles) {
            Profile copy = gson.fromJson(gson.toJson(profile), Profile.class);
            copy.user_profile_description = null;
            copy.user_about_family = null;
            copy.user_about_partner = null;
            lite.add(copy);
        }
        return lite;
    }

    /** Shows each height value as its label from the height option list (152 as "5ft 0in - 152cm"). */
    public static void formatHeight(Context context, ArrayList<Profile> profiles) {
        ArrayList<SearchItem> heights = CountryCodeLoader.load(context, "user_height");
        for (Profile profile : profiles) {
            for (SearchItem item : heights) {
                if (item.value.equals(profile.user_height)) {
                    profile.user_height = item.label;
                }
            }
        }
    }

    public static void renderProfileImage(Context context, Profile profile, ImageView view) {
        renderProfileImage(context, profile, view, false);
    }

    /**
     * Loads the profile's photo, the thumbnail or (large) the full photo, into the view, which also
     * carries the profile as its tag for the photo click.
     */
    public static void renderProfileImage(Context context, Profile profile, ImageView view, boolean large) {
        view.setTag(profile);
        if (!NetworkChecker.hasValue(profile.user_photograph1)) {
            view.setImageResource(R.drawable.loading_pic);
            return;
        }
        String folder = large ? "admin/photos/" : "admin/thumbnails/";
        Picasso.with(context).load(AppPreferences.getInstance().getBaseUrl() + folder + profile.user_photograph1)
                .placeholder(R.drawable.loading_pic).into(view);
    }

    public static void renderShortList(Context context, Profile profile, ProfileViewHolder holder) {
        boolean shortlisted = equalsToCheckValue(profile.shortlist, "1");
        holder.textViewShortList.setText(shortlisted ? R.string.shortlisted : R.string.shortlist);
        holder.imageViewShortList.setImageResource(shortlisted ? R.drawable.ic_shortlisted : R.drawable.ic_shortlist);
    }

    public static void renderExpInterest(Profile profile, ProfileViewHolder holder) {
        if (profile.expint != null && NetworkChecker.hasValue(profile.expint.text)) {
            holder.textViewSendInterest.setText(profile.expint.text);
        } else {
            holder.textViewSendInterest.setText(R.string.send_interest);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Profile.class);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
