/*
 * Runs MainActivity under Robolectric and plays the web page's side of the bridge. It posts plugin
 * calls into the "androidBridge" JavaScript interface, idles the loopers, and reads the last
 * JavaScript the WebView evaluated as the reply. Picker and camera calls are finished by handing
 * results back to the intents the activity started. Downloads are fired through the WebView's
 * DownloadListener, and the saved bytes are checked through registered content-resolver streams or
 * files. startApp builds a fresh activity before every test.
 */
package com.calvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric is the app's host: it starts MainActivity, and the test plays the page's JS. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt in startApp for each test, so a pending picker or camera task never carries over
     * into the next test.
     */
    private MainActivity activity;
    /**
     * The bridge's WebView, whose shadow records loaded URLs, evaluated scripts, registered
     * JavaScript interfaces and the download listener.
     */
    private WebView webView;

    @Before
    public void startApp() {
        // The host's part: a phone has a WebView package installed.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        // The fake WebView package is registered before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Each test has its own data folder, while FileProvider keeps the first one's paths in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void start() throws Exception {
        Bridge bridge = activity.getBridge();
        // Reflection reads the bridge's private plugins map only to print the registered plugin
        // ids.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("MainActivity resumed; the bridge loaded " + shadowOf(webView).getLastLoadedUrl()
                + " and holds the plugins " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("BihuoNative"));
    }

    // ---------- the page's side of the bridge ----------

    private String callPlugin(String method) {
        // Every call reuses callbackId "1" and empty options, so replies can only be told apart by
        // which script the WebView evaluated last.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"BihuoNative\",\"methodName\":\""
                + method + "\",\"options\":{}}");
        return answer();
    }

    private String answer() {
        // Two passes over every looper let work that a first-pass task queues on another looper
        // also run before the reply is read.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // Only the most recent evaluated script is kept, so each call must read its reply before
        // the next call.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // Each call removes one intent from the started-for-result queue, so successive calls step
        // through started activities. A null here means nothing was started, and the assertion
        // fails the test.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    @Test
    public void pickImagesReturnsEachPickedImageAsBase64() {
        callPlugin("pickImages");
        ShadowActivity.IntentForResult started = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser carries the actual image picker in EXTRA_INTENT.
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = Uri.parse("content://gallery/1");
        Uri second = Uri.parse("content://gallery/2");
        shadowOf(activity.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity.getContentResolver()).registerInputStream(second, new ByteArrayInputStream("hi".getBytes()));
        // The two items mimic a multi-select result, and the order is kept. The bytes {1,2,3}
        // encode to "AQID" and "hi" to "aGk=", giving the expected array.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        String js = answer();
        assertTrue(js, js.contains("\"images\":[\"AQID\",\"aGk=\"]"));
    }

    @Test
    public void pickImagesRejectsCancelNothingReadableAndASecondCall() {
        callPlugin("pickImages");
        ShadowActivity.IntentForResult started = nextStarted();
        // While the pick is still pending, a takePhoto call is rejected with the busy message, so
        // picking and the camera share one pending-task slot.
        assertTrue(callPlugin("takePhoto").contains("已有相机任务进行中"));
        // A cancelled result rejects with the message "cancel" and frees the slot for the next
        // pickImages call.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer().contains("\"message\":\"cancel\""));

        callPlugin("pickImages");
        // No stream is registered for this Uri, so nothing can be read and the call rejects with
        // the no-content message.
        shadowOf(activity).receiveResult(nextStarted().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/missing")));
        assertTrue(answer().contains("未读取到图片内容"));
    }

    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        // Without this resolve entry for ACTION_IMAGE_CAPTURE, takePhoto rejects at once for lack
        // of a camera app.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void takePhotoReturnsThePhotoAsBase64AndDeletesTheFile() throws Exception {
        installCamera();
        callPlugin("takePhoto");
        ShadowActivity.IntentForResult started = nextStarted();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the FileProvider, which is why startApp clears the provider's
        // static cache.
        assertEquals("com.calvedor.app.fileprovider", output.getAuthority());
        // The camera app writes the photo where the intent's Uri points.
        try (OutputStream os = activity.getContentResolver().openOutputStream(output)) {
            os.write(new byte[] {1, 2, 3});
        }
        // The photo file sits in the cache directory's bihuo_camera folder, named after the Uri's
        // last path segment.
        File shot = new File(new File(activity.getCacheDir(), "bihuo_camera"), output.getLastPathSegment());
        assertTrue(shot.exists());
        // The result carries no data intent, so the plugin must read the bytes from the file it
        // created.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        String js = answer();
        assertTrue(js, js.contains("\"image\":\"AQID\""));
        // The file is removed once its bytes have been read and returned.
        assertFalse(shot.exists());
    }

    @Test
    public void takePhotoRejectsWithoutACameraAppAndOnAnEmptyFile() {
        assertTrue(callPlugin("takePhoto").contains("设备上没有可用的相机应用"));

        installCamera();
        callPlugin("takePhoto");
        // Nothing was written to the photo file, so the empty result is reported the same way as a
        // cancel.
        shadowOf(activity).receiveResult(nextStarted().intent, Activity.RESULT_OK, null);
        assertTrue(answer().contains("\"message\":\"cancel\""));
    }

    // ---------- downloads ----------

    private void download(String url, String contentDisposition, String mime) {
        // Content length is passed as 0; only the URL, disposition and MIME type matter to these
        // tests.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", contentDisposition, mime, 0);
        // Idling the main looper runs the save and shows its toast before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsAreSavedThroughMediaStore() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The test expects the first insert to receive row id 1, so writes for the image land in
        // this stream.
        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image);
        // The RFC 5987 name UTF-8''%E5%9B%BE.png decodes to 图.png, and base64 "AQID" gives 3
        // bytes.
        download("data:image/png;base64,AQID", "attachment; filename*=UTF-8''%E5%9B%BE.png", "image/png");
        assertEquals("已保存到相册：图.png", ShadowToast.getTextOfLatestToast());
        assertEquals(3, image.size());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/必火图片", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), text);
        // A non-base64 data URL is percent-decoded with '+' kept literal, so "a%20b+c" becomes "a
        // b+c". With no disposition, the name is bihuophoto_ plus digits, with .txt from
        // text/plain.
        download("data:text/plain,a%20b+c", null, "text/plain");
        assertEquals("a b+c", text.toString());
        values = shadowOf(activity.getContentResolver()).getInsertStatements().get(1).getContentValues();
        // Non-image types are saved under Download instead of Pictures.
        assertEquals("Download/必火图片", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("bihuophoto_\\d+\\.txt"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到下载目录：bihuophoto_"));
    }

    @Test
    public void olderAndroidSavesToThePublicFolderOrAsksForPermission() {
        // Forcing SDK_INT to P takes the save path that writes plain files instead of MediaStore
        // rows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // The '/' in the file name becomes '_', giving a_b.png. Without write permission the file
        // goes to the app's own pictures folder and WRITE_EXTERNAL_STORAGE is requested.
        download("data:image/png;base64,AQID", "attachment; filename=\"a/b.png\"", "image/png");
        File own = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a_b.png");
        assertEquals(3, own.length());
        assertEquals("已保存到应用目录：" + own.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once permission is granted, the same kind of download is written into the public
        // Pictures folder under 必火图片.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download("data:image/png;base64,AQID", "attachment; filename=a.png", "image/png");
        File pub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "必火图片/a.png");
        assertEquals(3, pub.length());
        assertEquals("已保存到相册：a.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherUrlsOpenInAnotherAppOrShowAToast() {
        // A URL that is not a data URL is handed to another app through ACTION_VIEW.
        download("https://example.com/a.png", null, "image/png");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, and
        // that failure surfaces as the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        download("https://example.com/a.png", null, "image/png");
        assertEquals("无法处理该下载链接", ShadowToast.getTextOfLatestToast());
    }

    // ---------- back key ----------

    @Test
    public void backWalksTheWebViewHistoryThenLeaves() {
        // While the history can go back, back steps the WebView back and keeps the activity open;
        // otherwise the activity finishes.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
