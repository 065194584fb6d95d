package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;

import com.mathjia.hljsz.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Starts GameH5Activity in Robolectric; system properties: url, apiUrl, imsi, imei, shot (a PNG path). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameH5Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(GameH5Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        if (System.getProperty("imsi") != null || System.getProperty("imei") != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            TelephonyManager telephonyManager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
            shadowOf(telephonyManager).setSubscriberId(System.getProperty("imsi"));
            shadowOf(telephonyManager).setDeviceId(System.getProperty("imei"));
        }
        Intent intent = new Intent().putExtra("url", System.getProperty("url"));
        ActivityController<GameH5Activity> controller = Robolectric.buildActivity(GameH5Activity.class, intent);
        GameH5Activity activity = controller.get();
        activity.apiUrl = System.getProperty("apiUrl", activity.apiUrl);
        controller.setup();

        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("loaded: " + url + "\ncookies: " + CookieManager.getInstance().getCookie(url));
        System.out.println("Img visible: " + activity.findViewById(R.id.Img).isShown()
                + "\ntest2 visible: " + activity.findViewById(R.id.test2).isShown());
        if (System.getProperty("shot") != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("shot"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
