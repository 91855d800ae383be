package actions;

import android.content.Context;
import android.view.View;

import com.aldevex.app.Profile;

public class PhotoClickListener implements View.OnClickListener {

    public PhotoClickListener(Context context, Profile profile) {
    }

    @Override
    public void onClick(View v) {
    }
}
