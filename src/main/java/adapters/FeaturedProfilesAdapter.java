/*
 * Backs a list or grid of featured profiles. Each cell, reused from convertView when one is given,
 * shows one profile's user name and its photo drawn by Profile.renderProfileImage. The adapter
 * keeps the list it was given rather than a copy, so changes to that list show once the owning
 * view is refreshed.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.app.Profile;
import com.ezhavamangalyam.app.R;

import java.util.ArrayList;

/**
 * The featured profiles under a profile: a cell with each one's photo and name.
 */
public class FeaturedProfilesAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Profile> profiles;

    public FeaturedProfilesAdapter(Context context, ArrayList<Profile> profiles) {
        this.context = context;
        this.profiles = profiles;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when items are added or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.featured_profile_item, parent, false);
        Profile profile = profiles.get(position);
        ((TextView) cell.findViewById(R.id.textViewUserName)).setText(profile.user_name);
        Profile.renderProfileImage(context, profile, cell.findViewById(R.id.imageViewProfileImage));
        return cell;
    }
}
