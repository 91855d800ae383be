/*
 * Builds a partner-search form. It binds the field views and records picks in two maps keyed by
 * view, one for single-choice fields and one for multi-choice fields, then turns those picks into
 * request parameters when the search button is pressed. Tapping a field loads its options and
 * shows a picker in a popup that slides in. Local option lists load on a background task, while
 * country, state and district lists come from the server. onCreateView wires everything in a fixed
 * order, and onPause stores the current parameters under keys suffixed with listType so the next
 * onCreateView restores them.
 */
package app.registration;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.AppSettings;
import com.aldevex.app.CountryCodeLoader;
import com.aldevex.app.DbDataLoader;
import com.aldevex.app.FieldLists;
import com.aldevex.app.Profile;
import com.aldevex.app.activities.RegistrationActivity;
import com.aldevex.app.restapis.ApiClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.SearchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picker.CodePickerView;

import rx.schedulers.Schedulers;

import storage.LocalDataStore;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.collections4.ListUtils;
import rx.android.schedulers.AndroidSchedulers;
import callbacks.ResponseCallback;

public class SearchFragment extends Fragment {
    /**
     * The field whose picker was last requested. onDataLoaded and both selection listeners write
     * to whatever view this holds when they run, so tapping another field before a load finishes
     * sends that load's list to the newer field.
     */
    TextView currentView;
    /**
     * Placeholder string resource for each field that resetToLabel can restore.
     */
    HashMap<TextView, Integer> labelIdMap = new HashMap<>();

    TextView ageFromView;
    TextView ageToView;
    TextView maritalStatusView;
    TextView haveChildrenView;
    TextView heightFromView;
    TextView heightToView;
    TextView bodyTypeView;
    TextView complexionView;
    TextView physicalStatusView;
    EditText statusKeywordEdit;
    TextView educationLevelView;
    TextView eduSearchTypeView;
    TextView educationView;
    EditText eduKeywordEdit;
    TextView employedInView;
    TextView occupationView;
    TextView workingCountryView;
    TextView workingStateView;
    TextView religionView;
    TextView casteView;
    TextView starView;
    TextView suddhaJathakamView;
    TextView chovvaDoshamView;
    TextView familyTypeView;
    TextView familyStatusView;
    TextView religiousInterestView;
    TextView annualIncomeView;
    TextView countryLivingInView;
    TextView nativeStateView;
    TextView nativeDistrictView;
    EditText nativeDistrictEdit;

    RadioGroup sortRadioGroup;
    Button searchButton;
    /**
     * A view being a key here marks it as single-choice for the click handler, onDataLoaded and
     * collectSearchParams. A null value means nothing is picked. Native district moves between
     * this map and multipleSelections.
     */
    HashMap<View, RegistrationActivity.SearchItem> singleSelections;
    /**
     * Same role as singleSelections for multi-choice fields. The value is the list of picked
     * items, or null when none are picked.
     */
    HashMap<View, ArrayList<RegistrationActivity.SearchItem>> multipleSelections;
    /**
     * The views collectSearchParams walks, in this order, when building request parameters.
     */
    View[] searchViews;

    View.OnClickListener clickListener;
    /**
     * Rebuilt from scratch on every collectSearchParams call, so values added after a collection,
     * such as the one for listType 24, do not carry over.
     */
    HashMap<String, String> singleParams;
    HashMap<String, List<String>> multipleParams;
    /**
     * Decoded from local storage by loadSavedParams and applied to the views once by
     * prefillFromSaved.
     */
    HashMap<String, String> savedSingleParams;
    HashMap<String, List<String>> savedMultipleParams;
    LinearLayout containerLayout;

    ArrayList<View> cascadingViews; // countries, states and districts
    /**
     * Maps a list field to the free-text edit shown in its place when the server returns no list
     * for it.
     */
    HashMap<View, View> viewToEditMap;
    /**
     * Chooses the field set through FieldLists and suffixes the storage keys. Set it with
     * setListType before onCreateView runs, because both are read there.
     */
    int listType = 0;

    SearchResultListener resultListener;
    LinearLayout popupLayout;
    /**
     * Screen width in pixels. Used as the off-screen translation the popup slides from and back
     * to.
     */
    int popupWidth;
    /**
     * Changed at the start of each show or hide animation, not at its end, so hidePopupIfShown
     * sees the new state immediately.
     */
    boolean popupVisible;

    CodePickerView.CodeSelectListener singleItemListener;
    CodePickerView.CodeSelectListener multipleItemListener;

    /**
     * Puts the placeholder text back and stores null as the selection. Because put adds a missing
     * key, the view counts as single-choice afterwards wherever singleSelections.containsKey is
     * checked. The view needs an entry in labelIdMap.
     */
    private void resetToLabel(TextView view) {
        view.setText(getString(labelIdMap.get(view)));
        singleSelections.put(view, null);
    }

    /**
     * Returns an edit-backed field to list mode with its placeholder and an empty edit. The view
     * must be a key in viewToEditMap.
     */
    private void resetViewAndEdit(TextView view) {
        showTextHideEdit(view);
        resetToLabel(view);
        clearText((EditText) viewToEditMap.get(view));
    }

    /**
     * Fills a default only when the field has no pick yet, so an existing selection is never
     * overwritten. Alpha 1 marks the field as filled, against the 0.5 set by showTextHideEdit.
     */
    private void selectValue(TextView view, RegistrationActivity.SearchItem searchItem) {
        if (singleSelections.get(view) == null) {
            singleSelections.put(view, searchItem);
            view.setText(searchItem.label);
            view.setAlpha(1f);
        }
    }

