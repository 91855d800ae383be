/*
 * Shared base for registration pages. Subclasses build the fields and hand finished pages to the
 * hosting activity, which must implement FormListener because onAttach casts it. Each option list
 * ends in onOptionsLoaded or onCachedOptionsLoaded. SearchDialog calls back through
 * SingleSelectListener or MultiSelectListener, which the concrete page must implement for the mode
 * it uses. Saved answers are read back from the user_data object of a member details reply.
 */
package app.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.CountryCodeLoader;
import com.aldevex.app.DbDataLoader;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.activities.RegistrationActivity;
import com.aldevex.app.activities.RegistrationActivity.SearchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.RequestParams;
import callbacks.ResponseCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import storage.LocalDataStore;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the registration form. Each field's tag is its request key and its key in the stored
 * member details. Pickers open option lists from the app's option data (FieldOptionsTask), from a
 * list the server sent (loadDataSet, then MotherTongueLoadTask) or built by the page
 * (MarriedOptionTask); the pick comes back through SingleSelectListener or MultiSelectListener.
 */
public abstract class BaseFormFragment extends Fragment {

    /** Posts a page of the form; the hosting activity. */
    public interface FormListener {
        void submitRequest(ApiRequest request);
    }

    /** Gets the text the server sent for a list. */
    public interface DataSetListener {
        void onLoaded(String result);
    }

    /** A list to load from the server: the script, its params, and the view it is for. */
    public static class SearchRequest {
        /**
         * Its tag is the cache key in loadDataSet, so it must carry a String tag.
         */
        public View view;
        /**
         * Script name passed to fetchData together with the folder, for example getx_location.php.
         */
        public String url;
        public HashMap<String, String> params;
        /**
         * Only loadDataSet calls it; showDataSet takes its own listener instead.
         */
        public DataSetListener listener;
    }

    /** A page to post: its form type, fields, and array fields (keys ending in []). */
    public static class ApiRequest {
        public int formType;
        public String name;
        public HashMap<String, String> params;
        /**
         * Starts empty, so pages with no multi-value fields can leave it alone; each entry holds
         * all the values of one multi-value field.
         */
        public HashMap<String, List<String>> arrayParams = new HashMap<>();

        public ApiRequest(int formType, String name, HashMap<String, String> params) {
            this.formType = formType;
            this.name = name;
            this.params = params;
        }
    }

    /**
     * Set only in onAttach, from the activity, and null before the fragment is attached.
     */
    protected FormListener formListener;
    protected SearchDialog searchDialog;

