/*
 * Wraps a ListView that callers place in a popup through getView. setItems fills it for a single
 * choice, and setMultiItems for several. Both report through onSelect: setItems passes the one
 * SearchItem tapped, and setMultiItems passes an ArrayList of the checked ones, so the listener
 * must cast to match the mode it asked for. Rows show each item's label through
 * SearchItem.toString.
 */
package picker;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.aldevex.app.activities.RegistrationActivity.SearchItem;
import com.ezhavamangalyam.app.R;

import java.util.ArrayList;

/**
 * A list of SearchItems for the sliding popups: a single pick reports the tapped item, a multi
 * pick reports the checked items when Done is tapped.
 */
public class CodePickerView {

    public interface CodeSelectListener {
        void onSelect(Object selected);
    }

    private final Context context;
    private final ListView listView;

    public CodePickerView(Context context) {
        this.context = context;
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
    }

    public void setItems(final ArrayList<SearchItem> items, final CodeSelectListener listener) {
        // A tap reports at once, and no row stays checked.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelect(items.get(position));
            }
        });
    }

    /** The items whose value is among the selected ones start checked. */
    public void setMultiItems(final ArrayList<SearchItem> items, ArrayList<SearchItem> selected, final CodeSelectListener listener) {
        // The Done button is a list footer, so it sits after the last item and scrolls with the
        // list.
        Button doneButton = new Button(context);
        doneButton.setText(R.string.member_picker_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<SearchItem> checked = new ArrayList<>();
                // Checked positions follow adapter order. The footer sits at position
                // items.size(), so this loop reads only real items.
                SparseBooleanArray positions = listView.getCheckedItemPositions();
                for (int i = 0; i < items.size(); i++) {
                    if (positions.get(i)) {
                        checked.add(items.get(i));
                    }
                }
                listener.onSelect(checked);
            }
        });
        // The footer is added before setAdapter, an order older Android versions required.
        listView.addFooterView(doneButton);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, items));
        // Rows are pre-checked by matching value, not by object, so selections kept from an
        // earlier list still match a freshly loaded one. For items with values A, B and C and
        // selected [C], only position 2 starts checked. Null entries in selected are ignored.
        for (int i = 0; selected != null && i < items.size(); i++) {
            for (SearchItem item : selected) {
                if (item != null && item.value.equals(items.get(i).value)) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    public View getView() {
        return listView;
    }
}
