/*
 * Callback that receives the selected count and items from a multi-select dialog.
 */
package app.registration;

import com.aldevex.app.activities.RegistrationActivity;

import java.util.ArrayList;

public interface MultiSelectListener {
    void onMultiItemsSelected(int selectedCount, ArrayList<RegistrationActivity.SearchItem> items);
}
