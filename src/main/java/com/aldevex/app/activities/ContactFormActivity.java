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
 * Sends a visitor's name, mobile number and message to the site; closes once it is received.
 */
public class ContactFormActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);
        final int[] fields = {R.id.editTextName, R.id.editTextMobile, R.id.editTextMessage};
        findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                for (int field : fields) {
                    EditText edit = findViewById(field);
                    params.put((String) edit.getTag(), edit.getText().toString());
                }
                MainActivity.getUserApi().contactUs(AppPreferences.getInstance().getFolderName(), params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResponseCallback<String>() {
                            @Override
                            public void call(String response) {
                                ToastHelper.show(getApplicationContext(), ResponseParser.getMessage(response));
                                if (ResponseParser.getStatus(response) == 1) {
                                    finish();
                                }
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
