/*
 * Fetches the signed-in user's package details and lists them as label and value rows built by
 * PackageDetailRowFactory, hiding the progress bar when the call ends, whether it succeeds or
 * fails.
 */
package com.aldevex.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.PackageDetailRowFactory;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;

import app.registration.SearchFragment;

import java.util.HashMap;

import api.PackageDetailsApi;

import org.json.JSONArray;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import callbacks.ResponseCallback;

public class MyPackageDetailsActivity extends AppCompatActivity {

    LinearLayout	itemsContainer ;
    ProgressBar	loadingBar ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_package_details);
		itemsContainer = (LinearLayout) findViewById(R.id.linearLayoutFrame)	;
		 loadingBar = (ProgressBar)findViewById(R.id.progressBar);

		// The credentials come from the stored user data, not from RequestParams.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", SearchFragment.getUserDataField(this, "user_id"));
		params.put("user_password", SearchFragment.getUserDataField(this, "user_password"));

		getPackageDetailsApi()
				.getPackageDetails(AppPreferences.getInstance().getFolderName(), params)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ResponseCallback<String>()  {
						@Override
						public void call(String result)	{
							loadingBar.setVisibility(View.GONE);
				try {
										// The body is an array of two-item arrays; for example
										// [["Validity","30 days"]] gives one row with that label
										// and value. A parse error shows the generic toast, and
										// any rows already added stay on screen.
										JSONArray  rows = new JSONArray(result);
									for ( int i = 0 ;i < rows.length(); i ++ ) {
										JSONArray row = rows.getJSONArray(i)	;
										AppLogger.info("matrimony:", "MyPackageDetailsActivity:  " + row.get(0));
										AppLogger.info("matrimony:", "MyPackageDetailsActivity:  " + row.get(1));
										itemsContainer.addView(PackageDetailRowFactory.createRow(getApplicationContext(), row.getString(0), row.getString(1)));
									}
									} catch (Exception exp) {
									ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
									}
									}
							},
				new ResponseCallback<Throwable>()	{
					@Override
					public void call(Throwable error)	{
						loadingBar.setVisibility(View.GONE);
						ToastHelper.show(getApplicationContext(),R.string.dummy_error_try_again);
					}
					}	);




	}

	private  PackageDetailsApi  getPackageDetailsApi() {
		return  ApiClient.getInstance().create(PackageDetailsApi.class);
	}

}
