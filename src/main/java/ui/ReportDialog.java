package ui;

import android.app.Activity;

public class ReportDialog {

    public ReportDialog(String userId) {
    }

    public void show(Activity activity) {
    }
}
