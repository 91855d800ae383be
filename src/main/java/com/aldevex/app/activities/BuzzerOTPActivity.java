/*
 * Lets the user pick one of the numbers from the buzzer data, send a one-time code to it, then
 * verify that code or skip the step. onCreate binds the views and calls loadNumbers. The send,
 * skip and verify buttons get their listeners only after that response arrives. Sending stores the
 * chosen number in verifiedMobile, which verify later posts. A 30-second countdown driven by
 * handler and timerTask keeps the send button disabled until it runs out. A successful verify or
 * skip opens HomeTabbedList and finishes this activity.
 */
package com.aldevex.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;

import java.util.HashMap;

import api.RequestParams;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import callbacks.ResponseCallback;

public class BuzzerOTPActivity extends AppCompatActivity {

    RadioGroup numberGroup;
    /**
     * Filled by tapping a radio button but still editable; whatever it holds when send is pressed
     * is the number used.
     */
    EditText selectedNumberField;
    Button sendOtpButton, skipButton;
    Button verifyButton;
    BuzzerActivity.BuzzerData buzzerData;
    EditText otpField;
    /**
     * Captured when send is pressed, so verify posts the number the code went to even if the field
     * changes afterwards.
     */
    String verifiedMobile;
    ProgressDialog progressDialog;
    LinearLayout verifyFrame;
    TextView timerText;
    Handler handler;
    /**
     * Seconds counted since the last send; timerTask resets it to 0 when it reaches 30.
     */
    int elapsedSeconds = 0;

