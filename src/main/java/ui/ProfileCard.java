package ui;

import android.content.Context;
import android.view.View;

import com.aldevex.app.Profile;

import callbacks.ResponseCallback;

public class ProfileCard {

    public ProfileCard(Context context, Profile profile) {
    }

    public void bind(Profile profile) {
    }

    public View getView() {
        return null;
    }

    public void setOnInterestListener(ResponseCallback<Profile> listener) {
    }

    public void setOnAcceptedListener(ResponseCallback<Profile> listener) {
    }

    public void setOnDeclinedListener(ResponseCallback<Profile> listener) {
    }
}
