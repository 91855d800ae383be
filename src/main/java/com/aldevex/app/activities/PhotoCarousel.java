/*
 * Shows one profile's photo, titled with the profile's name. Without a profile extra it closes at
 * once.
 */
package com.aldevex.app.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.app.Profile;
import com.ezhavamangalyam.app.R;

/**
 * The photo of the profile in the "profile" extra, full size (base_url + "admin/photos/" +
 * user_photograph1), under the profile's name.
 */
public class PhotoCarousel extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_carousel);
        Profile profile = getIntent().getParcelableExtra("profile");
        if (profile == null) {
            finish();
            // Returning here stops onCreate before any profile field is read.
            return;
        }
        setTitle(profile.user_name);
        ImageView photo = findViewById(R.id.imageViewPhoto);
        Profile.renderProfileImage(this, profile, photo, true);
    }
}
