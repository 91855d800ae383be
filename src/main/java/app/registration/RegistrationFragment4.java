/*
 * Collects a partner-preference form (age and height ranges, marital status, education,
 * occupation, country, state, location and free text) and submits it as a type 4 request. A click
 * on a field goes through onFieldClick, which records lastSelectedView and starts a loader.
 * onOptionsLoaded then opens the search dialog in single- or multi-select mode, and the dialog's
 * callbacks store the choice under that view's id. The two value maps do two jobs: their keys
 * classify each field, and their values hold its current choice, with null meaning unset. On
 * submit, validateInputs gates buildRegistrationData, which walks allFieldViews and uses each
 * view's tag as the parameter key.
 */
package app.registration;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppSettings;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.activities.RegistrationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import storage.LocalDataStore;

public class RegistrationFragment4 extends BaseFormFragment
        implements SingleSelectListener, MultiSelectListener {

    TextView ageFromView;
    TextView ageToView;
    TextView heightFromView;
    TextView heightToView;
    TextView maritalStatusView;
    TextView educationLevelView;
    TextView educationView;
    TextView occupationView;
    TextView countryView;
    TextView stateView;
    TextView locationView;
    EditText aboutPartnerEdit;
    Button submitButton;
    CheckBox termsCheckBox;

    /**
     * Fixed iteration order for both submission and restore. The terms checkbox and the submit
     * button are deliberately absent, so they never become parameters.
     */
    View[] allFieldViews;
    /**
     * Country, state and location are loaded through showDataSet rather than the loader tasks, and
     * onFieldClick checks this list first.
     */
    ArrayList<View> searchableViews;

    /**
     * A key being present marks a view as single-select even when its value is null. Null means
     * nothing has been chosen, which makes getSingleValue send "".
     */
    HashMap<Integer, RegistrationActivity.SearchItem> singleSelectValues;
    /**
     * Key presence marks a view as multi-select. isEmptyField treats a null list and an empty list
     * alike.
     */
    HashMap<Integer, ArrayList<RegistrationActivity.SearchItem>> multiSelectValues;
    /**
     * Placeholder text used by the reset methods. Only age-to, state and location have entries,
     * and these are the only views the code resets.
     */
    HashMap<TextView, Integer> labelResIds = new HashMap<>();

    /**
     * The view the open dialog belongs to. onFieldClick sets it before starting any load, and
     * onOptionsLoaded and both selection callbacks read it back.
     */
    View lastSelectedView;

    private void putEditText(HashMap<String, String> data, EditText editText) {
        data.put(getTagKey(editText), getEditTextValue(editText));
    }

    /**
     * List values go into a separate map under the tag plus "[]". A tag x therefore becomes the
     * key x[] holding every selected value.
     */
    private void putMultiSelect(HashMap<String, List<String>> data, TextView textView) {
        data.put(getTagKey(textView) + "[]", getMultiValues(textView));
    }

    private void putSingleSelect(HashMap<String, String> data, TextView textView) {
        data.put(getTagKey(textView), getSingleValue(textView));
    }

    /**
     * Checks run in a fixed order, and only the first failure shows a toast. Height, education,
     * occupation, country and state are not required here.
     */
    private boolean validateInputs() {
        // isEmptyField also works for the multi-select marital status and location fields, because
        // it checks both maps.
        if (isEmptyField(ageFromView)) {
            showToast(getString(R.string.reg_frag_4_toast_set_user_partner_age_from));
            return false;
        } else if (isEmptyField(ageToView)) {
            showToast(getString(R.string.reg_frag_4_toast_set_user_partner_age_to));
            return false;
        } else if (isEmptyField(maritalStatusView)) {
            showToast(getString(R.string.reg_frag_4_toast_set_user_partner_marital_status));
            return false;
        } else if (isEmptyField(locationView)) {
            ToastHelper.show(getActivity(), R.string.reg_frag_4_toast_set_user_partner_location);
            return false;
        } else if ((!isDataFilled()) && !termsCheckBox.isChecked()) {
            ToastHelper.show(getContext(), R.string.reg_frag_4_accept_terms_toast);
            return false;
        } else {
            return true;
        }
    }

    private ApiRequest buildRegistrationData() {
        HashMap<String, String> data = new HashMap<>();
        HashMap<String, List<String>> multiData = new HashMap<>();
        for (int i = 0; i < allFieldViews.length; i++) {
            View view = allFieldViews[i];
            // EditText is a subclass of TextView, so this test must come first. Otherwise the
            // about-partner text would drop into the TextView branch, match neither map and be
            // silently left out.
            if (view instanceof EditText) {
                putEditText(data, (EditText) view);
            } else if (view instanceof TextView) {
                // Every TextView in allFieldViews is registered in one of the two maps. An unset
                // single-select field still sends an empty string, and an unset multi-select field
                // sends an empty list.
                if (singleSelectValues.containsKey(view.getId()))
                    putSingleSelect(data, (TextView) view);
                else if (multiSelectValues.containsKey(view.getId()))
                    putMultiSelect(multiData, (TextView) view);
            } else {
                // Reached only for a view that is not a TextView; every current entry is one.
                throw new RuntimeException("RegistrationFragment4: Unhandled condition");
            }
        }

        // Base and extra parameters are merged into the same string map after the field values.
        addBaseParams(data);
        addExtraParams(data);

        ApiRequest request = new ApiRequest(getFormType(), "", data);
        // List-valued parameters travel beside the string map rather than inside it.
        request.arrayParams = multiData;
        return request;
    }

    /**
     * The tag doubles as the request key, the key for stored data and the key used to look up
     * options.
     */
    private String getTagKey(View view) {
        return (String) view.getTag();
    }

    private String getEditTextValue(EditText editText) {
        return editText.getText().toString();
    }

    //single value
    private String getSingleValue(TextView textView) {
        try {
            // For an unset field the map value is null, so reading .value throws and the catch
            // returns "".
            String single = singleSelectValues.get(textView.getId()).value;
            return single;
        } catch (Exception e) {
            return "";
        }
    }

    //multiple values
    private ArrayList<String> getMultiValues(TextView textView) {
        try {
            ArrayList<String> values = new ArrayList<>();
            ArrayList<RegistrationActivity.SearchItem> items = multiSelectValues.get(textView.getId());
            // A multi-select field that was never set gives an empty list rather than null. Only
            // item values are sent, never labels.
            if (items == null)
                return values;
            for (RegistrationActivity.SearchItem item : items) {
                values.add(item.value);
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    private void initFieldViews() {
        // This captures the references bound in onCreateView, so it must run after every
        // findViewById.
        allFieldViews = new View[]{
                ageFromView,
                ageToView,
                heightFromView,
                heightToView,
                maritalStatusView,
                educationLevelView,
                educationView,
                occupationView,
                countryView,
                stateView,
                locationView,
                aboutPartnerEdit};
    }

    /**
     * Preselects India and the configured default state on a fresh form. Because of this, state
     * and location clicks pass their country check without the user picking a country first.
     */
    private void setDefaultLocation() {
        RegistrationActivity.SearchItem country = new RegistrationActivity.SearchItem("India", "India");
        singleSelectValues.put(R.id.textViewUserPartnerCountry, country);
        countryView.setText(country.value);

        String state = AppSettings.getDefaultState();
        RegistrationActivity.SearchItem stateItem = new RegistrationActivity.SearchItem(state, state);
        singleSelectValues.put(R.id.textViewUserPartnerState, stateItem);
        stateView.setText(stateItem.value);
    }

    private void restoreSavedValues(){
        // Stored user data is read once, and each field's value is then looked up in it by the
        // field's view.
        String data = LocalDataStore.getInstance(getContext()).getUserData();

        for (int i = 0; i < allFieldViews.length; i++) {
            View view = allFieldViews[i];

            String storedValue = getStoredValue(data, view);
            // Blank values are skipped for text and single-select fields. Multi-select fields are
            // always processed, because their data comes from a JSON array, not from this string.
            if (((storedValue == null) || storedValue.isEmpty()) && (!multiSelectValues.containsKey(view.getId())))
                continue;

            if (view instanceof EditText) {
                ((EditText) view).setText(storedValue);
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;

                if (singleSelectValues.containsKey(view.getId())) {
                    // The stored raw value is turned back into a SearchItem through the field's
                    // tag, so the label can be shown while the value is kept for submission.
                    RegistrationActivity.SearchItem item = getSearchItem(getContext(), (String)view.getTag(), storedValue);
                    textView.setText(item.label);
                    singleSelectValues.put(view.getId(), item);
                } else if (multiSelectValues.containsKey(view.getId())) {
                    JSONArray jsonArray = getStoredArray(data, view);
                    ArrayList<RegistrationActivity.SearchItem> items = getSearchItems(getContext(), (String)view.getTag(), jsonArray);
                    setMultiSelectText(textView, items);
                    multiSelectValues.put(view.getId(), items);
                }
            }
        }
    }

    /**
     * Called at the end of onCreateView. It is only needed by the resets, which happen on later
     * clicks or selections.
     */
    private void initLabels(){
        labelResIds.put(ageToView, R.string.reg_frag_4_label_user_partner_age_to);
        labelResIds.put(stateView, R.string.reg_frag_4_label_user_partner_state);
        labelResIds.put(locationView, R.string.reg_frag_4_label_user_partner_location);
    }

    /**
     * Null values register a field as multi-select with nothing chosen yet.
     */
    private void initMultiSelectMap(){
        multiSelectValues = new HashMap<>();
        multiSelectValues.put(R.id.textViewUserPartnerMaritalStatus, null);
        multiSelectValues.put(R.id.textViewUserPartnerEducation, null);
        multiSelectValues.put(R.id.textViewUserPartnerOccupation, null);
        multiSelectValues.put(R.id.textViewUserPartnerLocation, null);
    }

    private void initSingleSelectMap(){
        singleSelectValues = new HashMap<>();
        singleSelectValues.put(R.id.textViewUserPartnerAgeFrom, null);
        singleSelectValues.put(R.id.textViewUserPartnerAgeTo, null);
        singleSelectValues.put(R.id.textViewUserPartnerHeightFrom, null);
        singleSelectValues.put(R.id.textViewUserPartnerHeightTo, null);
        singleSelectValues.put(R.id.textViewPartnerEducationLevel, null);
        singleSelectValues.put(R.id.textViewUserPartnerCountry, null);
        singleSelectValues.put(R.id.textViewUserPartnerState, null);
    }

    private void initSearchableViews(){
        searchableViews = new ArrayList<>();
        searchableViews.add(countryView);
        searchableViews.add(stateView);
        searchableViews.add(locationView);
    }

    /**
     * Clears the choice and shows the placeholder, but keeps the key so the view stays classified
     * as single-select.
     */
    private void resetSingleSelect(TextView textView) {
        textView.setText(getString(labelResIds.get(textView)));
        singleSelectValues.put(textView.getId(), null);
    }

    private void resetMultiSelect(TextView textView) {
        textView.setText(getString(labelResIds.get(textView)));
        multiSelectValues.put(textView.getId(), null);
    }

    private boolean isDataFilled() {
        // A step of at least 4 means this form was already completed. The saved values are then
        // restored instead of the defaults, and the terms box is hidden.
        return SearchFragment.getRegStep(getContext()) >= 4;
    }

    private boolean isEmptyField(TextView textView) {
        // For a single-select field the multi lookup is null, so the field is empty only when its
        // single value is null. For a multi-select field the single lookup is null, so the field
        // is empty when its list is null or has size 0.
        return ((singleSelectValues.get(textView.getId()) == null) && ((multiSelectValues.get(textView.getId()) == null) || (multiSelectValues.get(textView.getId()).size() == 0)));
    }

    @Override
    protected ArrayList<RegistrationActivity.SearchItem> getSearchableOptions(View view) {
        ArrayList<RegistrationActivity.SearchItem> list = new ArrayList<>();
        // Only age-to builds its options here, from the age-from text currently shown. Every other
        // view gets an empty list.
        if (view.getId() == R.id.textViewUserPartnerAgeTo) {
            String fromAge = ageFromView.getText().toString();
            list = buildAgeItems(fromAge, 18, "60", 60);
            AppLogger.debug("aldevex:", "RegistrationFragment4: getSearchableListForView():" + list);
        }

        return list;
    }

    @Override
    protected void onOptionsLoaded(ArrayList<RegistrationActivity.SearchItem> items) {
        AppLogger.debug("aldevex:", "RegistrationFragment4: onJSONLoadedFromAsset() items :" + items);
        // A null result is ignored, so no dialog opens.
        if(items == null) return;
        AppLogger.debug("aldevex:", "RegistrationFragment4: lastSelectedViewForSearchList:" + lastSelectedView);

        // list mode: 1 = single select, 2 = multi select
        if (singleSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:", "RegistrationFragment4: lastSelectedViewForSearchList: init SINGLE_SELECT");
            searchDialog.showItems(1, items);
        } else if (multiSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:", "RegistrationFragment4: lastSelectedViewForSearchList: init MULTI_SELECT");
            searchDialog.showItems(2, items);
            // In multi-select mode, the items chosen earlier for this field are checked again when
            // the dialog reopens.
            searchDialog.setSelectedItems(2, items, multiSelectValues.get(lastSelectedView.getId()));
        }
    }

    @Override
    protected void onCachedOptionsLoaded(ArrayList<RegistrationActivity.SearchItem> list) {
        // Cached options take the same path as freshly loaded ones.
        onOptionsLoaded(list);
    }

    @Override
    protected void onSubmit() {
        // The keyboard is hidden first, so a failing validation toast is not covered by it.
        hideKeyboard();

        if (!validateInputs())
            return;

        formListener.submitRequest(buildRegistrationData());
    }

    @Override
    protected void onFieldClick(View view) {
        // Country and state are also single-select keys, so the searchable branch must be checked
        // first. Otherwise they would be routed to FieldOptionsTask.
        int id = view.getId();
        String tag = (String) view.getTag();
        if (searchableViews.contains(view)) {
            lastSelectedView = view;

            if (id == R.id.textViewUserPartnerCountry) {
                showDataSet(getCountries(), true, new DataSetListener() {
                    @Override
                    public void onLoaded(String value) {
                        // The state and location depend on the country, so they are cleared as
                        // soon as the country list loads, even if the user then picks nothing.
                        resetSingleSelect(stateView);
                        resetMultiSelect(locationView);

                        // The loaded list is stored under the field's tag, then read back from
                        // there by MotherTongueLoadTask.
                        LocalDataStore.getInstance(getContext()).putValue(tag, value);

                        new MotherTongueLoadTask().execute(tag);
                    }
                });
            } else if (id == R.id.textViewUserPartnerState) {

                // The state list is looked up by the chosen country's value, so a country is
                // required first.
                if (singleSelectValues.get(R.id.textViewUserPartnerCountry) == null) {
                    ToastHelper.show(getContext(), "Set country");
                    return;
                }

                // This listener clears only the location, because the state change does not affect
                // the country.
                showDataSet(getStates(singleSelectValues.get(R.id.textViewUserPartnerCountry).value), true, new DataSetListener() {
                    @Override
                    public void onLoaded(String value) {
                        resetMultiSelect(locationView);

                        LocalDataStore.getInstance(getContext()).putValue(tag, value);

                        new MotherTongueLoadTask().execute(tag);
                    }
                });
            } else if (id == R.id.textViewUserPartnerLocation) {

                if (singleSelectValues.get(R.id.textViewUserPartnerCountry) == null) {
                    ToastHelper.show(getContext(), "Set country");
                    return;
                }

                // Districts are looked up by the state's value, which in turn needs a country, so
                // both checks are made.
                if (singleSelectValues.get(R.id.textViewUserPartnerState) == null) {
                    ToastHelper.show(getContext(), "Set state");
                    return;
                }

                showDataSet(getDistricts(singleSelectValues.get(R.id.textViewUserPartnerState).value), true, new DataSetListener() {
                    @Override
                    public void onLoaded(String value) {

                        LocalDataStore.getInstance(getContext()).putValue(tag, value);

                        new MotherTongueLoadTask().execute(tag);

                    }
                });
            }
        } else if (singleSelectValues.containsKey(id)) {
            lastSelectedView = view;
            // Age-to is handed to MarriedOptionTask as a view. Other single-select fields load
            // their options by tag through FieldOptionsTask.
            if (id == R.id.textViewUserPartnerAgeTo) {
                new MarriedOptionTask().execute(ageToView);
            } else {
                new FieldOptionsTask().execute((String) view.getTag());
            }
        } else if (multiSelectValues.containsKey(id)) {
            lastSelectedView = view;
            // Multi-select fields always load their options by tag.
            new FieldOptionsTask().execute((String) view.getTag());
        }
    }

    @Override
    public void onSingleItemSelected(int position, RegistrationActivity.SearchItem item) {
        ((TextView) lastSelectedView).setText(item.label);
        // Replaces any earlier choice for this field.
        singleSelectValues.put(lastSelectedView.getId(), item);

        if (lastSelectedView.getId() == R.id.textViewUserPartnerAgeFrom) {
            // Age-to options are built from the age-from text, so changing age-from clears any
            // age-to choice that may no longer fit.
            resetSingleSelect(ageToView);
        }
    }

    @Override
    public void onMultiItemsSelected(int selectedCount, ArrayList<RegistrationActivity.SearchItem> items) {
        AppLogger.debug("aldevex:", "RegistrationFragment4: setSearchableItemForView(): " + items.size());
        TextView textView = (TextView) lastSelectedView;
        setMultiSelectText(textView, items);
        // The whole list replaces the previous selection, so deselecting in the dialog removes
        // items.
        multiSelectValues.put(lastSelectedView.getId(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound first, then the field array and maps are built. Only after that are
        // saved values restored or defaults applied, because both read the maps.
        View view = inflater.inflate(R.layout.registration_fragment_4, container, false);

        ageFromView = view.findViewById(R.id.textViewUserPartnerAgeFrom);
        ageToView = view.findViewById(R.id.textViewUserPartnerAgeTo);
        heightFromView = view.findViewById(R.id.textViewUserPartnerHeightFrom);
        heightToView = view.findViewById(R.id.textViewUserPartnerHeightTo);
        maritalStatusView = view.findViewById(R.id.textViewUserPartnerMaritalStatus);
        educationLevelView = view.findViewById(R.id.textViewPartnerEducationLevel);
        educationView = view.findViewById(R.id.textViewUserPartnerEducation);
        occupationView = view.findViewById(R.id.textViewUserPartnerOccupation);
        countryView = view.findViewById(R.id.textViewUserPartnerCountry);
        stateView = view.findViewById(R.id.textViewUserPartnerState);
        locationView = view.findViewById(R.id.textViewUserPartnerLocation);
        aboutPartnerEdit = view.findViewById(R.id.editTextUserAboutPartner);
        termsCheckBox = view.findViewById(R.id.checkBoxTerms);


        // The about-partner text and the terms box get no field listener; they are edited in
        // place.
        ageFromView.setOnClickListener(fieldClickListener);
        ageToView.setOnClickListener(fieldClickListener);
        heightFromView.setOnClickListener(fieldClickListener);
        heightToView.setOnClickListener(fieldClickListener);
        maritalStatusView.setOnClickListener(fieldClickListener);
        educationLevelView.setOnClickListener(fieldClickListener);
        educationView.setOnClickListener(fieldClickListener);
        occupationView.setOnClickListener(fieldClickListener);


        countryView.setOnClickListener(fieldClickListener);
        stateView.setOnClickListener(fieldClickListener);
        locationView.setOnClickListener(fieldClickListener);
        submitButton = view.findViewById(R.id.buttonSubmit);

        submitButton.setOnClickListener(submitClickListener);
        // This must follow every findViewById above, or the array would hold null views.
        initFieldViews();
        initSingleSelectMap();
        initMultiSelectMap();
        initSearchableViews();
        Log.d("RegistrationFragment4:", "onCreateView: shouldFillData():" + isDataFilled());
        // A completed form gets its saved values back; a new one gets the default country and
        // state.
        if (isDataFilled()) {
            restoreSavedValues();
            termsCheckBox.setVisibility(View.GONE);
        } else {
            setDefaultLocation();
        }
        // Runs last, after restore or defaults; no reset can happen before the user interacts.
        initLabels();

        return view;
    }

    @Override
    protected int getFormType(){
        // Sent as the request's form type.
        return 4;
    }
}
