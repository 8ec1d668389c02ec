/*
 * Gives a web page image bytes as plain Base64 strings through two Capacitor calls. One opens the
 * system content picker with multi-select, and the other starts a camera app that writes into a
 * cache file. Both calls store the PluginCall in pendingCall before starting the activity, so a
 * second request of either kind is rejected until the matching ActivityCallback clears it. Picked
 * items are read through the content resolver. The camera file is read, then deleted by the
 * callback. Both helpers read in 64 KiB chunks and encode without line breaks.
 */
package com.calvedor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * BihuoNative — 必火相册的原生相册/相机通道。
 * 网页通过 window.Capacitor.Plugins.BihuoNative 调用：
 *   pickImages  → { images: [base64, ...] }   系统相册多选
 *   takePhoto   → { image: base64 }           系统相机拍照
 */
@CapacitorPlugin(name = "BihuoNative")
public class BihuoNativePlugin extends Plugin {

    /** 相册多选请求码 */
    private static final int PICK_IMAGES = 40701;

    /** 系统相机临时输出文件（拍照结束后立即读取并删除） */
    private File cameraPhotoFile;

    /** 当前等待系统选择器结果的 PluginCall（同一时刻只支持一个） */
    private PluginCall pendingCall;

    // ============================ 系统相册多选 ============================
    @PluginMethod
    public void pickImages(PluginCall call) {
        // pendingCall is shared with takePhoto, so a pending camera shot also blocks picking.
        if (pendingCall != null) {
            call.reject("已有选择任务进行中");
            return;
        }
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which
        // readUriAsBase64 needs.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        // With multi-select, items come back in ClipData, but a single pick may arrive only
        // through getData, so onPicked checks both.
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(pickIntent, "选择图片");
        try {
            // The call is stored before the start so that the catch can reset it if
            // startActivityForResult throws.
            pendingCall = call;
            // The string names the callback method. It must match onPicked exactly.
            startActivityForResult(call, chooser, "onPicked");
        } catch (Exception e) {
            pendingCall = null;
            call.reject("无法打开系统选择器：" + e.getMessage());
        }
    }

    @ActivityCallback
    private void onPicked(PluginCall call, ActivityResult result) {
        // The slot is freed first, so a cancel or a read failure still allows the next request.
        pendingCall = null;
        // Without a call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("cancel");
            return;
        }
        // Unreadable items are skipped. For example, three picks with one failing read resolve
        // with two strings.
        List<String> list = new ArrayList<>();
        ClipData clipData = data.getClipData();
        // ClipData wins; getData is used only when no ClipData is present.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                String b64 = readUriAsBase64(clipData.getItemAt(i).getUri());
                if (b64 != null) list.add(b64);
            }
        } else if (data.getData() != null) {
            String b64 = readUriAsBase64(data.getData());
            if (b64 != null) list.add(b64);
        }
        // This covers both an empty result and every item failing to read.
        if (list.isEmpty()) {
            call.reject("未读取到图片内容");
            return;
        }
        // Result shape is { images: [...] }, in ClipData order.
        JSObject out = new JSObject();
        JSONArray arr = new JSONArray();
        for (String s : list) arr.put(s);
        out.put("images", arr);
        call.resolve(out);
    }

    // ============================ 系统相机（拍照） ============================
    @PluginMethod
    public void takePhoto(PluginCall call) {
        if (pendingCall != null) {
            call.reject("已有相机任务进行中");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, which gives a
        // clear rejection instead of an exception.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("设备上没有可用的相机应用");
            return;
        }
        try {
            // 输出到 cache 目录，拍完即删
            File dir = new File(getContext().getCacheDir(), "bihuo_camera");
            // A throw here lands in the catch below, which rejects the call.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("无法创建临时目录");
            }
            // The timestamp gives each shot a new file name. onPhotoTaken reads this field later.
            cameraPhotoFile = new File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider". If the provider's configured
            // paths do not cover this file, getUriForFile throws and the call is rejected.
            Uri photoUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    cameraPhotoFile
            );
            // With EXTRA_OUTPUT, the camera writes the full image to the Uri, so the callback
            // reads the file and ignores result data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // 授予相机应用对输出 Uri 的读写权限
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            pendingCall = call;
            startActivityForResult(call, intent, "onPhotoTaken");
        } catch (Exception e) {
            pendingCall = null;
            call.reject("无法打开系统相机：" + e.getMessage());
        }
    }

    @ActivityCallback
    private void onPhotoTaken(PluginCall call, ActivityResult result) {
        pendingCall = null;
        if (call == null) return;
        // The field is copied and then cleared, so the next takePhoto starts without an old file.
        File photo = cameraPhotoFile;
        cameraPhotoFile = null;
        // An OK result with a missing or zero-length file is still treated as a cancel.
        if (result.getResultCode() != Activity.RESULT_OK || photo == null
                || !photo.exists() || photo.length() == 0) {
            // 用户取消或未产生文件
            if (photo != null) photo.delete();
            call.reject("cancel");
            return;
        }
        try {
            // Read errors throw rather than return null, so they reach the catch, which deletes
            // the file.
            String b64 = readFileAsBase64(photo);
            // The file is deleted before the response is built, so later failures cannot leave it
            // behind.
            photo.delete(); // 立即删除临时文件，保证“用完即删”
            if (b64 == null) {
                call.reject("照片读取失败");
                return;
            }
            JSObject out = new JSObject();
            out.put("image", b64);
            call.resolve(out);
        } catch (Exception e) {
            photo.delete();
            call.reject("照片处理失败：" + e.getMessage());
        }
    }

    /** 把整个文件读成 Base64String（NO_WRAP，纯 Base64 不带前缀）。 */
    private String readFileAsBase64(File file) throws Exception {
        try (FileInputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The whole file is held in memory, and Base64 adds about a third. For example, 3 MB
            // of bytes becomes a 4 MB string.
            byte[] chunk = new byte[65536];
            int len;
            while ((len = is.read(chunk)) > 0) buffer.write(chunk, 0, len);
            // NO_WRAP leaves out the newlines that DEFAULT inserts every 76 characters.
            return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        }
    }

    /** 读 content/file Uri → base64String（无前缀）。 */
    private String readUriAsBase64(Uri uri) {
        // A null stream or any exception yields null, and onPicked treats that as a skipped item.
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int len;
            while ((len = is.read(chunk)) > 0) buffer.write(chunk, 0, len);
            return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
