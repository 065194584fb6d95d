/*
 * Runs GameH5Activity under Robolectric against a local HTTP server that takes the place of the
 * activation endpoint, and checks what the activity reports, loads, shows and exposes. Every test
 * starts the activity through start, which points apiUrl at that server before setup. The server's
 * handler records the decoded form fields, then waits on created before answering, and finally
 * releases reported so that a test can block until the report has arrived. The remaining tests
 * drive the JavaScript bridge, the WebViewClient's asset lookup and the two click listeners.
 */
package com.example.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mathjia.hljsz.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameH5ActivityTest {
    private static final String GAME_URL = "http://single.studio.example/game/game47_mesmarble_drop_addition/";
    /**
     * Concurrent because the server thread writes it while the test thread reads it.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final CompletableFuture<Boolean> created = new CompletableFuture<>();
    private final CountDownLatch reported = new CountDownLatch(1);
    private HttpServer server;
    private String apiUrl;

    @Before
    public void startActivationServer() throws Exception {
        // Port 0 lets the system pick a free port. Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                // The key is the text before the first "=" and is not decoded. The value is
                // everything after it, decoded, so "deviceCode=" stores an empty string.
                received.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            // Holds the reply until start has completed created, waiting at most 5 s. If setup
            // waited for this reply, the timeout would record "false" here, so "true" shows that
            // setup did not block on activation.
            received.put("createdFirst", "" + created.completeOnTimeout(false, 5, TimeUnit.SECONDS).join());
            reported.countDown();
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The context "/" matches every path, so the path in this URL only mirrors the real
        // endpoint.
        apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/math/ware_active";
    }

    @After
    public void stopActivationServer() {
        server.stop(0);
    }

    private GameH5Activity start(Intent intent) {
        ActivityController<GameH5Activity> controller = Robolectric.buildActivity(GameH5Activity.class, intent);
        // Set on the instance before setup runs onCreate, so the activation request made during
        // setup reaches the local server.
        controller.get().apiUrl = apiUrl;
        GameH5Activity activity = controller.setup().get();
        // Completed only after setup has returned, which releases the waiting handler.
        created.complete(true);
        return activity;
    }

    @Test
    public void startReportsActivationAndLoadsGameUnderSplash() throws Exception {
        GameH5Activity activity = start(null);
        // The wait times out after 5 s without failing. A missing report then shows up as wrong
        // fields in the next assertion.
        reported.await(5, TimeUnit.SECONDS);

        // Map equality requires exactly these five keys. Without the phone-state permission,
        // deviceCode arrives empty.
        assertEquals(Map.of("channelCode", "vivo", "coursewareName", "HuanLeJieShuZi", "coursewareId", "344", "deviceCode", "", "createdFirst", "true"), received);
        assertEquals(GAME_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("passportId=178; passportName=666; typeId=1", CookieManager.getInstance().getCookie(GAME_URL));
        ImageView img = activity.findViewById(R.id.Img);
        Bitmap splash = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertTrue(img.isShown());
        // The splash bitmap is expected to match the screen's pixel size exactly.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, splash.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, splash.getHeight());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("android"));
    }

    @Test
    public void activationSendsImsiThenImeiWhenPhoneStateIsGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephonyManager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setSubscriberId("460001234567890");
        shadowOf(telephonyManager).setDeviceId("861234567890123");
        start(null);
        reported.await(5, TimeUnit.SECONDS);
        // The subscriber id comes first, then the device id, with no separator between them.
        assertEquals("460001234567890861234567890123", received.get("deviceCode"));
    }

    @Test
    public void unansweredActivationStillLoadsGame() throws Exception {
        // The socket is bound to a free port and then closed, so connections to that port are
        // refused. The game must still load after the failed report.
        try (ServerSocket closed = new ServerSocket(0)) {
            apiUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        assertEquals(GAME_URL, shadowOf(start(null).webView).getLastLoadedUrl());
    }

    @Test
    public void givenUrlIsLoadedWithoutSplashAndTest2() {
        // The "url" extra replaces the default game address. The splash and test2 must then be
        // hidden.
        GameH5Activity activity = start(new Intent().putExtra("url", "http://single.studio.example/other/"));
        assertEquals("http://single.studio.example/other/", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.Img).isShown());
        assertFalse(activity.findViewById(R.id.test2).isShown());
    }

    @Test
    public void bridgeLogsCallsAndMploadHidesSplash() throws Exception {
        GameH5Activity activity = start(null);
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("android");
        // Bridge methods are invoked off the main thread, as WebView invokes them. Each declared
        // method gets either no arguments or the single string "log-7".
        Executors.newSingleThreadExecutor().submit(() -> {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                method.setAccessible(true);
                method.invoke(bridge, method.getParameterCount() == 0 ? new Object[0] : new Object[] {"log-7"});
            }
            return null;
        }).get();
        // Runs any work the bridge posted to the main looper, such as hiding the splash.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("log-7", ShadowLog.getLogsForTag("getLogId").get(0).msg);
        // One of the bridge methods logs "back" under this tag.
        assertEquals("back", ShadowLog.getLogsForTag("test123").get(0).msg);
        assertFalse(activity.findViewById(R.id.Img).isShown());
    }

    @Test
    public void clientServesAssetByLastSegmentElseNetwork() {
        GameH5Activity activity = start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Lookup uses only the last path segment, so ".../g/bg.png" and ".../bg.png" both resolve
        // to bg.png. Names with no matching asset return null, which lets WebView fetch from the
        // network.
        assertEquals("image/png", client.shouldInterceptRequest(activity.webView, "http://x.example/g/bg.png").getMimeType());
        assertEquals("image/png", client.shouldInterceptRequest(activity.webView, request("http://x.example/bg.png")).getMimeType());
        assertNull(client.shouldInterceptRequest(activity.webView, "http://x.example/g/missing.js"));
        assertNull(client.shouldInterceptRequest(activity.webView, request("http://x.example/missing.json")));
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so it suits only callers that use
        // getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void test2ClickHidesSplash() {
        GameH5Activity activity = start(null);
        // A click on test2 is expected to hide the splash.
        activity.findViewById(R.id.test2).performClick();
        assertFalse(activity.findViewById(R.id.Img).isShown());
    }

    @Test
    public void tellMeClickToastsCourseware() {
        // The assertion checks only that the toast contains each value, not its exact format.
        start(null).findViewById(R.id.tellMe).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("HuanLeJieShuZi") && toast.contains("344") && toast.contains("vivo"));
    }
}
