package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aldevex.app.Profile;

import java.util.ArrayList;

public class FeaturedProfilesAdapter extends BaseAdapter {

    private final ArrayList<Profile> profiles;

    public FeaturedProfilesAdapter(Context context, ArrayList<Profile> profiles) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
