/*
 * Wires the billing bind intent to a LocalBillingStore, so that the billing manager finds a
 * service, and then runs MainActivity through its full startup. Native graphics mode is what lets
 * drawing the decor view produce real pixels in the saved picture. The wiring has to come before
 * the activity is built, because the activity binds during setup.
 */
package com.solvivik.uwz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.LocalBillingStore;
import com.google.firebase.FirebaseApp;
import com.solvivik.uwz.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the device's part. It binds the app store stand-in, launches MainActivity,
 * prints what the web view loaded and the tabs' words, and writes target/screen.png.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the shadow application answer this exact intent, including its package, with the
        // LocalBillingStore binder under that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(LocalBillingStore.STORE_PACKAGE),
                new ComponentName(LocalBillingStore.STORE_PACKAGE, LocalBillingStore.class.getName()),
                new LocalBillingStore(app));
        // setup() runs create, start and resume and makes the activity visible, so its views are
        // laid out and have a size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Web view loaded: " + shadowOf(activity.<WebView>findViewById(R.id.webview_main)).getLastLoadedUrl());
        for (int tab : new int[] {R.id.rl_home, R.id.rl_videos, R.id.rl_news, R.id.rl_settings}) {
            // Each tab's first child is cast to TextView as its label; a different first child
            // would throw ClassCastException.
            System.out.println("Tab: " + ((TextView) ((ViewGroup) activity.findViewById(tab)).getChildAt(0)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The size comes from the last layout pass; a width or height of zero would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
        // Drops the Firebase instance created at startup so that a later test in the same JVM can
        // start Firebase again.
        FirebaseApp.clearInstancesForTest();
    }
}
