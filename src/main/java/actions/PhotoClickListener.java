/*
 * Starts the photo carousel screen for one profile when the view it is attached to is clicked. The
 * profile and its user id go along as intent extras.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.aldevex.app.Profile;
import com.aldevex.app.activities.PhotoCarousel;

/**
 * Opens the profile's photo in PhotoCarousel.
 */
public class PhotoClickListener implements View.OnClickListener {

    private final Context context;
    private final Profile profile;

    public PhotoClickListener(Context context, Profile profile) {
        this.context = context;
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, PhotoCarousel.class);
        // Both extras are read when the click happens, not when the listener is built, so later
        // changes to the profile's fields are passed on.
        intent.putExtra("profile", profile);
        intent.putExtra("to_user_id", profile.user_id);
        context.startActivity(intent);
    }
}
