/*
 * Opens Android share choosers for native code and reports completion through OnShareFinished
 * while holding NativeGameLib's sync object. The named image must already exist under
 * engine/share_images in the app cache, and it is exposed through a FileProvider whose authority
 * is the package name plus ".AndroidShareFileProvider". The host activity must pass its results to
 * onActivityResult, which empties that folder after an image share and reports success. With no
 * activity set, both share calls report failure immediately.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.taltatia.mortar.NativeGameLib;

import java.io.File;

public class AndroidShareService {

    /**
     * Result values passed to OnShareFinished.
     */
    public static final int SHARE_RESULT_FAILURE = 0;
    public static final int SHARE_RESULT_SUCCESS = 1;

    /**
     * Request codes that onActivityResult matches on, so they must differ from any other request
     * codes the activity uses.
     */
    public static final int SHARE_IMAGE_RESULT = 1;
    public static final int SHARE_TEXT_RESULT = 2;

    private static final String IMAGE_PATH = "engine/share_images";

    private static final String TAG = AndroidShareService.class.getName();

    private static Activity s_activity = null;

    public static void ShareImage(String filename, String message, String subject, String dialogTitle) {
        if (s_activity == null) {
            synchronized(NativeGameLib.GetSyncObj()) {
                OnShareFinished(SHARE_RESULT_FAILURE);
            }
            return;
        }

        File file = new File(s_activity.getCacheDir(), IMAGE_PATH);
        File filePath = new File(file, filename);
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        Uri contentUri = FileProvider.getUriForFile(s_activity,
                s_activity.getPackageName() + ".AndroidShareFileProvider", filePath);

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType("image/*");
        
        s_activity.startActivityForResult(Intent.createChooser(shareIntent, dialogTitle), SHARE_IMAGE_RESULT);
    }

    public static void ShareText(String message, String subject, String dialogTitle) {
        if (s_activity == null) {
            synchronized(NativeGameLib.GetSyncObj()) {
                OnShareFinished(SHARE_RESULT_FAILURE);
            }
            return;
        }

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("text/plain");

        s_activity.startActivityForResult(Intent.createChooser(shareIntent, dialogTitle), SHARE_TEXT_RESULT);
    }

    public static void setActivity(Activity activity) {
        s_activity = activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case SHARE_IMAGE_RESULT: {
            if (s_activity != null) {
                File cacheDir = s_activity.getCacheDir();
                File shareImageDir = new File(cacheDir, IMAGE_PATH);

                // Deletes every plain file in the folder, not just the one shared; subfolders are
                // kept.
                if (shareImageDir.exists()) {
                    File[] children = shareImageDir.listFiles();

                    for (int i = 0; i < children.length; i++) {
                        if (!children[i].isDirectory()) {
                            children[i].delete();
                        }
                    }
                }
            }
        }
        break;
        case SHARE_TEXT_RESULT:
            // We don't need to do any cleanup in this case.
            break;
        default:
            // Other services' results are not shares.
            return;
        }

        // Success is reported for both share request codes, whatever the result code.
        synchronized(NativeGameLib.GetSyncObj()) {
            OnShareFinished(SHARE_RESULT_SUCCESS);
        }
    }
    private static native void OnShareFinished(int result);
}