    /**
     * Runs before prefillFromSaved, which puts saved values straight into the maps and so replaces
     * these defaults. Only fields listed for this listType get a default: country-living-in gets a
     * fixed India item, and native state gets the app's default state used as both value and
     * label.
     */
    private void prefillDefaults(int listType) {
        String[] fields = FieldLists.getFields(listType);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals("user_country_living_in")) {
                selectValue(countryLivingInView, new RegistrationActivity.SearchItem("India","India"));
            }
            else if (fields[i].equals("user_native_state")) {
                String state = AppSettings.getDefaultState();
                selectValue(nativeStateView,new RegistrationActivity.SearchItem(state,state));
            }
        }
    }

    /**
     * Loads the list for a tag from the app's option data off the main thread. The result opens
     * a picker for whatever currentView is when it arrives.
     */
    public class FieldOptionsTask extends AsyncTask<String, Integer, ArrayList<RegistrationActivity.SearchItem>> {
        @Override
        protected ArrayList<RegistrationActivity.SearchItem> doInBackground(String... strings) {
            AppLogger.info("SearchFragment: ", "doInBackground: loading for " + strings[0]);
            // Runs off the main thread and takes its list key from the first argument, as built by
            // the click handler.
            return CountryCodeLoader.load(getActivity(),strings[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<RegistrationActivity.SearchItem> result) {
            AppLogger.info("SearchFragment: ", "onPostExecute: loaded values:" + result);
            // Runs back on the main thread. The picker opens for currentView as it is now, not as
            // it was when the task started.
            onDataLoaded(result);
        }
    }

    /**
     * Attaches the fragment's clickListener field to every key of the map, not the clickListener
     * argument. The only caller passes that same field, so the two are the same object.
     */
    private void attachClickListeners(HashMap<View, ?> map, View.OnClickListener clickListener) {
        Log.d("SearchFragment: ", ": setListenersForViews");
        Set set = map.entrySet();
        Iterator mapItr = set.iterator();
        while (mapItr.hasNext()) {
            Map.Entry entry = (Map.Entry) mapItr.next();
            Log.d("SearchFragment: ", ": setListenersForViews" + entry);
            ((View) entry.getKey()).setOnClickListener(this.clickListener);
        }
    }

    // show the text view and hide the edit
    private void showTextHideEdit(View view) {
        view.setVisibility(View.VISIBLE);
        // Half opacity is the unfilled look. selectValue and the DataSetListener set it back to 1.
        view.setAlpha(0.5f);
        // Throws if the view has no entry in viewToEditMap, so call this only for edit-backed
        // fields.
        viewToEditMap.get(view).setVisibility(View.GONE);
    }

    /**
     * Builds a new picker on every call and replaces any previous popup content. Tapping the popup
     * background closes it without picking. A pick arrives through singleItemListener.
     */
    private void showSingleDataPicker(ArrayList<RegistrationActivity.SearchItem> items) {
        Log.d("SearchFragment: ", "showDataPicker");

        CodePickerView codePickerView = new CodePickerView(getActivity());
        codePickerView.setItems(items, singleItemListener);
        popupLayout.removeAllViews();
        popupLayout.addView(codePickerView.getView());
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePopup();
            }
        });
        showPopup();
    }

    /**
     * selectedItems starts the picker pre-checked. onDataLoaded passes an empty list rather than
     * null when nothing is picked yet. The chosen list arrives through multipleItemListener.
     */
    private void showMultipleDataPicker(ArrayList<RegistrationActivity.SearchItem> items, ArrayList<RegistrationActivity.SearchItem> selectedItems) {
        Log.d("SearchFragment: ", "showDataPickerMultiple");
        CodePickerView codePickerView = new CodePickerView(getActivity());
        codePickerView.setMultiItems(items, selectedItems, multipleItemListener);

        popupLayout.removeAllViews();
        popupLayout.addView(codePickerView.getView());
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePopup();
            }
        });
        showPopup();
    }

    /**
     * Reveals a field and the child just before it in containerLayout, which the layout must place
     * as that field's label. When the tag is not found, or the field is not a direct child, a null
     * view raises NullPointerException. That exception is caught and the lookup is retried with
     * findTaggedView. If that also finds nothing, only a warning is logged.
     */
    private void showViewWithTag(String tag) {
        View toShow;
        View label;
        try {
            toShow = containerLayout.findViewWithTag(tag);
            int index = containerLayout.indexOfChild(toShow);
            label = containerLayout.getChildAt(index - 1);
            toShow.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
        } catch (NullPointerException ex) {
            AppLogger.error("SearchFragment: ", "showViewWithTagAndLabel: tag:" + tag, ex);
            toShow = findTaggedView(containerLayout, tag);
            if (toShow != null) {
                int index = containerLayout.indexOfChild(toShow);
                label = containerLayout.getChildAt(index - 1);
                toShow.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            } else {
                AppLogger.warn("SearchFragment: ", "showViewWithTagAndLabel: failed to find in hierarchy");
            }
        }
    }

    /**
     * Slides the popup right by its own width over 300 ms and sets it GONE only when the animation
     * ends.
     */
    private void hidePopup() {
        popupVisible = false;
        popupLayout.animate().
                translationX(popupWidth).
                setDuration(300).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popupLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void showViewsWithTags(String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            showViewWithTag(tags[i]);
        }
    }

    /**
     * Must run before the first showPopup, or the popup slides from offset 0 and so does not move.
     */
    public void initPopupWidth(Activity activity) {
        popupWidth = RegistrationActivity.getScreenWidth(activity);
    }

    /**
     * Jumps the popup fully off-screen to the right, then slides it to 0 over 300 ms. Setting
     * VISIBLE first is needed, because hidePopup leaves it GONE.
     */
    private void showPopup() {
        popupVisible = true;
        popupLayout.setVisibility(View.VISIBLE);
        popupLayout.setTranslationX(popupWidth);
        popupLayout.animate().
                translationX(0).
                setDuration(300).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popupLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Rebuilds both parameter maps from the current view state. Each view is handled by the first
     * matching case: the sort group, plain edits, edit-backed fields, then single-choice and
     * multi-choice fields. The edit-backed case must come before the map checks, because native
     * district is also a key in one of the selection maps. Multi-choice values go under the field
     * tag plus "[]", so a field tagged t produces t[].
     */
    private void collectSearchParams() {
        singleParams = new HashMap<>();
        multipleParams = new HashMap<>();
        singleParams.put("submit", "Search");
        AppLogger.info("matrimonyapp:", "SearchFragment:  user_id:" + getUserId(getContext()));
        singleParams.put("user_id", getUserId(getContext()));
        View view;
        int id;
        String tag;
        for (int i = 0; i < searchViews.length; i++) {
            view = searchViews[i];
            id = view.getId();
            tag = (String) view.getTag();
            // The opposite of the user's stored gender is sent. "male" becomes "female", and any
            // other stored value becomes "male".
            String gender = getUserGender(getActivity());
            String gen = "male";
            if (gender.equals("male")) {
                gen = "female";
            }
            singleParams.put("user_gender", gen);
            // If no sort button is checked, the sort tag is left out.
            if (id == R.id.radioGroupSort) {
                int checkedId = sortRadioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.radioButtonSortUserId) {
                    singleParams.put(tag, "user_id");
                } else if (checkedId == R.id.radioButtonSortUserLoginDate) {
                    singleParams.put(tag, "user_login_date");
                }
            } else if (view instanceof EditText) {
                // Blank edits add no parameter, so the server never receives empty keywords.
                if (!((EditText) view).getText().toString().isEmpty()) {
                    singleParams.put(tag, ((EditText) view).getText().toString());
                }
            } else if (viewToEditMap.containsKey(view)) {
                // A visible list view means list mode, and its multi-choice picks are sent. When
                // the list is hidden, the free-text edit is showing instead, and its text is sent
                // as a single value under the same tag.
                if (view.getVisibility() == View.VISIBLE) {
                    ArrayList<RegistrationActivity.SearchItem> list = multipleSelections.get(view);
                    List<String> valueList = extractNonEmptyValues(ListUtils.emptyIfNull(list));
                    // extractNonEmptyValues stops at the first empty value, so a field is sent
                    // only when its first picked item has a non-empty value.
                    if (list != null && !valueList.isEmpty()) {
                        multipleParams.put(tag + "[]", extractNonEmptyValues(list));
                    }
                } else {
                    if (!((EditText) viewToEditMap.get(view)).getText().toString().isEmpty()) {
                        singleParams.put(tag, ((EditText) viewToEditMap.get(view)).getText().toString());
                    }
                }
            } else if (singleSelections.containsKey(view)) {
                RegistrationActivity.SearchItem searchItem = singleSelections.get(view);
                // Items with an empty value, such as a blank choice in a list, are not sent.
                if (searchItem != null && !searchItem.value.isEmpty()) {
                    singleParams.put(tag, searchItem.value);
                }
            } else if (multipleSelections.containsKey(view)) {
                ArrayList<RegistrationActivity.SearchItem> list = multipleSelections.get(view);
                List<String> valueList = extractNonEmptyValues(ListUtils.emptyIfNull(list));
                if (list != null && !valueList.isEmpty()) {
                    multipleParams.put(tag + "[]", extractNonEmptyValues(list));
                }
            } else {
                AppLogger.warn("matrimonyapp:", "SearchFragment:  unknown view " + view);
            }
        }
    }

    /**
     * Checks only containerLayout's direct children for the tag. The value from the nested call is
     * not kept, so deeper views never match. With several matches, the last one is returned, and
     * null is returned when none match.
     */
    private View findTaggedView(LinearLayout parent, String tag) {
        View view = null;
        for (int i = 0;
             i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof LinearLayout) {
                findTaggedView((LinearLayout) child, tag);
            }
            String viewTag = (String) child.getTag();
            if (viewTag != null && viewTag.equals(tag)) {
                view = child;
            }
        }
        return view;
    }

    /**
     * These keys decide which fields open single-choice pickers and which get the shared click
     * listener. Every value starts as null, meaning unpicked.
     */
    private void initSingleSelections() {
        singleSelections = new HashMap<>();
        singleSelections.put(ageFromView, null);
        singleSelections.put(ageToView, null);
        singleSelections.put(haveChildrenView, null);
        singleSelections.put(heightFromView, null);
        singleSelections.put(heightToView, null);
        singleSelections.put(physicalStatusView, null);
        singleSelections.put(educationLevelView, null);
        singleSelections.put(eduSearchTypeView, null);
        singleSelections.put(workingCountryView, null);
        singleSelections.put(workingStateView, null);
        singleSelections.put(religiousInterestView, null);
        singleSelections.put(annualIncomeView, null);
        singleSelections.put(countryLivingInView, null);
        singleSelections.put(nativeStateView, null);
    }

    /**
     * Native district starts multi-choice. The DataSetListener moves it to singleSelections when
     * the server has no district list for the chosen state.
     */
    private void initMultipleSelections() {
        multipleSelections = new HashMap<>();
        multipleSelections.put(maritalStatusView, null);
        multipleSelections.put(bodyTypeView, null);
        multipleSelections.put(complexionView, null);
        multipleSelections.put(educationView, null);
        multipleSelections.put(employedInView, null);
        multipleSelections.put(occupationView, null);
        multipleSelections.put(religionView, null);


        multipleSelections.put(casteView, null);
        multipleSelections.put(starView, null);
        multipleSelections.put(suddhaJathakamView, null);
        multipleSelections.put(chovvaDoshamView, null);
        multipleSelections.put(familyTypeView, null);
        multipleSelections.put(familyStatusView, null);
        multipleSelections.put(nativeDistrictView, null);
    }

    /**
     * Only native district has a free-text fallback. showTextHideEdit, resetViewAndEdit and the
     * edit branch of collectSearchParams depend on this entry.
     */
    private void initTextEditMap() {
        viewToEditMap = new HashMap<>();
        viewToEditMap.put(nativeDistrictView, nativeDistrictEdit);
    }

    /**
     * A non-empty result keeps the list picker, and native district becomes multi-choice. An empty
     * result hides the list view and shows its free-text edit, and native district becomes
     * single-choice; a view with no edit (the states) stays as it is.
     */
    private BaseFormFragment.DataSetListener createDataSetListener(View view) {
        return new BaseFormFragment.DataSetListener() {
            @Override
            public void onLoaded(String result) {
                AppLogger.info("matrimonyapp:", "SearchFragment:  loaded:" + result + " \nview" + view);
                if (!result.isEmpty()) {
                    view.setAlpha(1);
                    if (view.getId() == R.id.textViewUserNativeDistrict) {
                        // Swapping maps changes which picker onDataLoaded opens for the field, and
                        // which branch collectSearchParams uses for it.
                        singleSelections.remove(nativeDistrictView);
                        multipleSelections.put(nativeDistrictView, null);
                    }
                } else if (viewToEditMap.containsKey(view)) {
                    view.setVisibility(View.GONE);
                    viewToEditMap.get(view).setVisibility(View.VISIBLE);
                    if (view == nativeDistrictView) {
                        singleSelections.put(nativeDistrictView, null);
                        multipleSelections.remove(nativeDistrictView);
                    }
                }
            }
        };
    }

    /**
     * The click handler checks these views before the selection maps. They load from the server
     * instead of FieldOptionsTask.
     */
    private void initCascadingViews() {
        cascadingViews = new ArrayList<>();
        cascadingViews.add(countryLivingInView);
        cascadingViews.add(nativeStateView);
        cascadingViews.add(nativeDistrictView);

        cascadingViews.add(workingCountryView);
        cascadingViews.add(workingStateView);
    }

    /**
     * Keeps items whose integer value is at least lowerBound. For example, with lowerBound "25"
     * and values 21 to 30, only 25 to 30 remain. Items that fail to parse are logged and dropped.
     * If lowerBound itself fails to parse, every item is dropped.
     */
    private ArrayList<RegistrationActivity.SearchItem> filterItemsAtLeast(ArrayList<RegistrationActivity.SearchItem> items, String lowerBound) {
        ArrayList<RegistrationActivity.SearchItem> filtered = new ArrayList<>();
        for (RegistrationActivity.SearchItem item : items) {
            try {
                if (Integer.parseInt(item.value) >= Integer.parseInt(lowerBound)) {
                    filtered.add(item);
                }
            } catch (Exception e) {
                AppLogger.warn("SearchFragment: ", "getItemsHigherThan: error parsing " + item);
            }
        }

        return filtered;
    }

    /**
     * Reads the JSON that onPause stored for this listType. For listType 3, the keys are
     * searchParamListSingle3 and searchParamListMultiple3. A missing or null-decoded value becomes
     * an empty map.
     */
    private void loadSavedParams() {
        String ps = LocalDataStore.getInstance(getActivity()).getValue("searchParamListSingle" + String.valueOf(listType));
        if (ps != null) {
            savedSingleParams = new Gson().fromJson(ps,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            AppLogger.info("matrimonyapp:", "SearchFragment:  paramListSingle:" + savedSingleParams);
            if (savedSingleParams==null) {
                savedSingleParams= new HashMap<>();
            }
        } else {
            savedSingleParams = new HashMap<>();
        }

        String psString = LocalDataStore.getInstance(getActivity()).getValue("searchParamListMultiple" + String.valueOf(listType));
        AppLogger.info("matrimonyapp:", "SearchFragment:  paramListMultipleString:" + psString);
        if (psString != null) {
            try {
                savedMultipleParams = new Gson().fromJson(psString,
                        new TypeToken<HashMap<String, List<String>>>() {
                        }.getType());
            } catch (JsonSyntaxException ex) {
                // On malformed multi-choice JSON, the stored value is overwritten with null and
                // the field keeps its earlier value. If that value is null, the check below turns
                // it into an empty map.
                LocalDataStore.getInstance(getActivity()).putValue("searchParamListMultiple" + String.valueOf(listType), null);
            }
            if (savedMultipleParams==null) {
                savedMultipleParams= new HashMap<>();
            }
        } else {
            savedMultipleParams = new HashMap<>();
        }
    }

    /**
     * Collects item values in list order and stops at the first empty value. For example, values
     * "1", "" and "3" give ["1"]. A null list gives an empty list.
     */
    private List<String> extractNonEmptyValues(List<RegistrationActivity.SearchItem> list) {
        ArrayList<String> params = new ArrayList<>();
        if (list == null) {
            return params;
        }
        for (RegistrationActivity.SearchItem item : list) {
            if (!item.value.isEmpty()) {
                params.add(item.value);
            } else {
                break;
            }
        }

        return params;
    }

    /**
     * One listener serves every field. It records the tapped view in currentView and builds an
     * option-list key from "search_" plus the view's tag. Cascading views are checked first,
     * because they are also keys in the selection maps. Their lists come from the server, and a
     * child field ignores the tap until its parent has a pick.
     */
    private void initClickListeners() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SearchFragment: ", ": onClick");
                currentView = (TextView) v;
                String tag = (String) v.getTag();
                tag = "search_" + tag;
                Log.d("SearchFragment: ", "tag:" + tag);
                // pop up
                if (cascadingViews.contains(v)) {
                    if (v.getId() == R.id.textViewUserCountryLivingIn) {
                        // Passing true twice shows the spinner and, after caching, opens the
                        // picker through DbLoadTask.
                        loadDataSet(createCountryRequest(), true, true);
                    } else if (v.getId() == R.id.textViewUserNativeState) {
                        if (singleSelections.get(countryLivingInView) == null) {
                            return;
                        }
                        loadDataSet(createStateRequest(singleSelections.get(countryLivingInView).value),true,true);
                    } else if (v.getId() == R.id.textViewUserNativeDistrict) {
                        if (singleSelections.get(countryLivingInView) == null || singleSelections.get(nativeStateView)==null) {
                            return;
                        }
                        loadDataSet(createDistrictRequest(singleSelections.get(nativeStateView).value),true,true);
                    } else if (v.getId() == R.id.textViewUserWorkingCountry) {
                            loadDataSet(createWorkingCountryRequest(), true, true);
                    } else if (v.getId() == R.id.textViewUserWorkingState) {
                        if (singleSelections.get(workingCountryView) == null) {
                            return;
                        }
                        loadDataSet(createWorkingStateRequest(singleSelections.get(workingCountryView).value),true,true);
                    }  else {
                        Log.d("SearchFragment: ", "remove view not present");
                    }
                } else if (singleSelections.containsKey(v)) {
                    String tagParam = tag;
                    // Both age fields use a gender-based list key instead of the "search_" tag. A
                    // user stored as "male" gets user_age_female, and any other value gets
                    // user_age_male.
                    if (v.getId()== R.id.textViewUserAgeFrom||v.getId()== R.id.textViewUserAgeTo) {
                        String gen = getUserDataField(getActivity(), "user_gender").equals("male") ? "female" : "male";
                        tagParam = "user_age_" + gen;// tag = user_age_female or user_age_male
                    }
                    new FieldOptionsTask().execute(tagParam);
                } else if (multipleSelections.containsKey(v)) {
                    if (v.getId() == R.id.textViewUserMaritalStatus) {
                        // Marital status uses the user's own gender as a suffix. A "male" user
                        // gives "search_<tag>_male".
                        tag = tag + "_" + getUserDataField(getActivity(), "user_gender");
                        Log.d("SearchFragment: ", "onClick: tag:" + tag);
                    }
                    new FieldOptionsTask().execute(tag);
                } else {
                    Log.d("SearchFragment: ", "view not present");
                }
            }
        };
        attachClickListeners(singleSelections, clickListener);
        attachClickListeners(multipleSelections, clickListener);
    }

    /**
     * Creates the two picker callbacks. They must exist before any picker is shown, because
     * showSingleDataPicker and showMultipleDataPicker pass these fields.
     */
    private void createSelectionListeners() {
        singleItemListener = new CodePickerView.CodeSelectListener() {
            @Override
            public void onSelect(Object selObj) {
                // A null pick means the user cleared the field. The field goes back to its
                // placeholder, and the fields that depend on it are cleared as well.
                if (selObj == null) {
                    Log.d("SearchFragment: ", "itemSelected: got null");
                    resetToLabel(currentView);
                    resetDependentViews(currentView);
                    hidePopup();
                    return;
                }

                RegistrationActivity.SearchItem item = (RegistrationActivity.SearchItem) selObj;
                AppLogger.info("matrimonyapp:", "SearchFragment:  item:" + item);

                currentView.setText(item.label);
                singleSelections.put(currentView, item);
                // hide popup
                hidePopup();
                // if country or state added also load states or districts
                if (currentView.getId() == R.id.textViewUserCountryLivingIn) {
                    loadDataSet(createStateRequest(singleSelections.get(countryLivingInView).value),true,false);
                }
                else if (currentView.getId() == R.id.textViewUserNativeState) {
                    loadDataSet(createDistrictRequest(singleSelections.get(nativeStateView).value),true,false);
                }
                resetDependentViews(currentView);
            }
        };
        multipleItemListener = new CodePickerView.CodeSelectListener() {
            @Override
            public void onSelect(Object selObj) {
                ArrayList<RegistrationActivity.SearchItem> arrayList = (ArrayList<RegistrationActivity.SearchItem>) selObj;

                AppLogger.info("matrimonyapp:", "SearchFragment:  item:" + arrayList);
                // A null list shows "0 selected". The list is stored as returned, so a later
                // search or picker sees exactly these items.
                currentView.setText(ListUtils.emptyIfNull(arrayList).size() + " selected");
                multipleSelections.put(currentView, arrayList);
                hidePopup();
            }
        };
    }

    /**
     * Clears fields whose choices depend on the one just picked. Age-from clears age-to, and
     * height-from clears height-to, because their lists are filtered by the lower bound. A country
     * pick clears native state and district, and a state pick clears district.
     */
    private void resetDependentViews(View currentView) {
        if (currentView.getId() == R.id.textViewUserAgeFrom) {
            resetToLabel(ageToView);
        } else if (currentView.getId() == R.id.textViewUserHeightFrom) {
            resetToLabel(heightToView);
        } else if (currentView.getId() == R.id.textViewUserCountryLivingIn) {
            resetToLabel(nativeStateView);
            resetViewAndEdit(nativeDistrictView);
        } else if (currentView.getId() == R.id.textViewUserNativeState) {
            resetViewAndEdit(nativeDistrictView);
        }
    }

    /**
     * Sets which views collectSearchParams reads, and in what order. Every field view is listed,
     * plus the two keyword edits and the sort group, but not the district edit, which is read
     * through viewToEditMap.
     */
    private void collectSearchViews() {
        searchViews = new View[]{
                ageFromView, ageToView, maritalStatusView, haveChildrenView,
                heightFromView, heightToView, bodyTypeView, complexionView,
                physicalStatusView, statusKeywordEdit, educationLevelView, eduSearchTypeView, educationView, eduKeywordEdit,
                employedInView, occupationView, workingCountryView, workingStateView, religionView, casteView, starView,
                suddhaJathakamView, chovvaDoshamView, familyTypeView, familyStatusView, religiousInterestView, annualIncomeView,
                countryLivingInView, nativeStateView, nativeDistrictView,
                sortRadioGroup
        };
    }

    /**
     * Only fields that resetToLabel can be called on need an entry. A field passed to it without
     * an entry fails when its placeholder is looked up.
     */
    private void fillLabelIds() {
        labelIdMap.put(ageFromView, R.string.reg_frag_4_label_user_partner_age_from);
        labelIdMap.put(ageToView, R.string.reg_frag_4_label_user_partner_age_to);
        labelIdMap.put(haveChildrenView, R.string.reg_frag_3_label_user_have_children);
        labelIdMap.put(heightFromView, R.string.reg_frag_4_label_user_partner_height_from);
        labelIdMap.put(heightToView, R.string.reg_frag_4_label_user_partner_height_to);
        labelIdMap.put(physicalStatusView, R.string.reg_frag_3_label_user_physical_status);
        labelIdMap.put(educationLevelView, R.string.reg_frag_3_label_user_education_level);
        labelIdMap.put(eduSearchTypeView, R.string.search_fragment_user_education_search_type);
        labelIdMap.put(workingCountryView, R.string.reg_frag_3_label_user_working_country);
        labelIdMap.put(workingStateView, R.string.reg_frag_3_label_user_working_state);
        labelIdMap.put(workingStateView, R.string.reg_frag_3_label_user_working_state);
        labelIdMap.put(religiousInterestView, R.string.reg_frag_2_label_user_religious_interest);
        labelIdMap.put(annualIncomeView, R.string.reg_frag_3_label_user_annual_income);
        labelIdMap.put(countryLivingInView, R.string.reg_frag_2_label_user_native_country);
        labelIdMap.put(nativeStateView, R.string.reg_frag_2_label_user_native_state);
        labelIdMap.put(nativeDistrictView, R.string.reg_frag_2_label_user_native_district);
    }

    /**
     * Applies saved parameters to the views found by tag under the fragment's root view. Keys that
     * match no view are skipped. Single values are looked up in the list keyed "search_" plus the
     * tag, so the label matches what the picker would have shown.
     */
    private void prefillFromSaved(View view) {
        AppLogger.info("matrimonyapp:", "SearchFragment: preFillIfDataAvailable:" + savedMultipleParams);
        for (Map.Entry<String, String> entry : savedSingleParams.entrySet()) {
            View v = view.findViewWithTag(entry.getKey());
            if (v == null) {
                continue;
            }
            // The label comes from the list the field's picker opened ("search_" + tag); a value in
            // no list shows as it is.
            RegistrationActivity.SearchItem searchItem = BaseFormFragment.getSearchItem(getActivity(),"search_" + entry.getKey(), entry.getValue());

            if (v instanceof TextView) {
                // A saved value for an edit-backed field is restored in free-text mode, with the
                // text shown in the edit and the list view hidden.
                if (viewToEditMap.containsKey(v)) {
                    v.setVisibility(View.GONE);
                    viewToEditMap.get(v).setVisibility(View.VISIBLE);
                    ((EditText) viewToEditMap.get(v)).setText(searchItem.label);
                } else {
                    singleSelections.put(v, searchItem);
                    ((TextView) v).setText(searchItem.label);
                }
            } else if (v instanceof RadioGroup) {
                singleSelections.put(v, searchItem);
                RadioGroup radioGroup = (RadioGroup) v;
                // For the sort group, the label is compared with the two values
                // collectSearchParams writes, and the matching button is checked.
                if (searchItem.label.equals("user_id")) {
                    radioGroup.check(R.id.radioButtonSortUserId);
                } else if (searchItem.label.equals("user_login_date")) {
                    radioGroup.check(R.id.radioButtonSortUserLoginDate);
                }
            }
        }

        // saved keys end with "[]", strip it to get the view tag
        for (Map.Entry<String, List<String>> entry : savedMultipleParams.entrySet()) {
            AppLogger.info("matrimonyapp:", "SearchFragment: preFillIfDataAvailable:" + entry.getKey());
            // Removes the two-character "[]" suffix, so a saved key t[] is looked up as view tag
            // t.
            String paramId = entry.getKey().substring(0, entry.getKey().length() - 2);
            AppLogger.info("matrimonyapp:", "SearchFragment:  prefill paramId;" + paramId);
            View v = view.findViewWithTag(paramId);
            if (v == null) {
                continue;
            }
            // The saved values are wrapped in a JSONArray and mapped back to items with the plain
            // tag as the list key. The field then shows the item count, like the multi-choice
            // picker.
            JSONArray jsonArray = new JSONArray(entry.getValue());
            ArrayList<RegistrationActivity.SearchItem> searchItems = BaseFormFragment.getSearchItems(getActivity(),paramId,jsonArray);
            ((TextView) v).setText(ListUtils.emptyIfNull(searchItems).size() + " selected");
            multipleSelections.put(v, searchItems);
        }
    }

    /**
     * Must run before any method that reads the view fields. searchButton is bound separately in
     * onCreateView.
     */
    private void bindViews(View view) {
        popupLayout = view.findViewById(R.id.linearLayoutPopup);

        ageFromView = view.findViewById(R.id.textViewUserAgeFrom);
        ageToView = view.findViewById(R.id.textViewUserAgeTo);
        maritalStatusView = view.findViewById(R.id.textViewUserMaritalStatus);
        haveChildrenView = view.findViewById(R.id.textViewUserHaveChildren);
        heightFromView = view.findViewById(R.id.textViewUserHeightFrom);
        heightToView = view.findViewById(R.id.textViewUserHeightTo);
        bodyTypeView = view.findViewById(R.id.textViewUserBodyType);
        complexionView = view.findViewById(R.id.textViewUserComplexion);
        physicalStatusView = view.findViewById(R.id.textViewUserPhysicalStatus);
        statusKeywordEdit = view.findViewById(R.id.editTextStatusKeyWord);
        educationLevelView = view.findViewById(R.id.textViewUserEducationLevel);
        eduSearchTypeView = view.findViewById(R.id.textViewUserEduSearchType);
        educationView = view.findViewById(R.id.textViewUserEducation);
        eduKeywordEdit = view.findViewById(R.id.editTextEduKeyword);
        employedInView = view.findViewById(R.id.textViewUserEmployedIn);
        occupationView = view.findViewById(R.id.textViewUserOccupation);
        workingCountryView = view.findViewById(R.id.textViewUserWorkingCountry);
        workingStateView = view.findViewById(R.id.textViewUserWorkingState);
        religionView = view.findViewById(R.id.textViewReligionName);
        casteView = view.findViewById(R.id.textViewCasteName);
        starView = view.findViewById(R.id.textViewStarName);
        suddhaJathakamView = view.findViewById(R.id.textViewSuddhaJathakam);
        chovvaDoshamView = view.findViewById(R.id.textViewChovvaDosham);
        familyTypeView = view.findViewById(R.id.textViewUserFamilyType);
        familyStatusView = view.findViewById(R.id.textViewUserFamilyStatus);
        religiousInterestView = view.findViewById(R.id.textViewUserReligiousInterest);
        annualIncomeView = view.findViewById(R.id.textViewUserAnnualIncome);
        countryLivingInView = view.findViewById(R.id.textViewUserCountryLivingIn);
        nativeStateView = view.findViewById(R.id.textViewUserNativeState);
        nativeDistrictView = view.findViewById(R.id.textViewUserNativeDistrict);
        nativeDistrictEdit = view.findViewById(R.id.editTextUserNativeDistrict);
        sortRadioGroup = view.findViewById(R.id.radioGroupSort);
        containerLayout = view.findViewById(R.id.linearLayoutContainer);
    }

    /**
     * Decodes a JSON array into Profile objects with Gson, using a TypeToken so the element type
     * is kept.
     */
    public static ArrayList<Profile> parseProfiles(String resultString) {
        Type type = new TypeToken<List<Profile>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(resultString, type);
    }

    /**
     * Does nothing if the views are not bound yet: the NullPointerException from a null
     * containerLayout is caught.
     */
    private void hideAllChildren() {
        try {
            for (int i = 0; i < containerLayout.getChildCount(); i++) {
                containerLayout.getChildAt(i).setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            // Views not bound yet
        }
    }

    /**
     * Hides every field, then shows only the fields FieldLists gives for this listType, together
     * with their labels. The sort group and search button are always shown. Must run after
     * searchButton is bound.
     */
    private void showInitialViews() {
        hideAllChildren();
        String[] viewsToShow = FieldLists.getFields(listType);
        showViewsWithTags(viewsToShow);
        sortRadioGroup.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
    }

    /**
     * The view's tag later becomes the cache key for the response in loadDataSet.
     */
    private BaseFormFragment.SearchRequest createLocationRequest(View v) {
        BaseFormFragment.SearchRequest request= new BaseFormFragment.SearchRequest();
        request.view=v;
        request.url="getx_location.php";
        return request;
    }

    /**
     * No listener is set, so loadDataSet skips the DataSetListener step for countries.
     */
    private BaseFormFragment.SearchRequest createCountryRequest() {
        //getx_location.php when typ=country
        BaseFormFragment.SearchRequest request = createLocationRequest(countryLivingInView);
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "country");
        params.put("all", "1");
        request.params = params;
        return request;
    }

    /**
     * Reads one field from the stored user JSON under user_data. Returns null when the stored data
     * is absent, is not valid JSON, or lacks the key. Callers that call equals on the result need
     * it to be non-null.
     */
    public static String getUserDataField(Context context,String key) {
        String userData= LocalDataStore.getInstance(context).getUserData();
        try {
            JSONObject jsonObject = new JSONObject(userData);
            return jsonObject.getJSONObject("user_data").getString(key);
        } catch (JSONException e) {
            AppLogger.error("matrimonyapp:", "SearchFragment: ",e);
        } catch (NullPointerException ne) {
            AppLogger.error("matrimonyapp:", "SearchFragment: ",ne);
        }
        return null;
    }

    public static String getUserGender(Context context) {
        return getUserDataField(context,"user_gender");
    }

    public static String getUserId(Context context) {
        return getUserDataField(context,"user_id");
    }

    /**
     * Returns 0 when the field is missing or not numeric, because parseInt throws
     * NumberFormatException for both null and bad text.
     */
    public static int getRegStep(Context context) {
        String regStepString= getUserDataField(context,"register_step");
        int regStepInt = 0;
        try {
            regStepInt = Integer.parseInt(regStepString);
        } catch (NumberFormatException ex) {
            Log.e("SearchFragment: ","getRegStep: error:"+ex.getMessage());
        }
        return regStepInt;
    }

    public static String getUserPassword(Context context) {
        return getUserDataField(context,"user_password");
    }

    /**
     * The listener only brightens the state field when a list comes back. Native state has no
     * edit, so an empty result changes nothing.
     */
    private BaseFormFragment.SearchRequest createStateRequest(String countryName) {
        //getx_location.php when typ=state and cname is selected country
        BaseFormFragment.SearchRequest request = createLocationRequest(nativeStateView);
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "state");
        params.put("cname", countryName);
        request.params = params;
        request.listener= createDataSetListener(nativeStateView);
        return request;
    }

    /**
     * The listener puts native district into multi-choice list mode, or free-text mode when the
     * server returns nothing.
     */
    private BaseFormFragment.SearchRequest createDistrictRequest(String stateName) {
        //getx_location.php when typ=district and sname is selected state
        BaseFormFragment.SearchRequest request = createLocationRequest(nativeDistrictView);
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "district");
        params.put("sname", stateName);
        request.params=params;
        request.listener = createDataSetListener(nativeDistrictView);
        return request;
    }

    /**
     * Uses the same parameters as the living-in country request, but targets workingCountryView,
     * so the response is cached under that view's tag.
     */
    private BaseFormFragment.SearchRequest createWorkingCountryRequest() {
        //getx_location.php when typ=country
        BaseFormFragment.SearchRequest request = createLocationRequest(workingCountryView);
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "country");
        params.put("all", "1");
        request.params = params;
        return request;
    }

    /**
     * The working state listener only brightens the field on a non-empty result, because
     * workingStateView has no edit.
     */
    private BaseFormFragment.SearchRequest createWorkingStateRequest(String countryName) {
        //getx_location.php when typ=state and cname is selected country
        BaseFormFragment.SearchRequest request = createLocationRequest(workingStateView);
        HashMap<String, String> params = new HashMap<>();
        params.put("typ", "state");
        params.put("cname", countryName);
        request.params= params;
        request.listener=createDataSetListener(workingStateView);
        return request;
    }

    public void setResultListener(SearchResultListener resultListener) {
        this.resultListener = resultListener;
    }
    /**
     * Must be called before onCreateView, which reads listType for defaults, visible fields and
     * storage keys.
     */
    public void setListType(int listType) {
        this.listType=listType;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("SearchFragment: ", ": SearchFragment onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info("SearchFragment: ",": SearchFragment onCreateView");
        // The view is inflated without attaching it to the container; the fragment manager
        // attaches it.
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        initPopupWidth(getActivity());
        // Needs only the activity, so it runs before binding. prefillFromSaved later reads its
        // maps.
        loadSavedParams();
        bindViews(view);
        collectSearchViews();
        initSingleSelections();
        initMultipleSelections();
        // Defaults must follow the map setup, because selectValue reads singleSelections. They
        // must precede prefillFromSaved so saved values override them.
        prefillDefaults(listType);
        createSelectionListeners();
        initClickListeners();
        initCascadingViews();
        initTextEditMap();
        fillLabelIds();
        // Runs last among the setup steps, because it needs viewToEditMap, the selection maps and
        // the bound views.
        prefillFromSaved(view);
        searchButton = view.findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parameters are collected fresh on every press, so the search always reflects the
                // form as it is now.
                collectSearchParams();
                Bundle args = new Bundle();
                args.putInt("listType", listType);
                // This is added after collection, so it goes with this search only and is not
                // among the values onPause saves.
                if (listType==24) {
                    singleParams.put("orphan_data_value","1");
                }
                args.putSerializable("paramListSingle", singleParams);
                args.putSerializable("paramListMultiple", multipleParams);
                AppLogger.info("matrimonyapp:", "SearchFragment:  " + singleParams);
                AppLogger.info("matrimonyapp:", "SearchFragment:  " + multipleParams);
                if (resultListener != null) {
                    resultListener.onSearch(args);
                }
            }
        });

        // Must follow the searchButton lookup above, since it makes the button visible.
        showInitialViews();

        return view;
    }

    /**
     * Fetches a dataset on the io scheduler and handles the result on the main thread. Nothing
     * happens if no folder name is set. The raw response is cached under the target view's tag.
     * The request's listener runs next, and if loadInDb is true, DbLoadTask reads the list back by
     * the same key, which leads to a picker through onDataLoaded. On failure, the error is logged,
     * any spinner is dismissed and no picker opens.
     */
    protected void loadDataSet(BaseFormFragment.SearchRequest dataSetInfo, boolean showLoading, boolean loadInDb) {
        String folderName = AppPreferences.getInstance().getFolderName();
        String key= (String) dataSetInfo.view.getTag();
        if (folderName==null) {
            Log.d("SearchFragment: ","folderName null omg!!!");
            return;
        }
        // The dialog is created even when it is not shown, so both callbacks can refer to it. It
        // cannot be cancelled, so the spinner stays until the response or error arrives.
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setMessage("Loading...");
        if (showLoading) {
            progress.show();
        }
        RegistrationActivity.getApiService().
                fetchData(folderName, dataSetInfo.url, dataSetInfo.params).
                subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ResponseCallback<String>() {
                                      @Override
                                      public void call(String result) {
                                          progress.dismiss();
                                          AppLogger.info("matrimonyapp:", "SearchFragment:  result" +
                                                  " :" + result);
                                          // Caching comes before the listener and DbLoadTask, so
                                          // both run after the response is stored under this key.
                                          LocalDataStore.getInstance(SearchFragment.this.getActivity()).putValue(key, result);
                                          if (dataSetInfo.listener == null) {
                                              Log.e("SearchFragment: ","call: dataSetInfo.listener null");
                                          }
                                          if (dataSetInfo.listener !=null) {
                                              dataSetInfo.listener.onLoaded(result);
                                          }
                                          if (loadInDb) {
                                              new DbLoadTask().execute(key);
                                          }
                                      }
                                  },
                        new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                if (showLoading) {
                                    progress.dismiss();
                                }
                                AppLogger.error("matrimonyapp:","SearchFragment:  ",e);
                            }
                        });
    }

    /**
     * Opens a picker for currentView based on which map holds it. If it is in neither, nothing is
     * shown. For age-to and height-to, the list is first cut to values at or above the chosen
     * lower bound. For example, age-from "25" leaves only 25 and older.
     */
    private void onDataLoaded(ArrayList<RegistrationActivity.SearchItem> jsonList) {
        AppLogger.info("matrimonyapp:","SearchFragment:  onJSONLoadedFromAsset()"+jsonList);
        if (singleSelections.containsKey(currentView)) {
            AppLogger.info("matrimonyapp:","SearchFragment:  viewToSearchItem:");
            if (currentView.getId() == R.id.textViewUserAgeTo && singleSelections.get(ageFromView) != null) {
                jsonList = filterItemsAtLeast(jsonList, singleSelections.get(ageFromView).value);
            } else if (currentView.getId() == R.id.textViewUserHeightTo && singleSelections.get(heightFromView) != null) {
                jsonList = filterItemsAtLeast(jsonList, singleSelections.get(heightFromView).value);
            }
            showSingleDataPicker(jsonList);
        } else if (multipleSelections.containsKey(currentView)) {
            AppLogger.info("matrimonyapp:","SearchFragment: viewToSearchItemList:");
            ArrayList<RegistrationActivity.SearchItem> selectedItems = multipleSelections.get(currentView);
            if (selectedItems == null) {
                selectedItems = new ArrayList<>();
            }
            showMultipleDataPicker(jsonList, selectedItems);
        }
    }

    /**
     * Server-loaded lists take the same path as local ones, so the picker type and range filtering
     * apply to both.
     */
    private void onDbDataLoaded(ArrayList<RegistrationActivity.SearchItem> jsonList) {
        Log.d("SearchFragment: ", "onJSONLoadedFromDb()"+jsonList);
        onDataLoaded(jsonList);
    }

    private void clearText(EditText editText) {
        editText.setText("");
    }

    /**
     * Creates a SearchService from the shared ApiClient instance on every call.
     */
    public static SearchService getRestApi() {
        return ApiClient.getInstance().create(SearchService.class);
    }

    /**
     * Logs only the user_id of each profile, in list order.
     */
    public static void logProfileIds(ArrayList<Profile> profiles) {
        ArrayList<String> ids= new ArrayList<>();
        for (Profile profile: profiles) {
            ids.add(profile.user_id);
        }
        AppLogger.info("matrimonyapp:","SearchFragment:  ids:"+ids);
    }

    /**
     * Saves the form state for this listType before the fragment stops being active, as JSON
     * objects that loadSavedParams decodes. The multi-choice values are lists, so they are stored
     * as JSON arrays.
     */
    @Override
    public void onPause() {
        collectSearchParams();
        LocalDataStore.getInstance(getActivity()).putValue("searchParamListSingle" + String.valueOf(listType), new JSONObject(singleParams).toString());
        LocalDataStore.getInstance(getActivity()).putValue("searchParamListMultiple" + String.valueOf(listType), new JSONObject(multipleParams).toString());
        super.onPause();
    }

    /**
     * Returns true when it started hiding an open popup, and false when no popup was showing.
     */
    public boolean hidePopupIfShown() {
        if (popupVisible) {
            hidePopup();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the cached dataset for a view's tag off the main thread, then hands the list to
     * onDbDataLoaded on the main thread.
     */
    public class DbLoadTask extends AsyncTask<String, Integer, ArrayList<RegistrationActivity.SearchItem>> {
        @Override
        protected ArrayList<RegistrationActivity.SearchItem> doInBackground(String... strings) {
            Log.d("SearchFragment: ", "AsyncLoadFromDb doInBackground "+strings[0]);
            return DbDataLoader.loadFromDb(getActivity(),strings[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<RegistrationActivity.SearchItem> result) {
            onDbDataLoaded(result);
        }
    }

    /**
     * Receives the search request as a Bundle holding listType, paramListSingle and
     * paramListMultiple.
     */
    public interface SearchResultListener {
        void onSearch(Bundle args);
    }
}
