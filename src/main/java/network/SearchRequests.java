/*
 * Builds a form body for a search and posts it through SearchFragment's API on the io scheduler,
 * with both callbacks called on the main thread. Either map may be null and is then skipped.
 */
package network;

import com.aldevex.app.AppPreferences;

import app.registration.SearchFragment;
import callbacks.ResponseCallback;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Posts a search: the listType, the single params and each multiple param as repeated key[]
 * values; the answer comes to the callbacks on the main thread.
 */
public class SearchRequests {

    public static void search(int listType, Map<String, String> params, Map<String, List<String>> multipleParams,
                              ResponseCallback<String> responseCallback, ResponseCallback<Throwable> errorCallback) {
        // listType goes first, then the single params in map order.
        FormBody.Builder form = new FormBody.Builder().add("listType", String.valueOf(listType));
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        if (multipleParams != null) {
            for (Map.Entry<String, List<String>> param : multipleParams.entrySet()) {
                // Each list item becomes its own field under one key, so key k with ["a","b"]
                // sends k=a and k=b.
                for (String value : param.getValue()) {
                    form.add(param.getKey(), value);
                }
            }
        }
        // The folder name selects the server path, as in the other calls.
        SearchFragment.getRestApi().search(AppPreferences.getInstance().getFolderName(), form.build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseCallback, errorCallback);
    }
}