    /**
     * One listener is shared by every radio button and copies the tapped button's text into the
     * number field.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rbn = (RadioButton)v;
            selectedNumberField.setText(rbn.getText());
        }
    };

    /**
     * Each run adds one second. After a send the text reads "30s"; the first tick a second later
     * sets 1 and shows "29s" and reposts itself. The 30th tick sets 30, resets to 0, clears the
     * text and re-enables send without reposting, ending the loop.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            ++elapsedSeconds;
            if (elapsedSeconds == 30) {
                elapsedSeconds = 0;
                timerText.setText("");
                sendOtpButton.setEnabled(true);
            } else {
                handler.postDelayed(timerTask, 1000);
                timerText.setText("Request to resend OTP in " + (30 - elapsedSeconds) + "s");
            }
        }
    };

    /**
     * Reuses BuzzerActivity's API call and data type. Listeners are wired only in the success
     * callback, so after a failed load none of the three buttons react.
     */
    private void loadNumbers() {
        HashMap<String, String> params = RequestParams.build(this);
        BuzzerActivity.createApi().loadBuzzer(AppPreferences.getInstance().getFolderName(), params).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String response_string) {
                        Gson gson = new Gson();
                        buzzerData = gson.fromJson(response_string, BuzzerActivity.BuzzerData.class);
                        addNumberOptions(buzzerData.number);
                        setupClickListeners();
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.error("sampleapp:", " ", throwable);
                        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                    }
                });
    }

    /**
     * Adds one radio button per entry to whatever the group already holds; an empty array adds
     * none.
     */
    public void addNumberOptions(String[] numbers) {
        for (int i = 0; i < numbers.length; ++i) {
            RadioButton rbn = new RadioButton(this);
            rbn.setText(numbers[i]);
            rbn.setOnClickListener(radioClickListener);
            numberGroup.addView(rbn);
        }
    }

    public void setupClickListeners() {
        // Every request here uses the same dialog and endpoint; the "type" parameter ("send",
        // "skip" or "verify") selects the action.
        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Processing");
                progressDialog.show();
                HashMap<String, String> params = RequestParams.build(getApplicationContext());
                params.put("type", "send");
                verifiedMobile = selectedNumberField.getText().toString();
                params.put("otp_verified_mobile", verifiedMobile);
                BuzzerActivity.createApi().
                        buzzerOtp(AppPreferences.getInstance().getFolderName(), params).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response_string) {
                                progressDialog.dismiss();
                                // On success the button becomes "Resend OTP" and is disabled, the
                                // verify frame appears, and the countdown starts; the text reads
                                // 30s because elapsedSeconds is 0 here after a completed
                                // countdown.
                                if (ResponseParser.getStatus(response_string) == 1) {
                                    sendOtpButton.setText("Resend OTP");
                                    verifyFrame.setVisibility(View.VISIBLE);
                                    sendOtpButton.setEnabled(false);
                                    ToastHelper.show(getApplicationContext(),
                                            ResponseParser.getMessage(response_string));
                                    timerText.setText("Request to resend OTP in " + (30 - elapsedSeconds) + "s");
                                    handler.postDelayed(timerTask, 1000);
                                } else {
                                    ToastHelper.show(getApplicationContext(), ResponseParser.getMessage(response_string));
                                }
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                progressDialog.dismiss();
                                ToastHelper.show(getApplicationContext(), "Try again");
                            }
                        });
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Processing");
                progressDialog.show();
                HashMap<String, String> params = RequestParams.build(getApplicationContext());
                params.put("type", "skip");
                // Skip sends only the buzzer id, with no number.
                params.put("bzr_id", buzzerData.bzr_id);
                BuzzerActivity.createApi().
                        buzzerOtp(AppPreferences.getInstance().getFolderName(), params).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response_string) {
                                progressDialog.dismiss();
                                if (ResponseParser.getStatus(response_string) == 1) {
                                    // goToHome starts the new activity before this one finishes.
                                    goToHome();
                                    finish();
                                } else {
                                    ToastHelper.show(getApplicationContext(), ResponseParser.getMessage(response_string));
                                }
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                progressDialog.dismiss();
                                ToastHelper.show(getApplicationContext(), throwable.getMessage());
                            }
                        });
            }
        });

        // Skip is offered only when bzr_msg_required is 0; with any other value the user must
        // verify a number.
        if (buzzerData.bzr_msg_required == 0) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Processing");
                progressDialog.show();
                HashMap<String, String> params = RequestParams.build(getApplicationContext());
                params.put("type", "verify");
                // Verify needs a prior send, because verifiedMobile is set only there; the verify
                // frame stays hidden until a send succeeds.
                params.put("otp_verified_mobile", verifiedMobile);
                params.put("otp", otpField.getText().toString());
                params.put("bzr_id", buzzerData.bzr_id);
                BuzzerActivity.createApi().
                        buzzerOtp(AppPreferences.getInstance().getFolderName(), params).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response_string) {
                                progressDialog.dismiss();
                                if (ResponseParser.getStatus(response_string) == 1) {
                                    goToHome();
                                    finish();
                                } else {
                                    ToastHelper.show(getApplicationContext(), ResponseParser.getMessage(response_string));
                                }
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                progressDialog.dismiss();
                                ToastHelper.show(getApplicationContext(), throwable.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * Starting from the application context rather than the activity requires
     * FLAG_ACTIVITY_NEW_TASK on Android.
     */
    public void goToHome() {
        Intent intent = new Intent(getApplicationContext(), HomeTabbedList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buzzer_otp);
        numberGroup = (RadioGroup)findViewById(R.id.radioGroupNumbers);
        selectedNumberField = (EditText)findViewById(R.id.editTextSelectedNumber);
        sendOtpButton = (Button)findViewById(R.id.buttonSendOTP);
        skipButton = (Button)findViewById(R.id.buttonSkip);
        otpField = (EditText)findViewById(R.id.editTextOTP);
        verifyButton = (Button)findViewById(R.id.buttonVerify);
        verifyFrame = (LinearLayout)findViewById(R.id.linearLayoutVerify);
        verifyFrame.setVisibility(View.GONE);
        timerText = (TextView)findViewById(R.id.textViewTimerText);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        loadNumbers();
        // Created after loadNumbers starts, which is fine because its response is delivered on the
        // main thread only after onCreate returns.
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so timerTask cannot update views or repost after the activity
        // is destroyed.
        handler.removeCallbacks(timerTask);
        super.onDestroy();
    }
}
