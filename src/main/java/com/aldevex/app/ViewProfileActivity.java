package com.aldevex.app;

import android.app.Activity;
import android.content.Intent;

import com.aldevex.app.activities.MainActivity;
import com.aldevex.app.activities.RegistrationActivity;
import com.ezhavamangalyam.app.R;

import callbacks.ResponseCallback;
import storage.LocalDataStore;

/**
 * The member's own registration pages, for editing: opened at a tab (tab 0 is page 1, tab 3 page
 * 4, the partner preferences) once the member's details are fetched again, so the page comes back
 * filled with what is saved. A submit saves the page and stays on it.
 */
public class ViewProfileActivity extends RegistrationActivity {

    public static final String EXTRA_TAB = "tab";

    public static class Navigator {
        public static void openTab(Activity activity, int tab) {
            Intent intent = new Intent(activity, ViewProfileActivity.class);
            intent.putExtra(EXTRA_TAB, tab);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void showFirstPage() {
        final int page = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_TAB, 0), PAGE_COUNT - 1)) + 1;
        MainActivity.requestSelfStatus(this, new ResponseCallback<String>() {
            @Override
            public void call(String response) {
                if (ResponseParser.getStatus(response) == 1) {
                    LocalDataStore.getInstance(getApplicationContext()).store(response);
                } else {
                    ToastHelper.show(ViewProfileActivity.this, ResponseParser.getString(response, "errors"));
                }
                showPage(page);
            }
        }, new ResponseCallback<Throwable>() {
            @Override
            public void call(Throwable error) {
                AppLogger.error("ViewProfileActivity", "requestSelfStatus", error);
                ToastHelper.show(ViewProfileActivity.this, R.string.dummy_error_try_again);
                showPage(page);
            }
        });
    }

    @Override
    protected boolean isEditing() {
        return true;
    }

    @Override
    protected void updateTitle() {
        setTitle(PAGE_TITLES[getPage() - 1]);
    }
}
