package com.aldevex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

/**
 * One row of the package details: the item's name and its value.
 */
public class PackageDetailRowFactory {

    public static View createRow(Context context, String name, String value) {
        View row = LayoutInflater.from(context).inflate(R.layout.package_detail_row, null, false);
        ((TextView) row.findViewById(R.id.textViewName)).setText(name);
        ((TextView) row.findViewById(R.id.textViewValue)).setText(value);
        return row;
    }
}
