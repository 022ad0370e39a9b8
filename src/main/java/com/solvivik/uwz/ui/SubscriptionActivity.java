/*
 * Reads the premium flag and purchase time from the app's shared preference helper once, in
 * onCreate, and shows either a subscribed-since text with the formatted date or a no-subscription
 * text.
 */
package com.solvivik.uwz.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.R;
import com.solvivik.uwz.util.PreferenceHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the state of the user's subscription
 *
 */
public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        PreferenceHelper prefs = MyApplication.get().getPreferenceHelper();
        TextView state = findViewById(R.id.tv_subscription_state);
        if (prefs.isPremiumUser()) {
            // The stored purchase time is taken as epoch milliseconds and formatted in the default
            // locale's date style.
            String since = DateFormat.getDateInstance().format(new Date(prefs.getPurchaseTime()));
            state.setText(getString(R.string.subscription_active, since));
        } else {
            state.setText(R.string.subscription_none);
        }
    }
}
