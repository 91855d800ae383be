/*
 * A registration form step that gathers personal, physical, education, religious and employment
 * details through pick-list fields and free-text fields, then validates and submits them. Each
 * pick-list view is registered by id in singleSelectValues or multiSelectValues, and that
 * membership decides the dialog mode and how the value is prefilled, read back and sent. A click
 * records lastSelectedView and starts an option load; a load callback opens the dialog, and a
 * selection callback stores the choice under lastSelectedView's id. On creation, stored user data
 * prefills the fields. On submit, required fields are checked in a fixed order, then formViews is
 * walked to build one request with plain and array parameters.
 */
package app.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.activities.RegistrationActivity.SearchItem;

import storage.LocalDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Gets dialog choices through both listener interfaces; searchDialog, loadDataSet,
 * fieldClickListener, submitClickListener and formListener are used here without being declared in
 * this class.
 */
public class RegistrationFragment3 extends BaseFormFragment
        implements SingleSelectListener, MultiSelectListener {

    /**
     * Views whose option lists come from a stored value or a location/star request rather than
     * FieldOptionsTask. initSearchableViews fills it with working country, working state and
     * raasi, and onFieldClick tests it with contains.
     */
    ArrayList<View> searchableViews = new ArrayList<>();

    EditText profileDescriptionField;
    TextView maritalStatusView;
    TextView haveChildrenView;
    TextView haveChildrenLabel;

    TextView heightView;
    EditText weightField;
    TextView bodyTypeView;
    TextView complexionView;
    TextView bloodGroupView;
    TextView physicalStatusView;
    TextView disabledDescriptionLabel;
    EditText disabledDescriptionField;
    TextView socialStatusView;
    TextView socialStatusLabel;

    TextView educationView;
    TextView educationLevelView;
    EditText educationDetailField;
    TextView languageView;


    TextView religionView;
    TextView casteView;
    TextView sndpUnionView;
    TextView communityWillingView;
    TextView starView;
    TextView raasiView;
    TextView zodiacView;
    TextView suddhaJathakamView;
    TextView chovvaDoshamView;

    TextView employedInView;
    TextView occupationView;
    EditText employerField;
    TextView workingCountryView;
    TextView workingStateView;
    TextView annualIncomeView;
    Button submitButton;

    /**
     * A key present means the view is single-select; a null value means no choice yet.
     * onFieldClick, the load callbacks and collectFormData test containsKey, while isFieldEmpty
     * and validateForm test for null. Dropping a key therefore changes both the dialog mode and
     * whether the field is submitted.
     */
    HashMap<Integer, SearchItem> singleSelectValues;
    /**
     * Same scheme for multi-select views. A null list and an empty list both count as empty in
     * isFieldEmpty.
     */
    HashMap<Integer, ArrayList<SearchItem>> multiSelectValues;
    /**
     * Set by onFieldClick before any list is loaded. The load callbacks and selection callbacks
     * read it to decide the target view and the single/multi mode, so it must not be null when
     * they run.
     */
    View lastSelectedView;// single or multi
    /**
     * Order is significant: initFormFieldsFromDb treats position 1 as marital status, and
     * collectFormData sends fields in this order. The array also holds the label views
     * haveChildrenLabel and socialStatusLabel, which are in neither map and so are neither
     * prefilled nor sent.
     */
    View[] formViews;


    /**
     * Placeholder string resource for each dependent view, used by resetToLabel to restore its
     * text after its prerequisite changes.
     */
    HashMap<TextView, Integer> labelIdByView = new HashMap<>();

    @Override
    protected ArrayList<SearchItem> getSearchableOptions(View v) {
        return null;
    }

    @Override
    protected int getFormType() {
        // This number is passed as the first argument of the ApiRequest built in collectFormData.
        return 3;
    }


    /**
     * Chooses the dialog mode from the map that holds lastSelectedView's id. Single-select opens
     * mode 1. Multi-select opens mode 2 and then marks the items already stored for that view, so
     * earlier choices show as selected. A null list opens nothing, and an id in neither map also
     * opens nothing.
     */
    @Override
    protected void onOptionsLoaded(ArrayList<SearchItem> items) {
        AppLogger.debug("aldevex:","RegistrationFragment3: onJSONLoadedFromAsset() items :"+items);
        if (items == null)
            return;
        AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList:" + lastSelectedView);
        if (singleSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList: init SINGLE_SELECT");
            searchDialog.showItems(1, items);
        } else if (multiSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList: init MULTI_SELECT");
            searchDialog.showItems(2, items);
            searchDialog.setSelectedItems(2, items, multiSelectValues.get(lastSelectedView.getId()));
        }
    }

    /**
     * Same dispatch as onOptionsLoaded, except for the first log line; the two must stay in step
     * if the modes change.
     */
    @Override
    protected void onCachedOptionsLoaded(ArrayList<SearchItem> items) {
        if (items == null)
            return;
        AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList:" + lastSelectedView);
        if (singleSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList: init SINGLE_SELECT");
            searchDialog.showItems(1, items);
        } else if (multiSelectValues.containsKey(lastSelectedView.getId())) {
            AppLogger.debug("aldevex:","RegistrationFragment3: lastSelectedViewForSearchList: init MULTI_SELECT");
            searchDialog.showItems(2, items);
            searchDialog.setSelectedItems(2, items, multiSelectValues.get(lastSelectedView.getId()));
        }
    }

    /**
     * Only working state and raasi get a placeholder entry, matching the two views that
     * resetToLabel is called on.
     */
    private void initLabelMap() {
        labelIdByView.put(workingStateView, R.string.reg_frag_3_label_user_working_state);
        labelIdByView.put(raasiView, R.string.reg_frag_3_label_raasi_name);
    }

    /**
     * Empty means no single item is stored and the multi list is absent or has zero items. For a
     * single-select id the multi lookup is always null, so the result rests on the single value.
     * An id in neither map gives true.
     */
    private boolean isFieldEmpty(TextView v) {
        return
                singleSelectValues.get(v.getId()) == null &&
                        (multiSelectValues.get(v.getId()) == null || multiSelectValues.get(v.getId()).size() == 0);
    }

    /**
     * Ids in neither map are ignored. Single-select views go through a lock check, then either the
     * searchable path or FieldOptionsTask with the view's tag. Multi-select views skip both
     * checks.
     */
    @Override
    protected void onFieldClick(View v) {
        if (singleSelectValues.containsKey(v.getId())) {
            lastSelectedView = v;
            String paramId = (String) v.getTag();
            // Marital status and children count cannot be changed once the stored user field
            // user_contact_verifi_status equals "1". The null test runs first, so a missing field
            // leaves editing allowed.
            if (v.getId() == R.id.textViewUserMaritalStatus || v.getId() == R.id.textViewUserHaveChildren) {
                if (
                        SearchFragment.getUserDataField(getActivity(), "user_contact_verifi_status") != null
                                && SearchFragment.getUserDataField(getActivity(), "user_contact_verifi_status").equals("1")
                        ) {
                    showToast(" Not allowed to edit ");
                    return;
                }
            }
            if (searchableViews.contains(v)) {
                // Working state needs a country and raasi needs a star. The toast shows the label
                // of the missing prerequisite. These checks also keep the .label lookups below from
                // dereferencing null.
                if (v.getId() == R.id.textViewUserWorkingState && singleSelectValues.get(R.id.textViewUserWorkingCountry) == null) {
                    showToast(getString(R.string.reg_frag_3_label_user_working_country));
                    return;
                } else if (v.getId() == R.id.textViewRaasiName && singleSelectValues.get(R.id.textViewStarName) == null) {
                    showToast(getString(R.string.reg_frag_3_label_star_name));
                    return;
                }

                // A locally stored value under the view's tag sends the tag to
                // MotherTongueLoadTask. With none, a remote request is built for that view. A null
                // value on any other searchable view starts no load at all.
                String value = LocalDataStore.getInstance(getActivity()).getValue(paramId);
                AppLogger.debug("aldevex:", "RegistrationFragment3: value in db:" + value);
                if (value == null) {
                    if (v.getId() == R.id.textViewUserWorkingCountry) {
                        SearchRequest searchRequest = buildCountryRequest();
                        loadDataSet(searchRequest, true, true);
                    } else if (v.getId() == R.id.textViewUserWorkingState) {
                        // The state list is requested by the chosen country's label, not its
                        // value. The earlier check guarantees a country item is stored at this
                        // point.
                        SearchRequest searchRequest = buildStateRequest(singleSelectValues.get(R.id.textViewUserWorkingCountry).label);
                        loadDataSet(searchRequest, true, true);

                    } else if (v.getId() == R.id.textViewRaasiName) {
                        SearchRequest searchRequest = buildStarRequest(singleSelectValues.get(R.id.textViewStarName).label);
                        loadDataSet(searchRequest, true, true);

                    }
                } else {
                    AppLogger.debug("aldevex:", "RegistrationFragment3: async load with paramid:" + paramId);
                    new MotherTongueLoadTask().execute(new String[]{paramId});
                }
                // Returning here keeps searchable views from also reaching FieldOptionsTask below.
                return;
            }
            // The marital status option set depends on gender. For a tag t and a stored gender g,
            // the task receives "t_g", for example "t_male".
            if (v.getId() == R.id.textViewUserMaritalStatus) {
                String gender = SearchFragment.getUserDataField(getContext(), "user_gender");
                paramId = paramId + "_" + gender;
                new FieldOptionsTask().execute(new String[]{paramId});
            } else {
                new FieldOptionsTask().execute(new String[]{paramId});
            }
        } else if (multiSelectValues.containsKey(v.getId())) {
            lastSelectedView = v;
            new FieldOptionsTask().execute(new String[]{(String) v.getTag()});
        }
    }

    /**
     * Only call this for views registered in initLabelMap, currently working state and raasi.
     * For any other view, the lookup yields null and unboxing it for getString throws. Storing
     * null keeps the key, so the field stays single-select but counts as empty.
     */
    private void resetToLabel(TextView v) {
        v.setText(getString(labelIdByView.get(v)));
        singleSelectValues.put(v.getId(), null);
    }

    /**
     * Also issued once from onCreateView, so the country list is requested before the first click.
     */
    private SearchRequest buildCountryRequest() {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.view = workingCountryView;
        searchRequest.url = "getx_location.php";
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "country");
        params.put("all", "1");
        searchRequest.params = params;
        return searchRequest;
    }

    private SearchRequest buildStateRequest(String countryName) {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.view = workingStateView;
        searchRequest.url = "getx_location.php";
        HashMap<String, String> params = new HashMap<>();

        params.put("typ", "state");
        params.put("cname", countryName);
        searchRequest.params = params;
        return searchRequest;
    }

    /**
     * Unlike the location requests, this one uses the key "type" rather than "typ"; raasi options
     * are requested by the chosen star's label.
     */
    private SearchRequest buildStarRequest(String starName) {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.view = raasiView;
        searchRequest.url = "getx_star.php";
        HashMap<String, String> params = new HashMap<>();

        params.put("type", "rasi");
        params.put("sname", starName);
        searchRequest.params = params;
        return searchRequest;
    }

    /**
     * The label is shown and the whole item is stored; later tests compare item.value, while the
     * text shows item.label.
     */
    @Override
    public void onSingleItemSelected(int position, SearchItem searchItem) {
        ((TextView) lastSelectedView).setText(searchItem.label);
        singleSelectValues.put(lastSelectedView.getId(), searchItem);
        // Unmarried hides the children question and its label; any other value shows them, so
        // validateForm then requires it.
        if (lastSelectedView.getId() == R.id.textViewUserMaritalStatus) {
            if (searchItem.value.equals("Unmarried")) {
                haveChildrenView.setVisibility(View.GONE);
                haveChildrenLabel.setVisibility(View.GONE);
            } else {
                haveChildrenView.setVisibility(View.VISIBLE);
                haveChildrenLabel.setVisibility(View.VISIBLE);
            }
        } else if (lastSelectedView.getId() == R.id.textViewUserWorkingCountry) {
            // A new country starts a state list request and clears the state field. A state chosen
            // under the previous country is not kept, so a country change always leaves the state
            // unset.
            SearchRequest searchRequest = buildStateRequest(searchItem.label);
            loadDataSet(searchRequest, true, false);
            resetToLabel(workingStateView);
        } else if (lastSelectedView.getId() == R.id.textViewStarName) {
            // A new star likewise requests its raasi list and clears the raasi field.
            SearchRequest searchRequest = buildStarRequest(searchItem.label);
            loadDataSet(searchRequest, true, false);
            resetToLabel(raasiView);
        } else if (lastSelectedView.getId() == R.id.textViewUserPhysicalStatus) {
            // Any physical status other than "Normal" shows the disability description field,
            // which collectFormData sends whether or not it is visible.
            if (searchItem.value.equals("Normal")) {
                disabledDescriptionLabel.setVisibility(View.GONE);
                disabledDescriptionField.setVisibility(View.GONE);
            } else {
                disabledDescriptionLabel.setVisibility(View.VISIBLE);
                disabledDescriptionField.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMultiItemsSelected(int selectedCount, ArrayList<SearchItem> searchItems) {
        AppLogger.debug("aldevex:", "RegistrationFragment3: setSearchableItemForView(): " + searchItems.size());
        // The dialog's list replaces any earlier selection for this view as a whole rather than
        // being merged with it.
        setMultiSelectText((TextView) lastSelectedView, searchItems);
        multiSelectValues.put(lastSelectedView.getId(), searchItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound before any init step, because the init steps store these
        // references.
        View rootView = inflater.inflate(R.layout.registration_fragment_3, container, false);

        maritalStatusView = (TextView) rootView.findViewById(R.id.textViewUserMaritalStatus);
        haveChildrenView = (TextView) rootView.findViewById(R.id.textViewUserHaveChildren);
        haveChildrenLabel = (TextView) rootView.findViewById(R.id.textViewLabelUserHaveChildren);
        heightView = (TextView) rootView.findViewById(R.id.textViewUserHeight);

        weightField = (EditText) rootView.findViewById(R.id.editTextUserWeight);
        bodyTypeView = (TextView) rootView.findViewById(R.id.textViewUserBodyType);
        complexionView = (TextView) rootView.findViewById(R.id.textViewUserComplexion);
        bloodGroupView = (TextView) rootView.findViewById(R.id.textViewUserBloodGroup);
        physicalStatusView = (TextView) rootView.findViewById(R.id.textViewUserPhysicalStatus);
        disabledDescriptionLabel = (TextView) rootView.findViewById(R.id.textViewLabelUserDisabledDescription);
        disabledDescriptionField = (EditText) rootView.findViewById(R.id.editTextUserDisabledDescription);
        socialStatusView = (TextView) rootView.findViewById(R.id.textViewUserSocialStatus);
        socialStatusLabel = (TextView) rootView.findViewById(R.id.textViewLabelUserSocialStatus);
        profileDescriptionField = (EditText) rootView.findViewById(R.id.editTextUserProfileDescription);

        educationView = (TextView) rootView.findViewById(R.id.textViewUserEducation);
        educationLevelView = (TextView) rootView.findViewById(R.id.textViewUserEducationLevel);
        educationDetailField = (EditText) rootView.findViewById(R.id.editTextUserEducationInDetail);
        languageView = (TextView) rootView.findViewById(R.id.textViewLanguage);

        religionView = (TextView) rootView.findViewById(R.id.textViewReligionName);
        casteView = (TextView) rootView.findViewById(R.id.textViewCasteName);
        sndpUnionView = (TextView) rootView.findViewById(R.id.textViewSndpUnionName);
        communityWillingView = (TextView) rootView.findViewById(R.id.textViewCommunityWilling);
        starView = (TextView) rootView.findViewById(R.id.textViewStarName);
        raasiView = (TextView) rootView.findViewById(R.id.textViewRaasiName);
        zodiacView = (TextView) rootView.findViewById(R.id.textViewZodiacName);
        suddhaJathakamView = (TextView) rootView.findViewById(R.id.textViewSuddhaJathakam);
        chovvaDoshamView = (TextView) rootView.findViewById(R.id.textViewChovvaDosham);

        employedInView = (TextView) rootView.findViewById(R.id.textViewUserEmployedIn);
        occupationView = (TextView) rootView.findViewById(R.id.textViewUserOccupation);
        employerField = (EditText) rootView.findViewById(R.id.editTextUserEmployer);
        workingCountryView = (TextView) rootView.findViewById(R.id.textViewUserWorkingCountry);
        workingStateView = (TextView) rootView.findViewById(R.id.textViewUserWorkingState);
        annualIncomeView = (TextView) rootView.findViewById(R.id.textViewUserAnnualIncome);

        // Only the pick-list TextViews share fieldClickListener. EditTexts take typed input, and
        // the label views are not clickable.
        maritalStatusView.setOnClickListener(fieldClickListener);
        haveChildrenView.setOnClickListener(fieldClickListener);
        heightView.setOnClickListener(fieldClickListener);
        bodyTypeView.setOnClickListener(fieldClickListener);
        complexionView.setOnClickListener(fieldClickListener);
        bloodGroupView.setOnClickListener(fieldClickListener);
        physicalStatusView.setOnClickListener(fieldClickListener);
        socialStatusView.setOnClickListener(fieldClickListener);
        educationView.setOnClickListener(fieldClickListener);
        educationLevelView.setOnClickListener(fieldClickListener);
        languageView.setOnClickListener(fieldClickListener);
        religionView.setOnClickListener(fieldClickListener);
        casteView.setOnClickListener(fieldClickListener);
        sndpUnionView.setOnClickListener(fieldClickListener);
        communityWillingView.setOnClickListener(fieldClickListener);
        starView.setOnClickListener(fieldClickListener);
        raasiView.setOnClickListener(fieldClickListener);
        zodiacView.setOnClickListener(fieldClickListener);
        suddhaJathakamView.setOnClickListener(fieldClickListener);
        chovvaDoshamView.setOnClickListener(fieldClickListener);
        employedInView.setOnClickListener(fieldClickListener);
        occupationView.setOnClickListener(fieldClickListener);
        workingCountryView.setOnClickListener(fieldClickListener);
        workingStateView.setOnClickListener(fieldClickListener);
        annualIncomeView.setOnClickListener(fieldClickListener);
        submitButton = (Button) rootView.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(submitClickListener);

        // Order matters. formViews and both maps must exist before initFormFieldsFromDb, which
        // tests key membership in them. initLabelMap must run after the findViewById calls,
        // because it keys on the view references.
        initFormViews();
        initSingleSelectFields();
        initMultiSelectFields();
        // Gender is read from AppPreferences here, while onFieldClick reads it through
        // SearchFragment.getUserDataField.
        hideSocialStatusForMale();
        initLabelMap();

        initSearchableViews();
        initFormFieldsFromDb();
        SearchRequest searchRequest = buildCountryRequest();
        // Same country request as the click path, but loadDataSet gets false, false here instead
        // of true, true.
        loadDataSet(searchRequest, false, false);
        return rootView;
    }

    private void initSearchableViews() {
        searchableViews.add(workingCountryView);
        searchableViews.add(workingStateView);
        searchableViews.add(raasiView);
    }

    /**
     * Prefills each form view from the raw stored user data. A view with no stored value only logs
     * and keeps its layout default. EditTexts get the text as is. Single-select views resolve the
     * stored value to an item by tag and show its label. Multi-select views rebuild their item
     * list from a stored JSON array.
     */
    private void initFormFieldsFromDb() {
        String rawRegisterFormResponse = LocalDataStore.getInstance(getActivity()).getUserData();
        int i = 0;
        for (View v : formViews) {
            i++;
            String value = getStoredValue(rawRegisterFormResponse, v);
            AppLogger.debug("aldevex:", "RegistrationFragment3: initFormFieldsFromDb value:" + value);
            // && binds tighter than ||, so this reads (value present and non-empty) or the view is
            // multi-select. Multi-select views always enter, because their data comes from
            // getStoredArray rather than from value.
            if (value != null && !value.isEmpty() || multiSelectValues.containsKey(v.getId())) {
                // the first form view is the marital status
                if (i == 1) {
                    if (value.equals("Unmarried")) {
                        haveChildrenView.setVisibility(View.GONE);
                        haveChildrenLabel.setVisibility(View.GONE);
                    }
                }
                // Any saved physical status other than "Normal" shows the disability description.
                if (v == physicalStatusView && !value.equals("Normal")) {
                    disabledDescriptionLabel.setVisibility(View.VISIBLE);
                    disabledDescriptionField.setVisibility(View.VISIBLE);
                }
                // EditText is tested before TextView because EditText is a TextView subclass;
                // reversing the order would send text fields down the pick-list branch.
                if (v instanceof EditText) {
                    AppLogger.debug("aldevex:", "RegistrationFragment3: initFormFieldsFromDb EditText value:" + value);
                    ((EditText) v).setText(value);
                } else if (v instanceof TextView) {
                    AppLogger.debug("aldevex:", "RegistrationFragment3: initFormFieldsFromDb TextView value:" + value + v.getTag());
                    TextView tv = (TextView) v;
                    // A view in neither map, such as haveChildrenLabel, enters this branch but is
                    // left unchanged.
                    if (singleSelectValues.containsKey(v.getId())) {
                        SearchItem searchItem = getSearchItem(getActivity(), (String) v.getTag(), value);
                        tv.setText(searchItem.label);
                        singleSelectValues.put(v.getId(), searchItem);
                    } else if (multiSelectValues.containsKey(v.getId())) {
                        JSONArray list = getStoredArray(rawRegisterFormResponse, v);
                        ArrayList<SearchItem> items =
                                getSearchItems(getActivity(), (String) v.getTag(), list);
                        setMultiSelectText(tv, items);
                        AppLogger.debug("aldevex:", "RegistrationFragment3: init viewIdToSearchedItemListMap " + v.getTag() + " " + items);
                        multiSelectValues.put(v.getId(), items);
                    }
                }
            } else {
                AppLogger.error("aldevex:", "RegistrationFragment3: initFormFieldsFromDb return:" + value);
            }
        }
    }

    /**
     * Built from the fields bound in onCreateView, so it must run after them; a view bound later
     * would be stored here as null.
     */
    private void initFormViews() {
        formViews = new View[]{
                maritalStatusView,
                haveChildrenView,
                haveChildrenLabel,
                heightView,
                weightField,
                bodyTypeView,
                complexionView,
                bloodGroupView,
                physicalStatusView,
                disabledDescriptionField,
                socialStatusView,
                socialStatusLabel,
                profileDescriptionField,

                educationLevelView,
                educationView,
                educationDetailField,
                languageView,

                religionView,
                casteView,
                sndpUnionView,
                communityWillingView,
                starView,
                raasiView,
                zodiacView,
                suddhaJathakamView,
                chovvaDoshamView,

                employedInView,
                occupationView,
                employerField,
                workingCountryView,
                workingStateView,
                annualIncomeView
        };
    }

    /**
     * Only hides; nothing shows the fields again. The comparison is exact and case-sensitive, so
     * only "male" hides them.
     */
    private void hideSocialStatusForMale() {
        String gender = AppPreferences.getInstance().get("user_gender").value;
            if (gender.equals("male")) {
            socialStatusView.setVisibility(View.GONE);
            socialStatusLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Registers 23 single-select ids, all unset. Each pick-list view except education and language
     * appears here.
     */
    private void initSingleSelectFields() {
        singleSelectValues = new HashMap<>();
        singleSelectValues.put(R.id.textViewUserMaritalStatus, null);
        singleSelectValues.put(R.id.textViewUserHaveChildren, null);
        singleSelectValues.put(R.id.textViewUserHeight, null);
        singleSelectValues.put(R.id.textViewUserBodyType, null);
        singleSelectValues.put(R.id.textViewUserComplexion, null);
        singleSelectValues.put(R.id.textViewUserBloodGroup, null);
        singleSelectValues.put(R.id.textViewUserPhysicalStatus, null);
        singleSelectValues.put(R.id.textViewUserSocialStatus, null);

        singleSelectValues.put(R.id.textViewUserEducationLevel, null);

        singleSelectValues.put(R.id.textViewReligionName, null);
        singleSelectValues.put(R.id.textViewCasteName, null);
        singleSelectValues.put(R.id.textViewSndpUnionName, null);
        singleSelectValues.put(R.id.textViewCommunityWilling, null);
        singleSelectValues.put(R.id.textViewStarName, null);
        singleSelectValues.put(R.id.textViewRaasiName, null);
        singleSelectValues.put(R.id.textViewZodiacName, null);
        singleSelectValues.put(R.id.textViewSuddhaJathakam, null);
        singleSelectValues.put(R.id.textViewChovvaDosham, null);

        singleSelectValues.put(R.id.textViewUserEmployedIn, null);
        singleSelectValues.put(R.id.textViewUserOccupation, null);
        singleSelectValues.put(R.id.textViewUserWorkingCountry, null);
        singleSelectValues.put(R.id.textViewUserWorkingState, null);
        singleSelectValues.put(R.id.textViewUserAnnualIncome, null);

    }

    /**
     * Education and language are the two multi-select fields; they start unset.
     */
    private void initMultiSelectFields() {
        multiSelectValues = new HashMap<>();
        multiSelectValues.put(R.id.textViewUserEducation, null);
        multiSelectValues.put(R.id.textViewLanguage, null);
    }

    /**
     * Checks stop at the first missing field, which gets a toast. Required are marital status,
     * children unless unmarried, height, body type, complexion, education level, education,
     * education detail, employed in and occupation. Every other field may be left empty.
     */
    private boolean validateForm() {
        if (isFieldEmpty(maritalStatusView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_marital_status));
            return false;
        }
        // The previous check ensures a marital status item is stored, so its value can be read
        // here. The children count is required only when that value is not "Unmarried".
        if (!singleSelectValues.get(R.id.textViewUserMaritalStatus).value.equals("Unmarried")
                && isFieldEmpty(haveChildrenView)) {
            showToast("Set number of children");
            return false;
        }
        if (isFieldEmpty(heightView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_height));
            return false;
        }
        if (isFieldEmpty(bodyTypeView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_body_type));
            return false;
        }
        if (isFieldEmpty(complexionView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_complexion));
            return false;
        }
        if (isFieldEmpty(educationLevelView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_education_level));
            return false;
        }
        if (isFieldEmpty(educationView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_education));
            return false;
        }
        if (isEditTextEmpty(educationDetailField)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_education_detail));
            return false;
        }
        if (isFieldEmpty(employedInView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_employed_in));
            return false;
        }
        if (isFieldEmpty(occupationView)) {
            showToast(getString(R.string.reg_frag_3_toast_set_user_occupation));
            return false;
        }
        return true;
    }

    /**
     * The parameter key is the view's tag, and the value is the stored item's value.
     */
    private void putSingleSelectField(HashMap<String, String> params, TextView view) {
        params.put(getTagOf(view), getSingleSelectValue(view));
    }

    /**
     * For a tag t the array key is "t[]", so the list is sent as an array parameter.
     */
    private void putMultiSelectField(HashMap<String, List<String>> params, TextView view) {
        params.put(getTagOf(view) + "[]", getMultiSelectValues(view));
    }

    private void putTextField(HashMap<String, String> params, EditText view) {
        params.put(getTagOf(view), getEditTextValue(view));
    }

    /**
     * Builds two maps from formViews. EditTexts go in as text, including hidden ones, which give
     * an empty string if untouched. Single-select views give their item value, or "" if unset.
     * Multi-select views give a list in arrayParams. TextViews in neither map are skipped, and any
     * other view type throws. Base and extra params are added after the form fields.
     */
    private ApiRequest collectFormData() {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, List<String>> arrayParams = new HashMap<>();

        for (int i = 0; i < formViews.length; i++) {
            View v = formViews[i];

            if (v instanceof EditText) {
                putTextField(params, (EditText) v);
            } else if (v instanceof TextView) {
                if (singleSelectValues.containsKey(v.getId()))
                    putSingleSelectField(params, (TextView) v);
                else if (multiSelectValues.containsKey(v.getId()))
                    putMultiSelectField(arrayParams, (TextView) v);
            } else
                throw new RuntimeException("RegistrationFragment3: Unhandled condition");
        }

        addBaseParams(params);
        addExtraParams(params);
        ApiRequest apiRequest = new ApiRequest(getFormType(), "", params);
        apiRequest.arrayParams = arrayParams;
        return apiRequest;
    }

    private String getTagOf(View v) {
        return (String) v.getTag();
    }

    /**
     * An unset field stores null, so reading .value throws. The catch turns that into "", which
     * makes unset single-select fields submit as empty strings.
     */
    private String getSingleSelectValue(TextView textView) {
        try {
            return singleSelectValues.get(textView.getId()).value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null list makes the loop throw, and the catch returns null, which is then stored under the
     * array key. An empty list returns an empty list.
     */
    private ArrayList<String> getMultiSelectValues(TextView textView) {
        try {
            ArrayList<String> values = new ArrayList<>();
            for (SearchItem searchItem : multiSelectValues.get(textView.getId())) {
                values.add(searchItem.value);
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    private String getEditTextValue(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * No trimming, so text made only of spaces counts as filled in.
     */
    private boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().isEmpty();
    }

    @Override
    protected void onSubmit() {
        // The keyboard is hidden before validation. A failed validation returns without building or
        // sending the request.
        hideKeyboard();
        boolean isValid = validateForm();
        if (!isValid)
            return;

        formListener.submitRequest(collectFormData());
    }
}
