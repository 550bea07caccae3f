/*
 * Builds share intents for a list of local files and launches them at in-app screens, at fixed
 * external activities, or through a system chooser. Each public sender creates an Intent and may
 * target a component or package. It then hands the intent to fillShareIntent, which sets the MIME
 * type, read-permission and new-task flags, caption extras, the SEND or SEND_MULTIPLE action and
 * the file URIs. URIs become FileProvider content URIs only for external targets on Android N and
 * later, and only when the app's provider authority can be found. Launch failures are caught and
 * only printed.
 */
package com.car.control.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.BMapManager;
import com.car.common.media.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ShareIntents {
    /**
     * Copies the varargs into a mutable list in the given order, which is the shape every sender
     * here takes.
     */
    public static ArrayList<File> toFileList(File... files) {
        ArrayList<File> fileList = new ArrayList<File>();
        Collections.addAll(fileList, files);
        return fileList;
    }


    public static void sendInApp(Context context, final ArrayList<File> files, String mediaType) {

        Intent intent = new Intent();
        ShareIntents.fillShareIntent(context, intent, false, files, mediaType);

        if (mediaType.equals(MediaType.toMimeType(MediaType.VIDEO))) {
            intent.setClass(BMapManager.getContext(), EditVideoActivity.class);
        } else if (mediaType.equals(MediaType.toMimeType(MediaType.PHOTO))) {
            intent.setClass(BMapManager.getContext(), SendPhotoActivity.class);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareToWeChatTimeline(Context context, final ArrayList<File> files, String mediaType) {

        final Intent intent = new Intent();

        // Explicit component in a fixed external package; if that app is not installed,
        // startActivity throws and the catch below only prints the trace.
        ComponentName com = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(com);
        ShareIntents.fillShareIntent(context, intent, true, files, mediaType);
        try {
            // Started from BMapManager.getContext() rather than the passed context; the
            // FLAG_ACTIVITY_NEW_TASK set in fillShareIntent lets a context that is not an activity
            // start it.
            BMapManager.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public static void shareToWeChatImage(Context context, final ArrayList<File> files, String mediaType) {

        final Intent intent = new Intent();

        ComponentName com = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(com);
        fillShareIntent(context, intent, true, files, mediaType);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void shareWithChooser(Context context, final String packageName,
                                        final ArrayList<File> files, String mediaType) {

        final Intent intent = new Intent();
        // With a null packageName the chooser lists every app that accepts the type; otherwise it
        // lists only activities in that package.
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        fillShareIntent(context, intent, true, files, mediaType);
        try {
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void shareToYouTube(Context context, final ArrayList<File> files, String mediaType) {

        final Intent intent = new Intent();
        intent.setPackage("com.google.android.youtube");
        // Only the first file is shared; files must hold at least one entry, or get(0) throws
        // before the try block is reached.
        File videoFile = files.get(0);
        ArrayList<File> fileList = new ArrayList<File>();
        fileList.add(videoFile);
        fillShareIntent(context, intent, true, fileList, mediaType);
        try {
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_flie)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the authority of the app's androidx FileProvider. It returns null when the app
     * targets an SDK below N, when no provider with that class name is declared (the lookup throws
     * and the exception is caught), or on any other error.
     */
    static private String getFileProviderAuthority(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (pm.getApplicationInfo(packageName, 0).targetSdkVersion < Build.VERSION_CODES.N) {
                return null;
            }

            ComponentName componentName = new ComponentName(packageName, "androidx.core.content.FileProvider");
            ProviderInfo providerInfo = pm.getProviderInfo(componentName, 0);
            if (providerInfo != null) {
                return providerInfo.authority;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void fillShareIntent(Context context, final Intent intent, boolean shareExternal,
                                        final ArrayList<File> files, String mediaType) {

        intent.setType(mediaType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same caption string goes into a custom extra and into EXTRA_TEXT, so receivers that
        // read either one get it.
        intent.putExtra("Kdescription", context.getString(R.string.tip_share_view_title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.tip_share_view_title));

        ArrayList<Uri> fileUris = new ArrayList<>(files.size());

        String fileProviderAuthority = getFileProviderAuthority(context);
        if (shareExternal) {
            // Content URIs through the FileProvider from Android N on, if the provider is declared
            shareExternal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            if (shareExternal && fileProviderAuthority == null) {
                shareExternal = false;
            }
        }

        for (File file : files) {
            if (shareExternal) {
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured paths; nothing here catches it, so it reaches the
                // caller.
                Uri contentUri = FileProvider.getUriForFile(BMapManager.getContext(), fileProviderAuthority, file);
                fileUris.add(contentUri);
            } else {
                fileUris.add(Uri.fromFile(file));
            }
        }

        // Example: two files give ACTION_SEND_MULTIPLE with a Uri list, and one file gives
        // ACTION_SEND with a single Uri. An empty files list reaches get(0) and throws
        // IndexOutOfBoundsException.
        if (fileUris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        }
    }
}
