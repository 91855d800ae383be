package com.aldevex.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.ezhavamangalyam.app.R;

import java.util.HashMap;

import callbacks.ResponseCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Asks the server to send the member's password, found by profile id, mobile number or email.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        final EditText userNameEdit = findViewById(R.id.editTextUserName);
        findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_name", userNameEdit.getText().toString());
                MainActivity.getUserApi().forgotPassword(AppPreferences.getInstance().getFolderName(), params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response) {
                                ToastHelper.show(getApplicationContext(), ResponseParser.getMessage(response));
                            }
                        }, new ResponseCallback<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                            }
                        });
            }
        });
    }
}
