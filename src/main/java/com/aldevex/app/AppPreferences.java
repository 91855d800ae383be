package com.aldevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.app.activities.RegistrationActivity;
import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;

import org.apache.commons.lang3.math.NumberUtils;

import app.registration.SearchFragment;

/**
 * The member's session and the server settings, kept in SharedPreferences. MyApplication sets it
 * up before any screen runs.
 */
public class AppPreferences {

    private static AppPreferences instance;
    private final SharedPreferences preferences;
    private final String configUrl;
    private final Context context;

    private AppPreferences(Context context) {
        this.context = context;
        configUrl = context.getString(R.string.config_url);
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /** The config_url setting: where the server's folder and base_url are read from. */
    public String getConfigUrl() {
        return configUrl;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setFolderName(String folderName) {
        putString("folder_name", folderName);
    }

    /** The folder on the server that every API call goes to. */
    public String getFolderName() {
        return getString("folder_name");
    }

    public String getBaseUrl() {
        return getString("base_url");
    }

    public void setUserId(String userId) {
        putString("user_id", userId);
    }

    public String getUserId() {
        return getString("user_id");
    }

    public void setUserPassword(String password) {
        putString("user_password", password);
    }

    public String getUserPassword() {
        return getString("user_password");
    }

    public void setRegisterStep(int step) {
        preferences.edit().putInt("register_step", step).apply();
    }

    public int getRegisterStep() {
        return getInt("register_step", 0);
    }

    public void setContactInfo(String paymentHelpNumber, String whatsappLink) {
        preferences.edit().putString("payment_help_number", paymentHelpNumber)
                .putString("contact_whatsapp_link", whatsappLink).apply();
    }

    public String getPaymentHelpNumber() {
        return getString("payment_help_number");
    }

    public String getWhatsappLink() {
        return getString("contact_whatsapp_link");
    }

    /** Nonzero when the registration form may no longer be edited: the member details answer's form_lock_flag. */
    public int getFormLockFlag() {
        return NumberUtils.toInt(SearchFragment.getUserDataField(context, "form_lock_flag"), 0);
    }

    public void putSearchItem(String key, RegistrationActivity.SearchItem item) {
        putString("item_" + key, new Gson().toJson(item));
    }

    public RegistrationActivity.SearchItem get(String key) {
        return new Gson().fromJson(getString("item_" + key), RegistrationActivity.SearchItem.class);
    }
}
