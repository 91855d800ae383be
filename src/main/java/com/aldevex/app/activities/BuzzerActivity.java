/*
 * Loads a form description from the buzzer endpoint and posts the user's answers back through the
 * same API. onCreate binds the views and hides the form container, starts the load and wires the
 * submit button. The load response is parsed into BuzzerData. Its flags decide which frames are
 * visible. The submit handler later reads both those flags and the frames' visibility to choose
 * which checks to run. Form values are collected by view tag inside the container. On a successful
 * update the activity opens HomeTabbedList and closes itself.
 */
package com.aldevex.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;

import java.util.HashMap;

import api.BuzzerApi;
import api.RequestParams;

import com.squareup.picasso.Picasso;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import callbacks.ResponseCallback;

public class BuzzerActivity extends AppCompatActivity {

    /**
     * Each entry is both a view tag inside the container and the request key its value is sent
     * under; "understand" is the checkbox and is sent as "1" or "0".
     */
    String[] fieldNames = {
            "user_mobile_no", "user_landline_phone", "message", "understand"
    };
    LinearLayout container, phoneFrame, messageFrame;
    ImageView bannerImage;
    CheckBox understandCheckBox;
    TextView mobileSavedText, landlineSavedText;
    Button submitButton;
    /**
     * Stays null until the load response arrives; it is written and read only on the main thread
     * because every callback observes on it.
     */
    BuzzerData buzzerData;

