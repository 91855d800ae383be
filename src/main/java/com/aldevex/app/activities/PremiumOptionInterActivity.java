/*
 * Offers two ways to reach payment help, built from the contact values that AppPreferences holds:
 * a call button that opens the dialler, and a button that opens the stored link. Each button shows
 * only when its value passes NetworkChecker.hasValue. The click handlers use the final values read
 * in onCreate, so a later change in the preferences only appears once the screen is created again.
 */
package com.aldevex.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.NetworkChecker;
import com.ezhavamangalyam.app.R;

/**
 * How to upgrade to a paid package: call the payment help number or write on WhatsApp, as the
 * member details answer gave them (AppPreferences.setContactInfo). A missing one is not offered.
 */
public class PremiumOptionInterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_option);
        setTitle(R.string.premium_title);
        final String number = AppPreferences.getInstance().getPaymentHelpNumber();
        final String link = AppPreferences.getInstance().getWhatsappLink();
        Button call = findViewById(R.id.buttonCallHelp);
        Button whatsapp = findViewById(R.id.buttonWhatsapp);
        call.setVisibility(NetworkChecker.hasValue(number) ? View.VISIBLE : View.GONE);
        call.setText(getString(R.string.premium_call, number));
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialler, and the member still places the call.
                // Spaces are removed, so "12 34 56" dials as "123456".
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", ""))));
            }
        });
        whatsapp.setVisibility(NetworkChecker.hasValue(link) ? View.VISIBLE : View.GONE);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens in whichever app handles its URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }
}
