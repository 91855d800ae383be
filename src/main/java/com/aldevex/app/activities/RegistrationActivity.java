package com.aldevex.app.activities;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.restapis.ApiClient;

import java.io.Serializable;

import app.registration.BaseFormFragment;
import network.ApiService;
import o4.UserApi;
import retrofit2.Retrofit;

/**
 * Hosts the four registration pages and posts each page to the server.
 */
public class RegistrationActivity extends AppCompatActivity implements BaseFormFragment.FormListener {

    /** One option of a picker: the value sent to the server and the label shown. */
    public static class SearchItem implements Serializable {
        public String value;
        public String label;

        public SearchItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** A client at the config_url setting, which answers the server's folder and base_url. */
    public static Retrofit getConfigClient() {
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

    @Override
    public void submitRequest(BaseFormFragment.ApiRequest request) {
    }
}
