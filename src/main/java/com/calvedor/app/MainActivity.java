/*
 * Hosts the Capacitor bridge, registers BihuoNativePlugin, and takes over WebView downloads and
 * the back key. The download listener hops to the UI thread. From there, handleDownload either
 * passes a non-data URL to another app or decodes a data: URL into bytes. parseFileName takes a
 * name from Content-Disposition or builds one from the MIME type. saveToSystem writes through
 * MediaStore on Android 10 and later, or into a public folder on older versions. It falls back to
 * the app's external files directory when permission is missing or writing throws, and a Toast
 * reports each outcome.
 */
package com.calvedor.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 必火相册 MainActivity 宿主：接管 WebView 的文件下载为系统保存
// （图片保存到 Pictures/必火图片，其他文件保存到 Download/必火图片），
// 并把返回键映射为 WebView 历史后退。
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册原生相册/相机插件
        registerPlugin(BihuoNativePlugin.class);
        // BridgeActivity sets up the bridge here, so the WebView is read only afterwards.
        super.onCreate(savedInstanceState);
        // If the bridge or WebView is null, the listener is skipped instead of throwing.
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv != null) {
            // 接管 WebView 下载为系统保存
            wv.setDownloadListener((url, ua, cd, mime, len) ->
                    runOnUiThread(() -> handleDownload(url, cd, mime)));
        }
    }

    // 硬件返回键：WebView 有历史记录时优先回退一页，无历史再退出
    @Override
    public void onBackPressed() {
        WebView wv = bridge != null ? bridge.getWebView() : null;
        // On the first page canGoBack is false, so the default back behaviour runs.
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            return;
        }
        super.onBackPressed();
    }

    // 处理 WebView 下载：data: URL 解码后保存，其他链接交给系统打开
    private void handleDownload(String url, String contentDisposition, String mimeType) {
        try {
            // Any other scheme, such as https or blob:, goes to ACTION_VIEW. If no app accepts it,
            // a short Toast shows.
            if (!url.startsWith("data:")) {
                // 非 data: URL：交给系统处理
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    Toast.makeText(this, "无法处理该下载链接", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // data:[<mime>][;base64],<payload>
            int comma = url.indexOf(',');
            // A data URL with no comma is ignored without a message.
            if (comma < 0) return;
            // For example, "data:image/png;base64,iVBOR..." gives the header "image/png;base64".
            // Lowercasing lets ";BASE64" match below.
            String header = url.substring(5, comma).toLowerCase(); // 去掉 "data:"
            String mime = header.contains(";") ? header.substring(0, header.indexOf(';')) : header;
            // An empty type, as in "data:,hello", falls back to the listener's MIME type or
            // application/octet-stream.
            if (mime.isEmpty()) mime = mimeType != null ? mimeType : "application/octet-stream";
            // Only a header ending in ";base64" is Base64-decoded. Any other payload is
            // percent-decoded as UTF-8 text; a "+" stays a plus sign.
            boolean base64 = header.endsWith(";base64");
            String payload = url.substring(comma + 1);
            byte[] bytes = base64
                    ? Base64.decode(payload, Base64.DEFAULT)
                    : URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").getBytes(StandardCharsets.UTF_8);
            String name = parseFileName(contentDisposition, mime);
            saveToSystem(name, mime, bytes);
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 解析文件名：优先 Content-Disposition 的 filename*（UTF-8 中文安全）→ filename，无则按 MIME 给扩展名
    private String parseFileName(String cd, String mime) {
        String name = null;
        if (cd != null) {
            // This matches the RFC 5987 form, such as filename*=UTF-8''%E5%9B%BE.png, up to the
            // next semicolon. A decode failure leaves name null.
            Matcher m = Pattern.compile("filename\\*=utf-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
            if (m.find()) {
                try {
                    name = URLDecoder.decode(m.group(1).replace("+", "%20"), "UTF-8");
                } catch (Exception ignored) {}
            }
            // Plain filename is used only when filename* is absent or failed. Quotes are optional,
            // so filename="a b.png" gives "a b.png".
            if (name == null) {
                Matcher m2 = Pattern.compile("filename=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(cd);
                if (m2.find()) name = m2.group(1).trim();
            }
        }
        // The first substring match picks the extension. For example, image/jpeg gives jpg,
        // text/html gives txt, and image/svg+xml gives bin.
        if (name == null || name.isEmpty()) {
            String ext;
            if (mime.contains("png")) ext = "png";
            else if (mime.contains("jpeg")) ext = "jpg";
            else if (mime.contains("webp")) ext = "webp";
            else if (mime.contains("pdf")) ext = "pdf";
            else if (mime.contains("zip")) ext = "zip";
            else if (mime.contains("text") || mime.contains("plain")) ext = "txt";
            else ext = "bin";
            name = "bihuophoto_" + System.currentTimeMillis() + "." + ext;
        }
        // Example: "a/b:c.png" becomes "a_b_c.png", so a name cannot add path segments.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_"); // 去非法文件名字符
    }

    // 保存到系统目录：图片 → Pictures/必火图片，其他 → Download/必火图片
    private void saveToSystem(String name, String mime, byte[] bytes) {
        // The image check chooses both the folder (Pictures or Download) and the MediaStore
        // collection.
        boolean isImage = mime.startsWith("image/");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：MediaStore，无需存储权限，出现在相册/下载
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/必火图片");
                // IS_PENDING=1 keeps the entry hidden from other apps until the bytes are written
                // and the flag is reset to 0 below.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri col = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // A null from insert becomes an exception, which sends the save to the
                // app-directory fallback.
                Uri item = getContentResolver().insert(col, cv);
                if (item == null) throw new Exception("系统媒体库拒绝写入");
                try (OutputStream os = getContentResolver().openOutputStream(item)) {
                    if (os == null) throw new Exception("媒体库输出流打开失败");
                    os.write(bytes);
                } catch (Exception e) {
                    // The pending entry is removed before the app-directory fallback.
                    getContentResolver().delete(item, null, null);
                    throw e;
                }
                // The entry is published only after the stream has closed without error.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(item, done, null, null);
                toastOk(isImage, name);
            } else {
                // Android 9 及以下：传统公共目录，需 WRITE_EXTERNAL_STORAGE 权限（未授予则动态申请）
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                            isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS),
                            "必火图片");
                    if (!dir.exists() && !dir.mkdirs()) throw new Exception("目录创建失败");
                    // FileOutputStream replaces an existing file of the same name.
                    File f = writeFile(new File(dir, name), bytes);
                    // 通知媒体库索引，保证在系统相册/下载里可见
                    MediaScannerConnection
                            .scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
                    toastOk(isImage, name);
                } else {
                    // 权限未授予：兜底到应用专属目录（不依赖授权），再申请权限供下次直存公共目录
                    File dir = getExternalFilesDir(isImage ? Environment.DIRECTORY_PICTURES
                            : Environment.DIRECTORY_DOWNLOADS);
                    // The app's external files directory needs no storage permission here. The
                    // requested permission helps only later saves; this file stays where it was
                    // written.
                    File f = writeFile(new File(dir, name), bytes);
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    Toast.makeText(this, "已保存到应用目录：" + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // 公共目录写入失败兜底 → 应用专属目录（普通应用可直接写入，不需权限）
            try {
                // Any exception above, including a MediaStore refusal, ends up here and gets one
                // more attempt in the app directory.
                File dir = getExternalFilesDir(isImage ? Environment.DIRECTORY_PICTURES
                        : Environment.DIRECTORY_DOWNLOADS);
                File f = writeFile(new File(dir, name), bytes);
                Toast.makeText(this, "已保存到应用目录：" + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                // Only when the fallback also fails is the user told that the save failed.
                Toast.makeText(this, "保存失败：" + e2.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // 写文件到指定 File，返回该文件
    private File writeFile(File f, byte[] bytes) throws Exception {
        // The stream truncates an existing file and is closed even if write throws.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
        }
        return f;
    }

    private void toastOk(boolean isImage, String name) {
        // The message names only the file, not its full path.
        Toast.makeText(this, (isImage ? "已保存到相册：" : "已保存到下载目录：") + name, Toast.LENGTH_LONG).show();
    }
}
