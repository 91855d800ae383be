/*
 * Builds a new mutable map holding the stored member's user_id and user_password. Callers add
 * their own fields to it before a form post.
 */
package api;

import android.content.Context;

import com.aldevex.app.AppPreferences;

import java.util.HashMap;

/**
 * The parameters every member request carries: the member's id and password.
 */
public class RequestParams {

    public static HashMap<String, String> build(Context context) {
        AppPreferences preferences = AppPreferences.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", preferences.getUserId());
        params.put("user_password", preferences.getUserPassword());
        return params;
    }
}
