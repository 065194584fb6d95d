/*
 * Starts GameH5Activity under Robolectric from a plain main method, so it can be tried without a
 * device. It optionally fakes phone state and overrides the URLs from system properties. It then
 * waits for background threads so the activation request can finish, and prints the loaded URL,
 * its cookies and whether the splash and test2 are visible.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.mathjia.hljsz.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts GameH5Activity in Robolectric; system properties: url, apiUrl, imsi, imei. */
@RunWith(RobolectricTestRunner.class)
public class GameH5Launcher {
    public static void main(String[] args) {
        // Exits with 0 only if the single test passed.
        System.exit(JUnitCore.runClasses(GameH5Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to standard output.
        ShadowLog.stream = System.out;
        // The permission is granted only when either id is given. An absent one is set as null.
        if (System.getProperty("imsi") != null || System.getProperty("imei") != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            TelephonyManager telephonyManager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
            shadowOf(telephonyManager).setSubscriberId(System.getProperty("imsi"));
            shadowOf(telephonyManager).setDeviceId(System.getProperty("imei"));
        }
        Intent intent = new Intent().putExtra("url", System.getProperty("url"));
        ActivityController<GameH5Activity> controller = Robolectric.buildActivity(GameH5Activity.class, intent);
        GameH5Activity activity = controller.get();
        // Without the property, the activity keeps its own apiUrl.
        activity.apiUrl = System.getProperty("apiUrl", activity.apiUrl);
        controller.setup();
        // "Thread-" is the default name for unnamed threads. Each such thread is given up to 10 s
        // to finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }

        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("loaded: " + url + "\ncookies: " + CookieManager.getInstance().getCookie(url));
        System.out.println("Img visible: " + activity.findViewById(R.id.Img).isShown()
                + "\ntest2 visible: " + activity.findViewById(R.id.test2).isShown());
    }
}
