/*
 * Lets the user submit a new mobile number, country code and landline. The current numbers come
 * from SearchFragment.getUserDataField. Tapping the code label runs LoadCodesTask, which loads the
 * code list off the main thread and shows it in a CodePickerView inside a popup. The popup slides
 * between translationX popupOffset and 0. Picking an entry sets selectedCountry and hides the
 * popup. Submit requires a picked code and sends the stored credentials with the old and new
 * numbers. The result is shown as a toast, and the activity stays open.
 */
package com.aldevex.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.CountryCodeLoader;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;

import app.registration.SearchFragment;

import java.util.ArrayList;
import java.util.HashMap;

import api.ChangeNumberApi;

import picker.CodePickerView;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import callbacks.ResponseCallback;

public class ChangeContactNumber extends AppCompatActivity {

    TextView currentMobileText, currentLandlineText, newMobileCodeText;
    EditText newMobileField, newLandlineField;
    LinearLayout popupLayout;
    Button submitButton;
    RegistrationActivity.SearchItem selectedCountry;
    CodePickerView.CodeSelectListener codeSelectListener;
    ProgressDialog progressDialog;
    /**
     * Horizontal shift of the hidden popup, taken once in onCreate from
     * RegistrationActivity.getScreenWidth.
     */
    int popupOffset;
    /**
     * Set at the start of showPopup and hidePopup rather than when the animation ends, so Back
     * during an animation acts on the new state.
     */
    boolean popupVisible;

    /**
     * Slides the popup back to popupOffset over 300 ms and makes it GONE only when the animation
     * ends.
     */
    private void hidePopup() {
        popupVisible = false;
        popupLayout.animate().translationX(popupOffset)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popupLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The translation is reset to popupOffset before animating, so the popup always slides in from
     * the same start even if a hide was cut short.
     */
    private void showPopup() {
        popupVisible = true;
        popupLayout.setVisibility(View.VISIBLE);
        popupLayout.setTranslationX(popupOffset);
        popupLayout.animate().translationX(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popupLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    private ChangeNumberApi createApi() {
        return ApiClient.getInstance().create(ChangeNumberApi.class);
    }

    /**
     * keys[0] is passed to CountryCodeLoader.load on a background thread; onPostExecute runs on
     * the main thread, so it may build and show the picker. Each tap on the code label starts a
     * new task.
     */
    public class LoadCodesTask extends AsyncTask<String, Integer, ArrayList<RegistrationActivity.SearchItem>> {

        @Override
        protected ArrayList<RegistrationActivity.SearchItem> doInBackground(String... keys) {
            AppLogger.debug("ChangeContactNumber: ", "doInBackground: loading for " + keys[0]);
            return CountryCodeLoader.load(ChangeContactNumber.this, keys[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<RegistrationActivity.SearchItem> resultList) {
            AppLogger.debug("ChangeContactNumber: ", "onPostExecute: loaded values:" + resultList);
            showCodeList(resultList);
        }
    }

    private void showCodeList(ArrayList<RegistrationActivity.SearchItem> resultList) {
        showCodePicker(resultList);
    }

    /**
     * Old picker views are removed first so repeated opens do not stack pickers; a tap on the
     * popup itself hides it.
     */
    private void showCodePicker(ArrayList<RegistrationActivity.SearchItem> resultList) {
        Log.d("ChangeContactNumber: ", "showDataPicker");
        CodePickerView picker = new CodePickerView(this);
        picker.setItems(resultList, codeSelectListener);
        popupLayout.removeAllViews();
        popupLayout.addView(picker.getView());
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });
        showPopup();
    }

    public void computeOffset(Activity activity) {
        popupOffset = RegistrationActivity.getScreenWidth(activity);
    }

    /**
     * While the popup is open, Back only closes it; a second Back leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (popupVisible) {
            hidePopup();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_contact_number);
        // Must run before any popup is shown, since both animations use popupOffset.
        computeOffset(this);
        popupLayout = (LinearLayout)findViewById(R.id.linearLayoutPopup);
        currentMobileText = (TextView)findViewById(R.id.textViewCurrentMobileNumber);
        currentLandlineText = (TextView)findViewById(R.id.textViewCurrentLandlineNumber);
        newMobileCodeText = (TextView)findViewById(R.id.textViewNewMobileCode);
        newMobileField = (EditText)findViewById(R.id.editTextNewMobileNumber);
        newLandlineField = (EditText)findViewById(R.id.editTextNewLandlineNumber);
        submitButton = (Button)findViewById(R.id.buttonSubmit);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processing...");
        // Shows the stored code and number joined by a single space.
        String current_mobile = SearchFragment.getUserDataField(getApplicationContext(),
                "user_mobile_code") + " " + SearchFragment.getUserDataField(getApplicationContext(), "user_mobile_no");
        currentMobileText.setText(current_mobile);
        currentLandlineText.setText(SearchFragment.getUserDataField(getApplicationContext(),
                "user_landline_phone"));
        codeSelectListener = new CodePickerView.CodeSelectListener() {
            @Override
            public void onSelect(Object selectedValue) {
                selectedCountry = (RegistrationActivity.SearchItem)selectedValue;
                newMobileCodeText.setText(selectedCountry.label);
                hidePopup();
            }
        };

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedCountry is set only by the picker listener, so a code must be picked first.
                if (selectedCountry == null) {
                    ToastHelper.show(getApplicationContext(), R.string.reg_frag_2_toast_set_user_mobile_code);
                    return;
                }
                progressDialog.show();
                // A fresh map rather than RequestParams.build, so only the keys put here are sent.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", SearchFragment.getUserDataField(getApplicationContext(), "user_id"));
                params.put("user_password", SearchFragment.getUserDataField(getApplicationContext(), "user_password"));
                params.put("user_mobile_no", SearchFragment.getUserDataField(getApplicationContext(), "user_mobile_no"));
                params.put("user_landline_phone", SearchFragment.getUserDataField(getApplicationContext(), "user_landline_phone"));
                params.put("new_user_mobile_no", newMobileField.getText().toString());
                params.put("new_user_landline_phone", newLandlineField.getText().toString());
                params.put("new_user_mobile_code", selectedCountry.value);
                params.put("submit", "Change");
                createApi().
                        changeNumber(AppPreferences.getInstance().getFolderName(), params).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response_string) {
                                progressDialog.dismiss();
                                // A status of 1 shows the response's "errors" field as the toast
                                // text; any other status, or a failed request, shows the generic
                                // retry message.
                                if (ResponseParser.getStatus(response_string) == 1) {
                                    ToastHelper.show(getApplicationContext(),
                                            ResponseParser.getString(response_string, "errors"));
                                } else {
                                    ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                                }
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                progressDialog.dismiss();
                                ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                            }
                        });
            }
        });
        newMobileCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key passed here selects which code list CountryCodeLoader loads.
                new LoadCodesTask().execute("user_mobile_code");
            }
        });
    }
}
