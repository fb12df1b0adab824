// Stand-in for XUpdate's UpdateManager (small working replacement): one update run of the flow XUpdate describes.
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;

public class UpdateManager {
    private final Builder builder;
    private final XUpdate xUpdate = XUpdate.get();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UpdateManager(Builder builder) {
        this.builder = builder;
    }

    /** Asks the app's service for the latest version with GET; the answer goes on below. */
    public void update() {
        XUpdate.log("check " + builder.updateUrl);
        IUpdateHttpService.Callback callback = new IUpdateHttpService.Callback() {
            @Override
            public void onSuccess(String result) {
                mainHandler.post(() -> onChecked(result));
            }

            @Override
            public void onError(Throwable error) {
                mainHandler.post(() -> XUpdate.onFailure(UpdateError.CHECK_NET_REQUEST, String.valueOf(error)));
            }
        };
        // The check is sent without first testing whether the device is online, unlike XUpdate,
        // which reports CHECK_NO_NETWORK when there is no connection; in this stub, being offline
        // only shows up as a failed request, reported as CHECK_NET_REQUEST.
        xUpdate.httpService.asyncGet(builder.updateUrl, new HashMap<>(), callback);
    }

    private void onChecked(String result) {
        XUpdate.log("check answer " + result);
        if (result == null || result.isEmpty()) {
            XUpdate.onFailure(UpdateError.CHECK_JSON_EMPTY, "empty answer");
            return;
        }
        try {
            onParsed(builder.parser.parseJson(result), result);
        } catch (Exception e) {
            XUpdate.onFailure(UpdateError.CHECK_PARSE, String.valueOf(e));
        }
    }

    private void onParsed(UpdateEntity entity, String result) {
        if (entity == null) {
            XUpdate.onFailure(UpdateError.CHECK_PARSE, "json:" + result);
        } else if (!entity.isHasUpdate()) {
            XUpdate.onFailure(UpdateError.CHECK_NO_NEW_VERSION, "no new version");
        } else {
            prompt(entity);
        }
    }

    /** Upgrade / later (not for a forced update). */
    private void prompt(UpdateEntity entity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setMessage("是否升级到" + entity.getVersionName() + "版本？\n新版本大小：" + entity.getSize() + "KB\n\n"
                        + entity.getUpdateContent())
                .setCancelable(!entity.isForce())
                .setPositiveButton("升级", (d, which) -> download(entity));
        if (builder.topResId != 0) {
            ImageView top = new ImageView(builder.context);
            top.setAdjustViewBounds(true);
            top.setImageResource(builder.topResId);
            dialog.setCustomTitle(top);
        }
        if (!entity.isForce()) {
            dialog.setNegativeButton("以后再说", null);
        }
        AlertDialog shown = dialog.show();
        if (builder.themeColor != 0) {
            shown.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(builder.themeColor);
        }
    }

    /** Downloads into the cache's xupdate folder through the app's service, showing progress, then installs. */
    private void download(UpdateEntity entity) {
        File dir = xUpdate.context.getExternalCacheDir() != null ? xUpdate.context.getExternalCacheDir() : xUpdate.context.getCacheDir();
        String path = new File(dir, "xupdate").getPath();
        String name = Uri.parse(entity.getDownloadUrl()).getLastPathSegment();
        String fileName = name != null && name.endsWith(".apk") ? name : "update_" + entity.getVersionCode() + ".apk";
        ProgressDialog progress = new ProgressDialog(builder.context);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage("正在下载新版本");
        progress.setMax(100);
        progress.setCancelable(false);
        XUpdate.log("download " + entity.getDownloadUrl() + " to " + path + "/" + fileName);
        xUpdate.httpService.download(entity.getDownloadUrl(), path, fileName, new IUpdateHttpService.DownloadCallback() {
            @Override
            public void onStart() {
                progress.show();
            }

            @Override
            public void onProgress(float fraction, long total) {
                progress.setProgress(Math.round(fraction * 100));
            }

            @Override
            public void onSuccess(File file) {
                progress.dismiss();
                install(entity, file);
            }

            @Override
            public void onError(Throwable throwable) {
                progress.dismiss();
                XUpdate.onFailure(UpdateError.DOWNLOAD_FAILED, String.valueOf(throwable));
            }
        });
    }

    /** Checks the apk against the entity's md5 (when it has one) and hands it to the system installer. */
    private void install(UpdateEntity entity, File file) {
        String md5 = entity.getMd5();
        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Of(file))) {
            XUpdate.onFailure(UpdateError.INSTALL_FAILED, "md5 of " + file + " does not match " + md5);
            return;
        }
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(xUpdate.context, xUpdate.context.getPackageName() + ".updateFileProvider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        XUpdate.log("install " + uri);
        xUpdate.context.startActivity(intent);
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static class Builder {
        final Context context;
        String updateUrl;
        IUpdateParser parser;
        int themeColor;
        int topResId;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder updateParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public Builder promptThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder promptTopResId(int topResId) {
            this.topResId = topResId;
            return this;
        }

        public void update() {
            new UpdateManager(this).update();
        }
    }
}
