/*
 * Stand-in for Firebase's FirebaseApp (push messaging is a cloud service that can't be had here).
 * It only records that the app asked to be set up.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
