/*
 * Drives the app's self-update flow through a set of dialogs built once in the constructor.
 * Choosing download in the new-version dialog starts a DownloadTask that writes CloudDVR.apk into
 * the APK directory and reports back to this manager as its DownloadListener. The callbacks drive
 * a progress dialog on the handler's thread, and a successful download shows the install prompt.
 * Confirming that prompt fires a package-install intent, first opening the unknown-sources
 * settings on API 26 and above when the app may not install packages. suppress and release set a
 * flag that stops later callbacks from touching the UI. DownloadManager.init must run before any
 * download is started.
 */
package com.car.control.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.carassist.carcloud.R;

import com.car.control.AppConfig;
import com.car.control.CarControlApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpgradeManager implements DownloadManager.DownloadListener {
    /**
     * Starts as the cache directory and is replaced with the APK directory whenever an instance is
     * constructed; the download task and installApk both build their path from it, so the file is
     * written and read in the same place.
     */
    private static String downloadDir = AppConfig.cacheDir;

    private Context context;
    /**
     * Every dialog the constructor builds is recorded here so release can dismiss whichever are
     * still showing.
     */
    private List<Dialog> dialogs = new ArrayList<Dialog>();
    private Dialog installDialog, latestVersionDialog, newVersionDialog;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder installBuilder, newVersionBuilder;
    private static UpgradeManager instance = null;
    private UpgradeInfo upgradeInfo;
    /**
     * Created without a looper argument, so it binds to the thread that constructs the manager;
     * all dialog work is posted through it.
     */
    private Handler handler = new Handler();

    private DownloadTask downloadTask = null;
    private boolean downloading = false;
    /**
     * Once set by suppress or release, the download callbacks return before touching any dialog;
     * nothing in this class clears it again.
     */
    private boolean silenced = false;
    /**
     * Taken from the installed package at construction, or 0 when the lookup throws.
     */
    private int versionCode;
    private UpgradeManager(Context context) {
        this.context = context;
        downloadDir = AppConfig.apkDir;
        versionCode = getVersionCode();

        installBuilder = new AlertDialog.Builder(this.context);
        installBuilder.setTitle(R.string.upgrade);
        installBuilder.setMessage(R.string.install_message);
        installBuilder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 如果api大于26 ，需要设置未知来源权限
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean haveInstallPermission = UpgradeManager.this.context.getPackageManager().canRequestPackageInstalls();
                    // Without install permission the settings screen is opened, but installApk
                    // still runs right after, without waiting for its result.
                    if (!haveInstallPermission)
                        openUnknownSourceSettings();
                }
                installApk();
            }
        });
        installBuilder.setNeutralButton(R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        installDialog = installBuilder.create();
        dialogs.add(installDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.upgrade);
        builder.setMessage(R.string.lastest_version);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        latestVersionDialog = builder.create();
        dialogs.add(latestVersionDialog);

        newVersionBuilder = new AlertDialog.Builder(this.context);
        newVersionBuilder.setTitle(this.context.getString(R.string.tip_newversion_title));
        newVersionBuilder.setMessage(this.context.getString(R.string.tip_newversion_message));
        newVersionBuilder.setPositiveButton(this.context.getString(R.string.download_file), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A task left from an earlier choice is cancelled first so only the new one keeps
                // reporting to this listener.
                if (downloadTask != null) {
                    DownloadManager.getInstance().cancel(downloadTask);
                }
                PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                String url = upgradeInfo.url;
                Log.i("Car_OnlineUpgradeManage", "url = " + url);
                // Saved under the fixed name CloudDVR.apk in downloadDir, the same path installApk
                // builds. Being posted, it runs on the shared background thread but is not
                // recorded for findTask.
                downloadTask = new DownloadTask("CloudDVR.apk", UpgradeManager.this, url, downloadDir);
                DownloadManager.getInstance().post(downloadTask);
            }
        });
        newVersionBuilder.setNeutralButton(this.context.getString(R.string.cancle_file), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        newVersionDialog = newVersionBuilder.create();
        dialogs.add(newVersionDialog);

        progressDialog = new ProgressDialog(this.context);
        dialogs.add(progressDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values are read as percentages, so onProgress with 42 fills 42 of 100.
        progressDialog.setMax(100);
        progressDialog.setTitle(this.context.getString(R.string.tip_newversion_downloading));
        progressDialog.setButton(Dialog.BUTTON_POSITIVE,
                this.context.getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (downloadTask != null) {
                            DownloadManager.getInstance().cancel(downloadTask);
                        }
                    }
                });
        // Only hides the dialog; the download keeps running, and onEnd still shows the install
        // prompt unless silenced.
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE,
                this.context.getString(R.string.tip_newversion_download_quiet), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * 手动开启未知来源权限
     */
    private void openUnknownSourceSettings() {
        try {
            // The package: URI opens the settings page for this app alone; the cast needs an
            // Activity context, and any exception, including a failed cast, is only logged.
            Uri packageURI = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            ((Activity) context).startActivityForResult(intent, 10086);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dereferences instance directly, so init must have run and release must not have cleared it.
     */
    public static void suppress() {
        instance.silenced = true;
        if (instance.downloadTask != null) {
            DownloadManager.getInstance().cancel(instance.downloadTask);
        }
    }

    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }



    public static UpgradeManager getInstance() {
        return instance;
    }

    /**
     * Clears the static instance so getInstance returns null afterwards, and sets silenced so
     * callbacks from a download still running leave the dialogs alone.
     */
    public void release() {
        this.context = null;
        this.silenced = true;
        instance = null;
        for (Dialog dialog : this.dialogs) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    public static void init(Context context) {
        // Each call builds a fresh manager and dialog set for the given context, replacing the
        // earlier instance.
        instance = new UpgradeManager(context);
    }

    public void onUpdateState(boolean notify, boolean force) {

    }

    @Override
    public void onStart(DownloadTask task) {
        Log.i("Car_OnlineUpgradeManage", "onDownloadStart");
        if (silenced) {
            return;
        }
        downloading = true;
        // Showing the dialog is posted to the handler so it runs on the thread that built the
        // manager, not on the thread reporting the download.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        });
    }

    @Override
    public void onEnd(DownloadTask task, boolean succeed) {
        Log.i("Car_OnlineUpgradeManage", "onDownloadEnd:succeed = " + succeed);
        if (silenced) {
            return;
        }
        downloading = false;
        // Cleared so the cancel buttons and suppress do not act on a finished task.
        downloadTask = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        // A failed download shows a short message and never offers installation.
        if (!succeed) {
            Toast.makeText(context, context.getString(R.string.tip_newversion_download_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The handler runs posts in order, so the progress dialog is dismissed before the install
        // prompt appears.
        handler.post(new Runnable(){
            @Override
            public void run() {
                UpgradeManager.this.installDialog.show();
            }
        });
    }

    @Override
    public void onProgress(DownloadTask task, int progress) {
        Log.i("Car_OnlineUpgradeManage", "onDownloadProgress:progress = " + progress);
        if (silenced) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    public void installApk() {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // Must match the file name the new-version dialog gives the DownloadTask.
            String apkFilePath=downloadDir+"/CloudDVR.apk";

            // 如果api达到24的话，用以下方法，否则将无法安装
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 a file URI cannot be handed to another app, so a content URI from
                // the FileProvider registered as the package name plus .fileprovider is passed,
                // with read permission granted to the installer.
                Uri apkUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", new File(apkFilePath));
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // 兼容Android7.0之前版本
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Older versions take the plain file path; NEW_TASK lets the installer start from
                // a context that is not an Activity.
                install.setDataAndType(
                        Uri.parse("file://" + apkFilePath),
                        "application/vnd.android.package-archive");
            }

            // Any failure here, such as a missing provider or no matching activity, is caught and
            // only logged.
            context.startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the download URL that the new-version dialog reads when the user chooses to download.
     */
    static class UpgradeInfo {
        String url;
    }
}
