/*
 * Shows the request dialog for sending app requests to chosen or suggested friends, logging in
 * first if no session is open. The outcome goes to native code together with the caller's
 * callbackPtr. The three public entry points differ only in the bundle they build;
 * OpenSessionThenShowDialog and ShowDialogWithoutNotificationBar then share one path. The STATUS_
 * constants are the result codes passed to native code here and by FacebookAndroid's feed dialog.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.taltatia.mortar.NativeGameLib;

import java.util.ArrayList;

public class FacebookSocialService
{
    /**
     * Passed unchanged as the result argument of RequestResultCallbackNative and
     * FeedPostResultNative.
     */
    static final int STATUS_UNKNOWN         = 0;
    static final int STATUS_CANCELLED       = 1;
    static final int STATUS_SUCCESS         = 2;
    static final int STATUS_NOT_SIGNED_IN   = 3;
    static final int STATUS_FAILED          = 4;

    /**
     * to names the recipients. action_type and object_id are added only when both are non-empty,
     * so a set actionType with an empty objectID sends neither.
     */
    public static void SendRequestToFriend(String to, String title, String message, String extraValue, String actionType, String objectID, final int callbackPtr)
    {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("to", to);
        data.putString("data", extraValue);
        if (actionType != null && !actionType.isEmpty() && objectID != null && !objectID.isEmpty())
        {
            data.putString("action_type", actionType);
            data.putString("object_id", objectID);
        }

        OpenSessionThenShowDialog(data, callbackPtr);

    }

    /**
     * Same bundle as SendRequestToFriend, except that the friends go under suggestions rather than
     * to, so the dialog offers them instead of addressing them.
     */
    public static void SuggestRequestToFriends(String to, String title, String message, String extraValue, String actionType, String objectID, final int callbackPtr)
    {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("suggestions", to);
        data.putString("data", extraValue);
        if (actionType != null && !actionType.isEmpty() && objectID != null && !objectID.isEmpty())
        {
            data.putString("action_type", actionType);
            data.putString("object_id", objectID);
        }

        OpenSessionThenShowDialog(data, callbackPtr);
    }

    /**
     * Adds frictionless set to "1" to the SendRequestToFriend bundle.
     */
    public static void SendFrictionlessRequestToFriend(String to, String title, String message, String extraValue, String actionType, String objectID, final int callbackPtr)
    {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("to", to);
        data.putString("data", extraValue);
        data.putString("frictionless", "1");
        if (actionType != null && !actionType.isEmpty() && objectID != null && !objectID.isEmpty())
        {
            data.putString("action_type", actionType);
            data.putString("object_id", objectID);
        }

        OpenSessionThenShowDialog(data, callbackPtr);
    }

    /**
     * Checks the active session on the calling thread. If it is not open, a login with UI starts
     * and the dialog follows from the status callback.
     */
    private static void OpenSessionThenShowDialog(final Bundle params, final int callbackPtr)
    {
        final Activity activity = FacebookAndroid.GetActivity();

        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
        {
            Session.openActiveSession(activity, true, new Session.StatusCallback()
            {
                @Override
                public void call(Session session, SessionState state, Exception exception)
                {
                    synchronized (NativeGameLib.GetSyncObj())
                    {
                        // The callback ends with the login, so later changes of the session
                        // reach neither the dialog nor this callbackPtr.
                        if (session.isOpened())
                        {
                            session.removeCallback(this);
                            // Open session successfully - show requests dialog
                            FacebookSocialService.ShowDialogWithoutNotificationBar(params, callbackPtr);
                        }
                        else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)
                        {
                            session.removeCallback(this);
                            // Failed to log in
                            FacebookSocialService.RequestResultCallback(STATUS_NOT_SIGNED_IN, callbackPtr, null, 0);
                        }
                    }
                }
            });
        }
        else
        {
            // Open session already - show requests dialog
            FacebookSocialService.ShowDialogWithoutNotificationBar(params, callbackPtr);
        }
    }

    /**
     * Reports STATUS_NOT_SIGNED_IN instead of showing anything when no open session exists at call
     * time; otherwise it builds and shows the dialog on the UI thread.
     */
    private static void ShowDialogWithoutNotificationBar(final Bundle params, final int callbackPtr)
    {
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
        {
            final Activity activity = FacebookAndroid.GetActivity();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    WebDialog dialog = (new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params))
                            .setOnCompleteListener(new OnCompleteListener()
                            {
                                @Override
                                public void onComplete(Bundle values, FacebookException error)
                                {
                                    // An error maps to STATUS_CANCELLED for a cancel and
                                    // STATUS_UNKNOWN otherwise, with no recipients in either case.
                                    if (error != null)
                                    {
                                        if (error instanceof FacebookOperationCanceledException)
                                        {
                                            FacebookSocialService.RequestResultCallback(STATUS_CANCELLED, callbackPtr, null, 0);
                                        }
                                        else
                                        {
                                            FacebookSocialService.RequestResultCallback(STATUS_UNKNOWN, callbackPtr, null, 0);
                                        }
                                    }
                                    else
                                    {
                                        if (values == null)
                                        {
                                            // User clicked the Cancel button
                                            FacebookSocialService.RequestResultCallback(STATUS_CANCELLED, callbackPtr, null, 0);
                                        }
                                        else
                                        {
                                            ArrayList<String> recipientIDList = new ArrayList<String>();
                                            // Recipients come back as indexed keys to[0], to[1]
                                            // and so on. The loop stops at the first missing
                                            // index, so with to[0] and to[1] present it collects
                                            // two ids and a gap ends the list.
                                            for (int i = 0; values.containsKey("to[" + i + "]"); ++i)
                                            {
                                                recipientIDList.add(values.getString("to[" + i + "]"));
                                            }
                                            String[] recipientIDs = recipientIDList.toArray(new String[recipientIDList.size()]);

                                            // Success depends only on a request id being present.
                                            // Without one, the recipients collected are still
                                            // passed, with STATUS_UNKNOWN.
                                            String requestID = values.getString("request");
                                            if (requestID != null)
                                            {
                                                // Request sent to recipients successfully
                                                FacebookSocialService.RequestResultCallback(STATUS_SUCCESS, callbackPtr, recipientIDs, recipientIDList.size());
                                            }
                                            else
                                            {
                                                // Possibly the user clicked the Send button and then clicked Cancel (X button) on the confirmation dialog
                                                FacebookSocialService.RequestResultCallback(STATUS_UNKNOWN, callbackPtr, recipientIDs, recipientIDList.size());
                                            }
                                        }
                                    }
                                }
                            }).build();
                    // Full screen is set on the dialog's window before show, so the status bar is
                    // hidden while the dialog is up.
                    Window window = dialog.getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.show();
                }
            });
        }
        else
        {
            RequestResultCallback(STATUS_NOT_SIGNED_IN, callbackPtr, null, 0);
        }
    }

    /**
     * numSentTo is the length of the recipient array, or 0 when the array is null.
     */
    public static void RequestResultCallback(int result, int callbackPtr, String[] recipientIDs, int numSentTo)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            RequestResultCallbackNative(result, callbackPtr, recipientIDs, numSentTo);
        }
    }

    private static native void RequestResultCallbackNative(int result, int callbackPtr, String[] recipientIDs, int numSentTo);
}
