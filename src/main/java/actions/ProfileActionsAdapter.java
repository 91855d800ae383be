package actions;

import android.content.Context;
import android.view.View;

import com.aldevex.app.Profile;

public class ProfileActionsAdapter {

    public interface ActionListener {
        void onAction(Profile profile, int action, int pos);
    }

    public ProfileActionsAdapter(Context context, Profile profile) {
    }

    public View getView() {
        return null;
    }

    public void setProfile(Profile profile) {
    }

    public void setActionListener(ActionListener listener) {
    }
}
