/*
 * Callback that receives the position and item chosen in a single-select dialog.
 */
package app.registration;

import com.aldevex.app.activities.RegistrationActivity;

public interface SingleSelectListener {
    void onSingleItemSelected(int position, RegistrationActivity.SearchItem item);
}
