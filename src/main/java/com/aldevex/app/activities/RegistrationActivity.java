/*
 * Drives registration as a numbered page from 1 to PAGE_COUNT, with one fragment per page filling
 * the content area. Fragments call submitRequest, and the answer reaches onPageSaved on the main
 * thread. onPageSaved stores the answer, copies the id, password and register step into
 * AppPreferences, then advances, ends on the home screen, or, when isEditing is true, only
 * confirms the save. The page number is the only state kept across recreation.
 */
package com.aldevex.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;
import com.ezhavamangalyam.app.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import app.registration.BaseFormFragment;
import app.registration.RegistrationFormFragment;
import app.registration.RegistrationFragment2;
import app.registration.RegistrationFragment3;
import app.registration.RegistrationFragment4;
import callbacks.ResponseCallback;
import network.ApiService;
import api.UserApi;
import okhttp3.FormBody;
import retrofit2.Retrofit;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import storage.LocalDataStore;

import org.apache.commons.collections4.ListUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the four registration pages and posts each page to the server. A new member starts on the
 * page after their register_step; each saved page stores the answer (the member details) and
 * shows the next page, and the fourth opens the home screen. ViewProfileActivity shows the same
 * pages for a member to edit.
 */
public class RegistrationActivity extends AppCompatActivity implements BaseFormFragment.FormListener {

    /**
     * Pages are numbered from 1, so PAGE_TITLES is indexed by page minus one.
     */
    public static final int PAGE_COUNT = 4;
    private static final String STATE_PAGE = "page";
    protected static final int[] PAGE_TITLES = {R.string.reg_title_page_1, R.string.reg_title_page_2,
            R.string.reg_title_page_3, R.string.reg_title_page_4};

    /** One option of a picker: the value sent to the server and the label shown. */
    public static class SearchItem implements Serializable {
        public String value;
        public String label;

        public SearchItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * ArrayAdapter shows an item's toString, so pickers list the label while code keeps the
         * value.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * 0 until a page is shown; after that, the number of the page fragment on screen.
     */
    private int page;
    private ProgressDialog progressDialog;

    /** A client at the config_url setting, which answers the server's folder and base_url. */
    public static Retrofit getConfigClient() {
        // Built fresh on each call, apart from the shared ApiClient, which only follows the base
        // URL.
        return ApiClient.build(AppPreferences.getInstance().getConfigUrl());
    }

    public static UserApi getUserDetailsApi() {
        return ApiClient.getInstance().create(UserApi.class);
    }

    public static ApiService getApiService() {
        return ApiClient.getInstance().create(ApiService.class);
    }

    /** The screen's width in pixels: how far a popup slides in from the right. */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** A page as the server takes it: the form type, the fields, and each array value under key[]. */
    public static FormBody formBody(BaseFormFragment.ApiRequest request) {
        FormBody.Builder form = new FormBody.Builder().add("form_type", String.valueOf(request.formType));
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            if (field.getValue() != null) {
                form.add(field.getKey(), field.getValue());
            }
        }
        for (Map.Entry<String, List<String>> field : request.arrayParams.entrySet()) {
            // Each list value becomes its own field under the same key, so key k with ["a","b"]
            // sends k=a and k=b. A null list sends nothing, and null single values above are left
            // out.
            for (String value : ListUtils.emptyIfNull(field.getValue())) {
                form.add(field.getKey(), value);
            }
        }
        return form.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wrapper applies the light dialog style. Because the dialog cannot be cancelled, the
        // member waits for the answer before using the form again.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.LightAlertDialog));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.reg_saving));
        // A fresh start has no saved state and shows the first page. After recreation, the
        // fragment manager restores the page fragment itself, so only the title is set.
        page = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE);
        if (page == 0) {
            showFirstPage();
        } else {
            updateTitle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would read page 0 and replace the restored fragment
        // with the first page.
        outState.putInt(STATE_PAGE, page);
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    /** The page after the member's register step: page 1 for a new member. */
    protected void showFirstPage() {
        // The step is capped at PAGE_COUNT-1. Step 0 gives page 1, step 2 gives page 3, and step 4
        // or more still gives page 4.
        showPage(Math.min(AppPreferences.getInstance().getRegisterStep(), PAGE_COUNT - 1) + 1);
    }

    /** Whether the member edits saved pages (ViewProfileActivity) rather than registering. */
    protected boolean isEditing() {
        // Subclasses return true to keep onPageSaved on the same page and to add the user id to
        // each request.
        return false;
    }

    public int getPage() {
        return page;
    }

    protected void showPage(int page) {
        this.page = page;
        Fragment fragment = page == 1 ? new RegistrationFormFragment() : page == 2 ? new RegistrationFragment2()
                : page == 3 ? new RegistrationFragment3() : new RegistrationFragment4();
        // This lets the page change even when the answer arrives after the state was saved. In
        // that case the change may be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
        updateTitle();
    }

    protected void updateTitle() {
        // Needs a page from 1 to 4, since page 0 would index PAGE_TITLES at -1.
        setTitle(getString(R.string.reg_title_registration, getString(PAGE_TITLES[page - 1]), page));
    }

    /** Posts a page; page 1 sent while editing carries the member's id, so it saves rather than registers. */
    @Override
    public void submitRequest(final BaseFormFragment.ApiRequest request) {
        if (isEditing()) {
            request.params.putIfAbsent("user_id", AppPreferences.getInstance().getUserId());
        }
        progressDialog.show();
        // The folder name selects the server path. The call runs on the io scheduler, and both
        // callbacks run on the main thread, where they can touch the dialog and views.
        getUserDetailsApi().register(AppPreferences.getInstance().getFolderName(), formBody(request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String response) {
                        progressDialog.dismiss();
                        onPageSaved(request.formType, response);
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        progressDialog.dismiss();
                        AppLogger.error("RegistrationActivity", "register page " + request.formType, error);
                        // A failed call only logs and shows a toast, leaving the page in place for
                        // another try.
                        ToastHelper.show(RegistrationActivity.this, R.string.dummy_error_try_again);
                    }
                });
    }

    private void onPageSaved(int formType, String response) {
        // Any status other than 1 means the server refused. Its errors show and nothing is stored.
        if (ResponseParser.getStatus(response) != 1) {
            ToastHelper.show(this, ResponseParser.getString(response, "errors"));
            return;
        }
        // the answer is the member details: the session, and what the pages restore from
        LocalDataStore.getInstance(this).store(response);
        // Starts empty, so if user_data is missing or unreadable the opt reads below give "" and 0
        // instead of throwing.
        JSONObject userData = new JSONObject();
        try {
            userData = new JSONObject(response).getJSONObject("user_data");
        } catch (JSONException e) {
            AppLogger.error("RegistrationActivity", "user_data", e);
        }
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.setUserId(userData.optString("user_id"));
        preferences.setUserPassword(userData.optString("user_password"));
        preferences.setRegisterStep(userData.optInt("register_step"));
        // While editing, the member stays on the same page. Otherwise form type n opens page n+1,
        // and form type 4 opens the home screen and finishes, so Back does not return to
        // registration.
        if (isEditing()) {
            ToastHelper.show(this, R.string.reg_saved);
        } else if (formType < PAGE_COUNT) {
            showPage(formType + 1);
        } else {
            startActivity(new Intent(this, HomeTabbedList.class));
            finish();
        }
    }
}