    /**
     * Shared by field views, so every tap reaches the subclass's onFieldClick with the tapped
     * view.
     */
    protected View.OnClickListener fieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFieldClick(v);
        }
    };

    protected View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSubmit();
        }
    };

    protected abstract int getFormType();

    /** A list the page builds itself for a field (MarriedOptionTask). */
    protected abstract ArrayList<SearchItem> getSearchableOptions(View view);

    /** A list read from the app's option data, or built by the page. */
    protected abstract void onOptionsLoaded(ArrayList<SearchItem> options);

    /** A list the server sent, read back from LocalDataStore. */
    protected abstract void onCachedOptionsLoaded(ArrayList<SearchItem> options);

    protected abstract void onSubmit();

    protected abstract void onFieldClick(View view);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity doesn't implement FormListener.
        formListener = (FormListener) activity;
        searchDialog = new SearchDialog();
    }

    /** Loads a list from the app's option data under a key. */
    public class FieldOptionsTask extends AsyncTask<String, Integer, ArrayList<SearchItem>> {
        /**
         * Taken when the task is created, so the task must be created while the fragment is
         * attached, or getActivity() gives null.
         */
        private final Context context = getActivity();

        @Override
        protected ArrayList<SearchItem> doInBackground(String... keys) {
            // Only the first key is used; the result comes back on the main thread in
            // onPostExecute.
            return CountryCodeLoader.load(context, keys[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> items) {
            onOptionsLoaded(items);
        }
    }

    /** Reads a list the server sent, stored under a view's tag. */
    public class MotherTongueLoadTask extends AsyncTask<String, Integer, ArrayList<SearchItem>> {
        private final Context context = getActivity();

        @Override
        protected ArrayList<SearchItem> doInBackground(String... keys) {
            // Reads what loadDataSet stored under the same key, so it finds the list only after
            // that store has run.
            return DbDataLoader.loadFromDb(context, keys[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> items) {
            onCachedOptionsLoaded(items);
        }
    }

    /** Builds the page's own list for a field (married siblings, ages). */
    public class MarriedOptionTask extends AsyncTask<View, Integer, ArrayList<SearchItem>> {
        @Override
        protected ArrayList<SearchItem> doInBackground(View... views) {
            // Runs getSearchableOptions on a background thread; its result goes to
            // onOptionsLoaded, the same callback FieldOptionsTask uses.
            return getSearchableOptions(views[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> items) {
            onOptionsLoaded(items);
        }
    }

    /**
     * Loads a list from the server, stores it under the request view's tag, hands it to the
     * request's listener, and with loadInDb opens it from the store.
     */
    protected void loadDataSet(final SearchRequest request, boolean showLoading, final boolean loadInDb) {
        // The cache key is the view's tag, read before the call, so the tag must already be set
        // and be a String.
        final String key = (String) request.view.getTag();
        final Context context = getActivity().getApplicationContext();
        fetch(request, showLoading, new ResponseCallback<String>() {
            @Override
            public void call(String result) {
                // The raw server text is stored before the listener runs, so the listener and
                // MotherTongueLoadTask both find the cached list.
                LocalDataStore.getInstance(context).putValue(key, result);
                if (request.listener != null) {
                    request.listener.onLoaded(result);
                }
                if (loadInDb) {
                    // Rereads the stored list on a background thread and delivers it to
                    // onCachedOptionsLoaded.
                    new MotherTongueLoadTask().execute(key);
                }
            }
        });
    }

    /** Loads a list from the server and hands it to listener only. */
    protected void showDataSet(SearchRequest request, boolean showLoading, final DataSetListener listener) {
        fetch(request, showLoading, new ResponseCallback<String>() {
            @Override
            public void call(String result) {
                // Here listener is called without a null check, so callers must pass one, unlike
                // request.listener in loadDataSet.
                listener.onLoaded(result);
            }
        });
    }

    private void fetch(SearchRequest request, boolean showLoading, final ResponseCallback<String> onResult) {
        // Built in every case, so both outcomes can dismiss it whether or not it was shown.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        // Not cancelable, so a shown loader stays up until the call answers or fails.
        progress.setCancelable(false);
        progress.setMessage("Loading...");
        if (showLoading) {
            progress.show();
        }
        RegistrationActivity.getApiService()
                .fetchData(AppPreferences.getInstance().getFolderName(), request.url, request.params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String result) {
                        progress.dismiss();
                        // Drops the answer when the fragment is no longer attached, so callbacks
                        // never run against a detached page; the loader is dismissed first either
                        // way.
                        if (isAdded()) {
                            onResult.call(result);
                        }
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        progress.dismiss();
                        // Errors are only logged: no callback runs, and the user sees nothing once
                        // the loader closes.
                        AppLogger.error("BaseFormFragment", "fetch " + request.url, error);
                    }
                });
    }

    protected SearchRequest getCountries() {
        // Countries are requested with typ=country and all=1; states and districts are filtered by
        // the chosen country in cname or the chosen state in sname.
        return locationRequest("country", "all", "1");
    }

    protected SearchRequest getStates(String country) {
        return locationRequest("state", "cname", country);
    }

    protected SearchRequest getDistricts(String state) {
        return locationRequest("district", "sname", state);
    }

    private SearchRequest locationRequest(String type, String key, String value) {
        SearchRequest request = new SearchRequest();
        request.url = "getx_location.php";
        request.params = new HashMap<>();
        request.params.put("typ", type);
        request.params.put(key, value);
        return request;
    }

    /**
     * The item of value in the list for tag: the app's option data first, then a list the server
     * sent. A value in neither is shown as it is.
     */
    public static SearchItem getSearchItem(Context context, String tag, String value) {
        // Option data is searched before server lists, so an option-data item wins when a value is
        // in both. For example, a value "5" found in neither returns new SearchItem("5", "5").
        ArrayList<SearchItem> items = CountryCodeLoader.load(context, tag);
        items.addAll(DbDataLoader.loadFromDb(context, tag));
        for (SearchItem item : items) {
            // Exact, case-sensitive match on value; labels are not compared.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return new SearchItem(value, value);
    }

    public static ArrayList<SearchItem> getSearchItems(Context context, String tag, JSONArray values) {
        ArrayList<SearchItem> items = new ArrayList<>();
        // A null array gives an empty list. Each element goes through optString, so a number such
        // as 3 is looked up as "3".
        for (int i = 0; values != null && i < values.length(); i++) {
            items.add(getSearchItem(context, tag, values.optString(i)));
        }
        return items;
    }

    private static JSONObject getUserData(String json) {
        try {
            // Any parse failure, a null json or a missing user_data yields an empty object, so
            // callers get null or no array instead of an exception.
            return new JSONObject(json).getJSONObject("user_data");
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** The saved value of the view's field in the member details answer; null when not saved. */
    protected String getStoredValue(String json, View view) {
        JSONObject userData = getUserData(json);
        String tag = (String) view.getTag();
        // isNull is true for a missing key and for JSON null, and both give null here. Other
        // values come back as text, so 3 becomes "3".
        return userData.isNull(tag) ? null : userData.optString(tag);
    }

    protected JSONArray getStoredArray(String json, View view) {
        // Null when the key is missing or its value is not an array.
        return getUserData(json).optJSONArray((String) view.getTag());
    }

    /** An empty selection shows the field's placeholder: its text as laid out, kept as its hint. */
    protected void setMultiSelectText(TextView view, ArrayList<SearchItem> items) {
        // Set only once, because after a selection getText returns the joined labels rather than
        // the placeholder.
        if (view.getHint() == null) {
            view.setHint(view.getText());
        }
        ArrayList<String> labels = new ArrayList<>();
        for (SearchItem item : items) {
            labels.add(item.label);
        }
        // Labels are joined in list order, so labels A and B show as "A, B".
        view.setText(labels.isEmpty() ? view.getHint() : String.join(", ", labels));
        // Restores full opacity whether or not anything was picked.
        view.setAlpha(1.0f);
    }

    /** Counts from 0 up to the picked number (the married brothers or sisters of that many). */
    protected ArrayList<SearchItem> filterOptions(String value) {
        ArrayList<SearchItem> items = new ArrayList<>();
        // Inclusive of the number: "2" gives 0, 1 and 2, while a non-number or null gives just 0.
        for (int i = 0; i <= NumberUtils.toInt(value, 0); i++) {
            items.add(new SearchItem(String.valueOf(i), String.valueOf(i)));
        }
        return items;
    }

    /** Ages from fromAge (min when it is no number) up to maxAge (max when it is no number). */
    protected ArrayList<SearchItem> buildAgeItems(String fromAge, int min, String maxAge, int max) {
        ArrayList<SearchItem> items = new ArrayList<>();
        // Both bounds are inclusive. For example, fromAge "25" with maxAge "28" gives 25 to 28,
        // and a fromAge above the upper bound gives an empty list.
        for (int age = NumberUtils.toInt(fromAge, min); age <= NumberUtils.toInt(maxAge, max); age++) {
            items.add(new SearchItem(String.valueOf(age), String.valueOf(age)));
        }
        return items;
    }

    protected void addBaseParams(HashMap<String, String> params) {
        // Adds the stored member id and password, overwriting any entries already under those
        // keys.
        params.putAll(RequestParams.build(getActivity()));
    }

    protected void addExtraParams(HashMap<String, String> params) {
        // Subclasses can override this to add their own fields; the base adds only submit=1.
        params.put("submit", "1");
    }

    protected void hideKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void showToast(String message) {
        ToastHelper.show(getActivity(), message);
    }

    protected boolean isEmpty(EditText editText) {
        // Whitespace counts as content, so "  " is not empty.
        return editText.getText().toString().isEmpty();
    }

    /**
     * The option list: mode 1 picks one item (SingleSelectListener), mode 2 several
     * (MultiSelectListener, with the whole new selection on Done). A row reports its position
     * through ValuePickListener.
     */
    public class SearchDialog implements ValuePickListener {
        /**
         * 1 picks one item; only 2 adds the Done button, so any other value gives checkable rows
         * that never report a selection.
         */
        private int mode;
        private ArrayList<SearchItem> items;
        private ListView listView;
        private AlertDialog dialog;

        public void showItems(int mode, ArrayList<SearchItem> items) {
            this.mode = mode;
            this.items = items;
            // A new list and dialog are made on each call, replacing the previous references, so
            // setSelectedItems must follow showItems to check rows in the list on screen.
            listView = new ListView(getActivity());
            listView.setChoiceMode(mode == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(new ArrayAdapter<>(getActivity(), mode == 1
                    ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In multi mode a tap only toggles the row's check, and onPicked ignores it.
                    onPicked(position);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(listView);
            if (mode == 2) {
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onMultiPicked();
                    }
                });
            }
            // Kept so that a single pick can close the dialog.
            dialog = builder.show();
        }

        /** Checks the rows of the items already selected. */
        public void setSelectedItems(int mode, ArrayList<SearchItem> items, ArrayList<SearchItem> selected) {
            // Compares by value, so items must be in the same order as the list shown; a null
            // selection leaves every row unchecked.
            for (int i = 0; selected != null && i < items.size(); i++) {
                for (SearchItem item : selected) {
                    if (item.value.equals(items.get(i).value)) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }

        @Override
        public void onPicked(int position) {
            if (mode == 1) {
                // The page must implement SingleSelectListener, or the cast below throws; the
                // position indexes the items passed to showItems.
                dialog.dismiss();
                ((SingleSelectListener) BaseFormFragment.this).onSingleItemSelected(position, items.get(position));
            }
        }

        private void onMultiPicked() {
            ArrayList<SearchItem> selection = new ArrayList<>();
            // Collects checked rows in list order; an empty selection is still reported, with
            // count 0. The page must implement MultiSelectListener, or the cast throws.
            for (int i = 0; i < items.size(); i++) {
                if (listView.isItemChecked(i)) {
                    selection.add(items.get(i));
                }
            }
            ((MultiSelectListener) BaseFormFragment.this).onMultiItemsSelected(selection.size(), selection);
        }
    }
}
