package com.aldevex.app.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ContactFormActivity extends AppCompatActivity {
}
