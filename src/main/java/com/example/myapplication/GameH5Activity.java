/*
 * An Android activity shows a full-screen background image while a WebView loads an HTML5 game
 * page, and hides that image when the page calls mpload through the JavaScript bridge. On creation
 * it posts channel, courseware and device identifiers to an HTTP endpoint on a background thread,
 * stores cookies for the game URL, stretches an asset bitmap to the screen and configures the
 * WebView. It then loads either the intent's "url" extra or the default game URL. Each page
 * request is answered from the app's assets by its last path segment when such an asset exists;
 * otherwise the default WebView handling takes over.
 */
package com.example.myapplication;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import common.util.app.AppInitializer;
import common.util.app.HttpPostTask;
import common.util.app.TellMeClickListener;
import common.util.app.TestViewClickListener;

import com.mathjia.hljsz.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class GameH5Activity extends Activity {
    public WebView webView;
    /**
     * Display size in pixels, set in onCreate and used only to stretch the background bitmap.
     */
    public int screenWidth,screenHeight;

    /**
     * Placeholder shown while the game loads; it is hidden by mpload, or at once when a "url"
     * extra is given.
     */
    public ImageView backgroundImageView;
    /**
     * These three values become the channelCode, coursewareName and coursewareId report
     * parameters.
     */
    public String channelCode ="vivo";
    public String coursewareId ="344";
    public String coursewareName ="HuanLeJieShuZi";
    /**
     * Default page to load and the URL the cookies are set for.
     */
    public String gameUrl = "http://single.studio.example/game/game47_mesmarble_drop_addition/";
    public String apiUrl ="https://s.studio.example/api/v1/math/ware_active";


    /**
     * Static accessor used both by onCreate and by the bridge's UI-thread runnable.
     */
    public static  ImageView getImageView(GameH5Activity activity)
    {
        return activity.backgroundImageView;
    }

    /**
     * Registered under the name "android", so page script reaches these methods as
     * window.android.back(), window.android.mpload(res) and so on.
     */
    private class JsBridge {


        /**
         * Only logs the string the page passes in.
         */
        @JavascriptInterface
        public void getLogId(String params){

            Log.i("getLogId",params);
        }

        //前端与应用交互代码block
        @JavascriptInterface
        public void back(){

            Log.i("test123","back");

        }
        /**
         * Bridge calls arrive on a WebView background thread, so the visibility change is posted
         * to the UI thread; touching the view directly from here would fail.
         */
        @JavascriptInterface
        public void mpload(String res) {

            Log.i("mpload",res);
            runOnUiThread(() -> getImageView(GameH5Activity.this).setVisibility(View.INVISIBLE));


        }

    }
    /**
     * Serves page resources from the APK assets by file name, ignoring the directory part of the
     * URL.
     */
    class LocalAssetWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            String[] strArr = url.split("/");
            String fileName = strArr[strArr.length - 1];
            String charSet = "";
            // Any name containing "ttf", even without a dot, gets GBK; everything else gets utf-8.
            if (fileName.contains("ttf")) {
                charSet = "GBK";
            } else {
                charSet = "utf-8";
            }

            try {
                String mimeType = "text/plain";
                // Checks run in order and the first match wins; "data.json" also contains ".js",
                // so the JavaScript branch excludes it. An unmatched name such as "index.html"
                // keeps text/plain.
                if (fileName.contains(".ttf")) {
                    mimeType = "application/octet-stream";
                } else if (fileName.contains(".mp3")) {
                    mimeType = "audio/mpeg";
                } else if (fileName.contains(".png")) {
                    mimeType = "image/png";
                } else if (fileName.contains(".zip")) {
                    mimeType = "application/zip";
                } else if (fileName.contains(".wav")) {
                    mimeType = "audio/wav";
                } else if (fileName.contains(".js") && !fileName.contains(".json")) {
                    mimeType = "text/javascript";
                } else if (fileName.contains(".json")) {
                    mimeType = "application/json";
                }

                // serve the last path segment from the app's assets
                return new WebResourceResponse(mimeType, charSet, getAssets().open(fileName));
            } catch (IOException e) {
                // open throws when no asset has that name, so the request falls through to the
                // default handling below.
                e.printStackTrace();
            }
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * On API 21 and above the WebView calls this overload with a request object; the String
         * overload above serves older versions.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String fileName = request.getUrl().toString();

                String[] strArr = fileName.split("/");
                fileName = strArr[strArr.length - 1];
                String charSet = "";
                if (fileName.contains("ttf")) {
                    charSet = "GBK";
                } else {
                    charSet = "utf-8";
                }


                try {
                    String mimeType ="text/plain";
                    // Unlike the String overload, this checks "ttf" without the dot.
                    if (fileName.contains("ttf")) {
                        mimeType = "application/octet-stream";
                    } else if (fileName.contains(".mp3")) {
                        mimeType = "audio/mpeg";
                    } else if (fileName.contains(".png")) {
                        mimeType = "image/png";
                    } else if (fileName.contains(".zip")) {
                        mimeType = "application/zip";
                    } else if (fileName.contains(".wav")) {
                        mimeType = "audio/wav";
                    } else if (fileName.contains(".js") && !fileName.contains(".json")) {
                        mimeType = "text/javascript";
                    } else if (fileName.contains(".json")) {
                        mimeType = "application/json";
                    }

                    return new WebResourceResponse(mimeType, charSet, getAssets().open(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        new AppInitializer();
        // Request parameters for the report sent on the background thread below.
        Map<String, String> para = new HashMap<String, String>();
        TelephonyManager telephonyManager;
        para.put("channelCode", channelCode);
        para.put("coursewareName", coursewareName);
        para.put("coursewareId", coursewareId);
        Context context =this.getBaseContext();
        String deviceCode = "";
        try {
            //获取设备imei码
            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Identifiers are read only when READ_PHONE_STATE is granted; otherwise deviceCode
            // stays empty. The subscriber ID comes first and the device ID follows, with a null
            // part treated as empty.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String imsi = telephonyManager.getSubscriberId();
                String imei = telephonyManager.getDeviceId();
                deviceCode = (imsi==null?"":imsi) + (imei==null?"":imei);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        para.put("deviceCode", deviceCode);

        StringBuilder stringBuilder = new StringBuilder();
        // The post task is wrapped in a FutureTask and run on a new thread. get() blocks only that
        // thread, so onCreate never waits; its result is discarded and exceptions are only
        // printed.
        FutureTask<String> futureTask = new FutureTask<>(new HttpPostTask(apiUrl,para,stringBuilder));

        //开启子线程执行任务
        new Thread(() -> {
            futureTask.run();
            try {
                futureTask.get();

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }).start();

        // Cookies are stored before any page load so the first request can carry them.
        setCookies(gameUrl);

        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        super.onCreate(savedInstanceState);

        //设置布局文件
        setContentView(R.layout.activity_game_h5);

        //加载h5-webview
        webView = findViewById(R.id.webview);


        backgroundImageView = findViewById(R.id.Img);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight= dm.heightPixels;
        InputStream phoneImage = null;



        try {
            phoneImage = getAssets().open("bg.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of 4, halving the memory of the full-screen
        // image.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        Bitmap bmp = BitmapFactory.decodeStream(phoneImage, null, opt);
        try {
            phoneImage.close();
        } catch (IOException e) {
            Log.d("报错了","!!!!!!!");
            e.printStackTrace();
        }



        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        Matrix m = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio is not kept; a 720x1280 image on a
        // 1080x2160 screen scales by 1.5 horizontally and 1.6875 vertically.
        m.postScale(screenWidth/(float)bw, screenHeight/(float)bh);
        Bitmap scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, bw, bh, m, true);


        // 更新界面
        getImageView(this).setImageBitmap(scaledBitmap);

        //init
        this.configureWebSettings();

        // The bridge is added before loadUrl so the page can see it from its first load.
        webView.addJavascriptInterface(new JsBridge(), "android");

        String loadUrl = gameUrl;


        TextView test2 = this.findViewById(R.id.test2);

        Intent intent = this.getIntent();
        String loadUrltmp = intent.getStringExtra("url");
        // With a "url" extra, the given page is loaded and both the background and test2 are
        // hidden at once; otherwise the default game loads and the background stays until mpload.
        if( loadUrltmp !=null)
        {
            loadUrl =loadUrltmp;
            webView.loadUrl(loadUrl);
            getImageView(this).setVisibility(View.INVISIBLE);
            test2.setVisibility(View.INVISIBLE);
        }
        else
        {
            webView.loadUrl(loadUrl);
        }

        test2.setOnClickListener(new TestViewClickListener(this));
        TextView  tellMe = this.findViewById(R.id.tellMe);
        tellMe.setOnClickListener(new TellMeClickListener(this));

       // Installs the asset-serving client for the page's resource requests.
       webView.setWebViewClient(new LocalAssetWebViewClient());
    }


    public void setCookies(String url) {


        StringBuilder cookieStr = new StringBuilder();
        // cookieStr only feeds the log line; the cookies actually stored are set one by one below.
        cookieStr.append("passportId=178");
        cookieStr.append("passportName=666");
        Log.i("studio_cook",cookieStr.toString());
        CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and above clear session cookies and flush through CookieManager; older versions
        // clear them and sync through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }
        cookieManager.setAcceptCookie(true);

        // Each setCookie call stores one name=value pair for the URL's domain, giving three
        // cookies in total.
        cookieManager.setCookie(url, "passportId=178");
        cookieManager.setCookie(url, "passportName=666");
        cookieManager.setCookie(url, "typeId=1");
    }

    /**
     * Any exception thrown while applying settings is swallowed, so later settings may be skipped
     * without notice.
     */
    public void configureWebSettings() {



        try {
            WebSettings webSettings = webView.getSettings();

            // enable javascript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            try {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }


            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);

            // A wide viewport together with overview mode zooms the page out to fit the screen
            // width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setLoadsImagesAutomatically(true);

            webSettings.setAllowFileAccess(true);
            // Resources are always fetched from the network rather than the HTTP cache, though the
            // client's asset lookup still answers matching names first.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // The app's cache directory serves as both the app-cache path and the database path.
            String appCacheDir = webView.getContext().getApplicationContext().getCacheDir().getAbsolutePath();

            webSettings.setAppCachePath(appCacheDir);
            webSettings.setDatabasePath(appCacheDir);

            webSettings.setSaveFormData(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);

        } catch (Exception ex) {
        }
    }



}
