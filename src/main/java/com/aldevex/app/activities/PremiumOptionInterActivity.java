package com.aldevex.app.activities;

import androidx.appcompat.app.AppCompatActivity;

public class PremiumOptionInterActivity extends AppCompatActivity {
}