    /**
     * One dialog is created here and reused for every click, so each path out of a request
     * dismisses it.
     */
    private void setupSubmitButton() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending...");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both phone checks apply only while phoneFrame is visible, which the load sets
                // only when bzr_type is 1; for any other type, empty phone fields pass.
                if (isFieldEmpty("user_mobile_no") && phoneFrame.getVisibility() == View.VISIBLE) {
                    ToastHelper.show(getApplicationContext(), "Not a valid number");
                    return;
                }
                if (isFieldEmpty("user_landline_phone") && phoneFrame.getVisibility() == View.VISIBLE) {
                    ToastHelper.show(getApplicationContext(), "Not a valid number");
                    return;
                }
                // Because && short-circuits, buzzerData is read only after the message is empty
                // and its frame is shown, that is when bzr_msg_disply was 1.
                if (isFieldEmpty("message") && messageFrame.getVisibility() == View.VISIBLE &&
                buzzerData.bzr_msg_required == 1) {
                    ToastHelper.show(getApplicationContext(), "Not a valid message");
                    return;
                }
                // The checked state comes from the view tagged "understand" in the container,
                // while visibility comes from understandCheckBox, which the load shows only when
                // bzr_msg_disply is 0.
                if (!((CheckBox)container.findViewWithTag("understand")).isChecked() &&
                        understandCheckBox.getVisibility() == View.VISIBLE) {
                    ToastHelper.show(getApplicationContext(), "You must accept to continue");
                    return;
                }
                progressDialog.show();
                // Form values and "submit" are put after the base parameters, so on a shared key
                // the form value replaces the base one.
                HashMap<String, String> params = RequestParams.build(getApplicationContext());
                fillFormValues(params);
                params.put("submit", "Update");
                // The request runs on the io scheduler and the callbacks on the main thread, so
                // the callbacks may touch the dialog and start activities.
                createApi().updateBuzzer(AppPreferences.getInstance().getFolderName(), params).
                        subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response_string) {
                                progressDialog.dismiss();
                                // Two checks in order: a status of 0 means the user was rejected;
                                // otherwise "action_status", read with 0 as the default, must be
                                // nonzero for the update to count.
                                if (ResponseParser.getStatus(response_string) == 0) {
                                    ToastHelper.show(getApplicationContext(), "Invalid user");
                                } else if (ResponseParser.getInt(response_string, "action_status", 0) == 0) {
                                    ToastHelper.show(getApplicationContext(), "Something went wrong");
                                } else {
                                    Intent intent = new Intent(BuzzerActivity.this, HomeTabbedList.class);
                                    startActivity(intent);
                                    // Finishing removes the form from the back stack, so Back from
                                    // HomeTabbedList does not return here.
                                    finish();
                                }
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                progressDialog.dismiss();
                                // Failures are only logged after the dialog is dismissed; the user
                                // gets no toast and can press submit again.
                                AppLogger.error("BuzzerActivity:", "ERROR ", throwable);
                            }
                        });
            }
        });
    }

    /**
     * Empty means zero characters, so a field holding only a space counts as filled.
     */
    private boolean isFieldEmpty(String tag) {
        EditText field = (EditText)container.findViewWithTag(tag);
        return field.getText().toString().isEmpty();
    }

    /**
     * A tag that matches no view gives null, which fails both instanceof checks, so its key is
     * simply left out of the request.
     */
    private void fillFormValues(HashMap<String, String> params) {
        for (int i = 0; i < fieldNames.length; i++) {
            View field = container.findViewWithTag(fieldNames[i]);
            if (field instanceof EditText) {
                params.put(fieldNames[i], ((EditText)field).getText().toString());
            } else if (field instanceof CheckBox) {
                params.put(fieldNames[i], ((CheckBox)field).isChecked() ? "1" : "0");
            }
        }
    }

    /**
     * Static so BuzzerOTPActivity can reuse it; each call asks the ApiClient instance for a new
     * BuzzerApi.
     */
    public static BuzzerApi createApi() {
        return ApiClient.getInstance().create(BuzzerApi.class);
    }

    private void bindViews() {
        bannerImage = (ImageView)findViewById(R.id.imageView);
        container = (LinearLayout)findViewById(R.id.linearLayoutParent);
        phoneFrame = (LinearLayout)findViewById(R.id.linearLayoutPhoneNumberFrame);
        messageFrame = (LinearLayout)findViewById(R.id.linearLayoutMessageFrame);
        understandCheckBox = (CheckBox)findViewById(R.id.checkedTextView);
        submitButton = (Button)findViewById(R.id.buttonSubmit);
        // The container stays hidden until a successful load response makes it visible, so a
        // failed load leaves the form hidden.
        container.setVisibility(View.GONE);
        mobileSavedText = (TextView)findViewById(R.id.textViewUserMobileNoSaved);
        landlineSavedText = (TextView)findViewById(R.id.textViewUserLandlinePhoneSaved);
    }

    /**
     * The response is read two ways: Gson maps it into BuzzerData for the flags and banner path,
     * and ResponseParser pulls text fields by key.
     */
    private void loadBuzzerData() {
        HashMap<String, String> params = RequestParams.build(this);
        createApi().loadBuzzer(AppPreferences.getInstance().getFolderName(), params).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String response_string) {
                        Gson gson = new Gson();
                        buzzerData = gson.fromJson(response_string, BuzzerData.class);
                        container.setVisibility(View.VISIBLE);
                        loadBanner(buzzerData.bzr_banner_path);
                        // These keys double as view tags inside the container, which
                        // showSavedField relies on.
                        showSavedField(response_string, "banner_code_eng");
                        showSavedField(response_string, "bzr_admin_message");
                        // The value is shown after its label, e.g. "Current Mob: " followed by the
                        // saved number; an empty value hides the view instead.
                        showLabeledField(response_string, "user_mobile_no", mobileSavedText, "Current Mob: ");
                        showLabeledField(response_string, "user_landline_phone", landlineSavedText, "Current Landline: ");
                        if (buzzerData.bzr_type == 1) {
                            phoneFrame.setVisibility(View.VISIBLE);
                        } else {
                            phoneFrame.setVisibility(View.GONE);
                        }
                        // A value of 1 shows the message frame and hides the checkbox, 0 does the
                        // opposite, and any other value leaves both as the layout had them.
                        if (buzzerData.bzr_msg_disply == 1) {
                            messageFrame.setVisibility(View.VISIBLE);
                            understandCheckBox.setVisibility(View.GONE);
                        } else if (buzzerData.bzr_msg_disply == 0) {
                            messageFrame.setVisibility(View.GONE);
                            understandCheckBox.setVisibility(View.VISIBLE);
                        }
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.error("BuzzerActivity:", " ", throwable);
                        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                    }
                });
    }

    /**
     * A null or empty path hides the banner; otherwise it is shown and Picasso fills it
     * asynchronously.
     */
    private void loadBanner(String banner_path) {
        if (banner_path == null || banner_path.isEmpty()) {
            bannerImage.setVisibility(View.GONE);
        } else {
            bannerImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(banner_path).into(bannerImage);
        }
    }

    /**
     * The same string is the JSON key and the tag of the TextView that shows it; an empty value
     * hides the view.
     */
    private void showSavedField(String response_string, String tag) {
        TextView field = (TextView)container.findViewWithTag(tag);
        if (!ResponseParser.getString(response_string, tag).isEmpty()) {
            field.setText(ResponseParser.getString(response_string, tag));
            field.setVisibility(View.VISIBLE);
        } else {
            field.setVisibility(View.GONE);
        }
    }

    private void showLabeledField(String response_string, String key, TextView view, String label) {
        if (!ResponseParser.getString(response_string, key).isEmpty()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(label);
            ssb.append(ResponseParser.getString(response_string, key));
            view.setText(ssb);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buzzer);
        // Views must be bound before the load starts, since its callback uses them; the response
        // is delivered on the main thread after onCreate returns, so the submit listener is
        // already set by then.
        bindViews();
        loadBuzzerData();
        setupSubmitButton();
    }

    /**
     * Gson fills these by matching JSON keys to field names; missing keys leave ints at 0 and
     * strings null, so a response without bzr_msg_disply shows the checkbox and hides the message
     * frame.
     */
    public class BuzzerData {
        public String bzr_id;
        public String bzr_banner_path;
        public int bzr_banner_id;
        public int bzr_msg_required;
        public int bzr_msg_disply;
        public int bzr_type;
        public String user_mobile_no;
        public String user_landline_phone;
        /**
         * Used by BuzzerOTPActivity to build its list of selectable numbers.
         */
        public String[] number;
    }
}
