package picker;

import android.content.Context;
import android.view.View;

import com.aldevex.app.activities.RegistrationActivity.SearchItem;

import java.util.ArrayList;

public class CodePickerView {

    public interface CodeSelectListener {
        void onSelect(Object selected);
    }

    public CodePickerView(Context context) {
    }

    public void setItems(ArrayList<SearchItem> items, CodeSelectListener listener) {
    }

    public void setMultiItems(ArrayList<SearchItem> items, ArrayList<SearchItem> selected, CodeSelectListener listener) {
    }

    public View getView() {
        return null;
    }
}
