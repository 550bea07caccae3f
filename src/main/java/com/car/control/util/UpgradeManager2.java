/*
 * Prompts to install a downloaded app update. init builds a singleton holding two dialogs on the
 * given context. The install dialog opens the file CarAssist.apk in apkDir with the package
 * installer through a FileProvider content URI. The other dialog shows the lastest_version message
 * with an OK button. As a download listener it only logs start and progress, and on a successful
 * end posts the install dialog to its handler. getInstance returns null before init and after
 * release.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.carassist.carcloud.R;
import com.car.control.AppConfig;

import java.io.File;

public class UpgradeManager2 implements DownloadManager.DownloadListener {
	
	/**
	 * Both dialogs are built on this context, so it must be able to show windows, such as an
	 * Activity.
	 */
	private Context context;
	private final String apkDir = AppConfig.apkDir;
	
	private Dialog installDialog;
	private Dialog latestDialog;
	
	private static UpgradeManager2 instance;
	/**
	 * onEnd posts here, so the dialog is shown on the thread that ran init, whichever thread
	 * reports the end of the download.
	 */
	private Handler handler = new Handler();

	private UpgradeManager2(Context context) {
		this.context = context;
		getVersionCode();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.upgrade);
		builder.setMessage(R.string.install_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent("android.intent.action.VIEW");
				// The install always targets this fixed file name inside apkDir.
				String filePath = apkDir + "/CarAssist.apk";

				// Without this grant the installer could not read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The authority is the package name plus ".fileprovider" and must match a declared
				// FileProvider; getUriForFile throws IllegalArgumentException for a file outside
				// its configured paths.
				intent.setDataAndType(FileProvider.getUriForFile(UpgradeManager2.this.context,
						UpgradeManager2.this.context.getPackageName() + ".fileprovider", new File(filePath)),
						"application/vnd.android.package-archive");
				// If no activity can handle the intent, the error is only printed.
				try {
					UpgradeManager2.this.context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		installDialog = builder.create();
		
		builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.upgrade);
		builder.setMessage(R.string.lastest_version);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		latestDialog = builder.create();
	}
	
	/**
	 * Returns this package's versionCode, or 0 if the lookup throws.
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static UpgradeManager2 getInstance() {
		return instance;
	}

	/**
	 * Each call replaces the instance and rebuilds both dialogs.
	 */
	public static void init(Context context) {
		instance = new UpgradeManager2(context);
	}
	
	public void release() {
		instance = null;
		context = null;
	}
	
	@Override
	public void onStart(DownloadTask task) {
		Log.i("CarSvc_UpgradeManager", "onDownloadStart");
	}

	@Override
	public void onEnd(DownloadTask task, boolean succeed) {
		Log.i("CarSvc_UpgradeManager", "onDownloadEnd:succeed = " + succeed);
		// A failed download shows nothing.
		if (succeed) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					installDialog.show();
				}
			});

		}
	}

	@Override
	public void onProgress(DownloadTask task, int progress) {
		Log.i("CarSvc_UpgradeManager", "onDownloadProgress:progress = " + progress);
	}
}
