/*
 * Shows a dialog with a reason field for reporting the member whose id was given at construction,
 * and posts that id with the typed reason to the report API. show builds the dialog, and only its
 * Send button calls send. send makes the request on the io scheduler and handles the answer on the
 * main thread, where the result becomes a toast. Cancel sends nothing.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;
import com.ezhavamangalyam.app.R;

import java.util.HashMap;

import api.ReportApi;
import api.RequestParams;
import callbacks.ResponseCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Asks for the reason a profile is reported and sends it; the server's answer shows as a toast.
 */
public class ReportDialog {

    private final String userId;

    public ReportDialog(String userId) {
        this.userId = userId;
    }

    public void show(Activity activity) {
        // The callbacks keep the application context, not the activity, and use it for the toasts
        // shown after the request returns.
        final Context context = activity.getApplicationContext();
        // No parent is given because setView attaches the form to the dialog.
        View form = activity.getLayoutInflater().inflate(R.layout.report_dialog, null);
        final EditText reasonEdit = form.findViewById(R.id.editTextReason);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.viewer_report_title)
                .setView(form)
                .setPositiveButton(R.string.viewer_report_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is read when Send is pressed, so the text at that moment is
                        // sent, and it may be empty.
                        send(context, reasonEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.viewer_cancel, null)
                .show();
    }

    private void send(final Context context, String reason) {
        // The common request fields come from RequestParams, and to_user_id and reason are added
        // on top, replacing any keys with the same names.
        HashMap<String, String> params = RequestParams.build(context);
        params.put("to_user_id", userId);
        params.put("reason", reason);
        // subscribeOn moves the request off the main thread, and observeOn brings both callbacks
        // back to it so they can show toasts.
        ApiClient.getInstance().create(ReportApi.class).report(AppPreferences.getInstance().getFolderName(), params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String response) {
                        // A status of 1 shows the server's message, and any other status shows the
                        // answer's errors field instead.
                        ToastHelper.show(context, ResponseParser.getStatus(response) == 1
                                ? ResponseParser.getMessage(response) : ResponseParser.getString(response, "errors"));
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Any error from the request shows a fixed retry message instead of the
                        // server's answer.
                        ToastHelper.show(context, R.string.dummy_error_try_again);
                    }
                });
    }
}
