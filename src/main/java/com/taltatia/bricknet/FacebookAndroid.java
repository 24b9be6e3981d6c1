/*
 * Bridges native game code to the SDK's session, login, profile and feed-dialog calls through
 * static methods that share one instance and one lifecycle helper. setActivity or onCreate must
 * supply the Activity before Initialize, because the constructor builds the UiLifecycleHelper only
 * when s_activity is set, and the static lifecycle forwarders do nothing while that helper is
 * null. Calls from native code are posted to the UI thread with runOnUiThread. The SDK callbacks
 * store token, expiry, name and id on s_fb and report back through the *Native methods while
 * holding the NativeGameLib.GetSyncObj() lock. s_clearingCache links ClearCache to the Login
 * callback so that one session change goes unreported.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.taltatia.mortar.NativeGameLib;

import java.util.Arrays;
import java.util.Date;

public class FacebookAndroid
{
    /**
     * Set by setActivity or onCreate and returned by GetActivity; it is the context for the
     * lifecycle helper, login and both dialogs.
     */
    private static Activity s_activity = null;
    /**
     * The single instance created by Initialize. Its fields hold the signed-in user's data, and
     * while it is null GetUserDetails reports empty details and HasToken returns false.
     */
    private static FacebookAndroid s_fb = null;
    /**
     * Written by the constructor, or fetched from native code by GetApplicationId while no
     * instance exists.
     */
    private static String s_applicationId;
    private static UiLifecycleHelper s_fbUiLifecycleHelper = null;
    /**
     * Kept so that a helper built later in the constructor can be given the state passed to the
     * Activity's onCreate.
     */
    private static Bundle s_savedInstanceState = null;
    /**
     * Set by ClearCache before it closes the session and cleared by the next status callback, so
     * the Login callback skips exactly the report that the close causes.
     */
    private static boolean s_clearingCache = false;

    private String m_name;
    private String m_id;
    /**
     * Null until a session opens and set back to null by ClearCache; HasToken treats null and
     * empty the same way.
     */
    private String m_accessToken;
    /**
     * Seconds until the token expires, computed when a login or feed login opens a session; it is
     * 0 until then.
     */
    private int m_expiresIn;

    /**
     * Resets the user fields and, if an Activity is known, creates the lifecycle helper in a task
     * posted to the UI thread, so the helper may not exist yet when the constructor returns.
     */
    public FacebookAndroid(String applicationId)
    {
        s_applicationId = applicationId;
        m_name = "";
        m_id = "";
        m_accessToken = null;
        m_expiresIn = 0;

        if (s_activity != null)
        {
            s_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The helper's status callback only clears s_clearingCache, which ends the
                        // suppression that ClearCache started even if the Login callback never
                        // sees the change.
                        s_fbUiLifecycleHelper = new UiLifecycleHelper(s_activity,
                                new Session.StatusCallback()
                                {
                                    // callback when session changes state
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception)
                                    {
                                        s_clearingCache = false;
                                    }
                                });
                        // Replays onCreate with the Bundle stored by the static onCreate and then
                        // onResume, so the new helper catches up with an Activity that may already
                        // be running.
                        s_fbUiLifecycleHelper.onCreate(s_savedInstanceState);
                        s_fbUiLifecycleHelper.onResume();
                    }
                    catch (Exception e)
                    {
                        Log.e("com.taltatia.FacebookAndroid", "Exc: " + e);
                        // If construction fails the helper stays null, and every lifecycle
                        // forwarder below then does nothing.
                        s_fbUiLifecycleHelper = null;
                    }
                }
            });
        }
    }

    public static void setActivity(Activity activity)
    {
        s_activity = activity;
    }

    public static Activity GetActivity()
    {
        return s_activity;
    }

    public static void Initialize(String applicationId)
    {
        // Repeated calls keep the first instance and its application id.
        if (s_fb == null)
        {
            s_fb = new FacebookAndroid(applicationId);
        }
    }

    public static void Destroy()
    {
        if (s_fb != null)
        {
            // Only drops the instance; the lifecycle helper and the active session are left as
            // they are.
            s_fb = null;
        }
    }

    public static void onCreate(Bundle savedInstanceState, Activity activity)
    {
        // Stores the state and Activity for a helper that the constructor builds later; a helper
        // that already exists gets onCreate at once.
        s_savedInstanceState = savedInstanceState;
        s_activity = activity;

        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onCreate(savedInstanceState);
        }
    }

    /**
     * This and the forwarders below pass Activity events to the helper so the SDK can track the
     * session, including login results from Login and FeedPost; each does nothing while the helper
     * is null.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onResume()
    {
        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onResume();
        }
    }

    public static void onPause()
    {
        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onPause();
        }
    }

    public static void onSaveInstanceState(Bundle bundle)
    {
        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onSaveInstanceState(bundle);
        }
    }

    public static void onDestroy()
    {
        if (s_fbUiLifecycleHelper != null)
        {
            s_fbUiLifecycleHelper.onDestroy();
        }
    }

    /**
     * Returns the id given to Initialize once an instance exists. Before that, each call fetches
     * the id from native code under the shared lock and caches it in s_applicationId.
     */
    public static String GetApplicationId()
    {
        // ask native code for the id until the instance has been created
        if (s_fb == null)
        {
            synchronized (NativeGameLib.GetSyncObj())
            {
                s_applicationId = GetApplicationIdNative();
            }
        }

        return s_applicationId;
    }

    /**
     * Sends an asynchronous /me request from the UI thread using the active session and reports
     * the name and id through GotUserDetails. A null user (a failed request) or a destroyed
     * instance reports two empty strings.
     */
    public static void GetUserDetails()
    {
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // make request to the /me API
                Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback()
                {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response)
                    {
                        // Storing the name and id on the instance is what later makes GetName
                        // return the name.
                        if (user != null && s_fb != null)
                        {
                            s_fb.m_name = user.getName();
                            s_fb.m_id = user.getId();
                            GotUserDetails(s_fb.m_name, s_fb.m_id);
                        }
                        else
                        {
                            GotUserDetails("", "");
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the active session with login UI allowed and asks for the user_friends and
     * public_profile permissions. The status callback is never removed, so every later state
     * change other than OPENING can also reach LoginFinished.
     */
    public static void Login()
    {
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Session.openActiveSession(s_activity, true, Arrays.asList("user_friends", "public_profile"), new Session.StatusCallback()
                {
                    @Override
                    public void call(Session session, SessionState state, Exception exception)
                    {
                        synchronized (NativeGameLib.GetSyncObj())
                        {
                            // OPENING is skipped, so only settled states are reported.
                            if (state != SessionState.OPENING)
                            {
                                String error = null;
                                // A cancel reports "user cancelled", any other exception its message.
                                if (exception != null)
                                {
                                    error = exception instanceof FacebookOperationCanceledException ? "user cancelled" : exception.getMessage();
                                }

                                if (session != null)
                                {
                                    if (session.isOpened())
                                    {
                                        // Expiry is the gap between the expiration time and now,
                                        // in whole seconds: a token that expires 3,600,500 ms from
                                        // now gives 3600.
                                        s_fb.m_accessToken = session.getAccessToken();
                                        s_fb.m_expiresIn = (int)((session.getExpirationDate().getTime() - (new Date()).getTime()) / 1000L);
                                    }
                                    // A change caused by ClearCache is not reported; instead the
                                    // flag is reset here so that the next change is reported
                                    // again.
                                    if (!s_clearingCache)
                                    {
                                        LoginFinished(error);
                                    }
                                    else
                                    {
                                        s_clearingCache = false;
                                    }
                                }
                                else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)
                                {
                                    LoginFinished(error);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the name stored by the last successful GetUserDetails, or the empty string set by
     * the constructor.
     */
    public static String GetName()
    {
        return s_fb.m_name;
    }

    /**
     * A cached non-empty token counts at once. Otherwise the active session's token is copied onto
     * the instance and tested, so a session that the SDK restored without Login is picked up here.
     */
    public static boolean HasToken()
    {
        boolean result = false;
        if (s_fb != null)
        {
            if (s_fb.m_accessToken != null && !s_fb.m_accessToken.isEmpty())
            {
                result = true;
            }
            else
            {
                Session s = Session.getActiveSession();
                if (s != null)
                {
                    s_fb.m_accessToken = s.getAccessToken();
                    result = (s_fb.m_accessToken != null && !s_fb.m_accessToken.isEmpty());
                }
            }
        }
        return result;
    }

    public static String GetToken()
    {
        // Null before a login, or after ClearCache, until HasToken copies a token from the
        // session.
        return s_fb.m_accessToken;
    }

    public static int GetExpiresIn()
    {
        // The stored value is not recomputed here, so it overstates the time left as time passes.
        return s_fb.m_expiresIn;
    }

    /**
     * On the UI thread, closes the active session, wipes its cached token and drops the stored
     * token, so HasToken then reads the cleared session. Nothing happens when there is no active
     * session.
     */
    public static void ClearCache()
    {
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (Session.getActiveSession() != null)
                {
                    // the flag makes the Login callback skip reporting
                    // the state change caused by clearing the session
                    s_clearingCache = true;
                    Session.getActiveSession().closeAndClearTokenInformation();
                    s_fb.m_accessToken = null;
                }
            }
        });
    }

    /**
     * Runs on the caller's thread up to the posted /me request. A missing session or a missing
     * Activity reports three nulls at once.
     */
    public static void RequestCurrentSessionInfo()
    {
        // pass available session info back to the app without showing any dialogs

        Session activeSession = Session.getActiveSession();
        if (activeSession == null)
        {
            GotCurrentSessionInfo(null, null, null);
        }
        else
        {
            // With login UI disallowed, this open can only use a cached token; the /me request
            // below shows whether it worked.
            if (!activeSession.isOpened())
            {
                // reopen the cached session without login UI
                Session.openActiveSession(GetActivity(), false, null);
            }

            Activity activity = GetActivity();
            if (activity == null)
            {
                GotCurrentSessionInfo(null, null, null);
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // make request to the /me API
                        Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback()
                        {
                            @Override
                            public void onCompleted(GraphUser user, Response response)
                            {
                                if (user == null)
                                {
                                    // session was closed - ask the user to reconnect
                                    GotCurrentSessionInfo(null, null, null);
                                }
                                else
                                {
                                    // Open session successfully - return current session info
                                    String token = Session.getActiveSession().getAccessToken();
                                    // Expiry is sent as a decimal string of whole seconds;
                                    // 7,200,000 ms left gives "7200".
                                    String expiresIn = String.valueOf((int) ((Session.getActiveSession().getExpirationDate().getTime() - (new Date()).getTime()) / 1000L));
                                    GotCurrentSessionInfo(user.getId(), token, expiresIn);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * This and the two reporters below call into native code while holding the NativeGameLib lock,
     * so they are serialised with all other code that holds that lock.
     */
    public static void GotCurrentSessionInfo(String userId, String token, String expiresIn)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            GotCurrentSessionInfoNative(userId, token, expiresIn);
        }
    }

    public static void LoginFinished(String error)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            LoginFinishedNative(error);
        }
    }

    public static void GotUserDetails(String name, String id)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            GotUserDetailsNative(name, id);
        }
    }

    /**
     * If no session is open, this opens one with login UI and shows the feed dialog once it opens.
     * The closed states report STATUS_NOT_SIGNED_IN, and the dialog reports STATUS_CANCELLED,
     * STATUS_SUCCESS or STATUS_FAILED, the result codes of FacebookSocialService.
     */
    public static void FeedPost(final String message, final String link, final String picture,
                                final String name, final String caption, final String description)
    {
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Session s = Session.getActiveSession();
                // Without an open session, the dialog waits for a login with UI; otherwise it is
                // shown at once on this UI-thread task.
                if (s == null || !s.isOpened())
                {
                    Session.openActiveSession(s_activity, true, new Session.StatusCallback()
                    {
                        @Override
                        public void call(Session session, SessionState state, Exception exception)
                        {
                            synchronized (NativeGameLib.GetSyncObj())
                            {
                                // The callback ends with the login, so later changes of the
                                // session neither show the dialog again nor report again.
                                if (session.isOpened())
                                {
                                    session.removeCallback(this);
                                    // Stores the token and expiry in the same way as the Login
                                    // callback, so HasToken and GetExpiresIn reflect this login as
                                    // well.
                                    s_fb.m_accessToken = session.getAccessToken();
                                    s_fb.m_expiresIn = (int)((session.getExpirationDate().getTime() - (new Date()).getTime()) / 1000L);
                                    s_activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            FacebookAndroid.FeedPostShow(message, link, picture, name, caption, description);
                                        }
                                    });
                                }
                                else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)
                                {
                                    session.removeCallback(this);
                                    synchronized (NativeGameLib.GetSyncObj())
                                    {
                                        s_fb.FeedPostResultNative(FacebookSocialService.STATUS_NOT_SIGNED_IN);
                                    }
                                }
                            }
                        }
                    });
                }
                else
                {
                    FeedPostShow(message, link, picture, name, caption, description);
                }

            }
        });
    }

    /**
     * Puts the six strings into the feed dialog parameters under their own keys and reports one
     * status through FeedPostResultNative when the dialog completes. It runs on the UI thread, and
     * its callers reach it only after checking that the active session is open or after it has
     * just opened.
     */
    private static void FeedPostShow(String message, String link, String picture, String name, String caption, String description)
    {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("picture", picture);
        params.putString("link", link);
        params.putString("message", message);

        WebDialog dialog = (new WebDialog.Builder(s_activity, Session.getActiveSession(), "feed", params))
                .setOnCompleteListener(new OnCompleteListener()
                {
                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        int result;
                        if (error == null)
                        {
                            String answer = values.getString("post_id");
                            // A dialog that completes without a post_id counts as cancelled, not
                            // success.
                            result = answer !=  null ? FacebookSocialService.STATUS_SUCCESS : FacebookSocialService.STATUS_CANCELLED;
                        }
                        else if (error instanceof FacebookOperationCanceledException)
                        {
                            result = FacebookSocialService.STATUS_CANCELLED;
                        }
                        else
                        {
                            // Any error other than a cancel counts as STATUS_FAILED.
                            result = FacebookSocialService.STATUS_FAILED;
                        }
                        synchronized (NativeGameLib.GetSyncObj())
                        {
                            s_fb.FeedPostResultNative(result);
                        }
                    }
                })
                .build();
        // Setting the full-screen flag on the dialog's own window before show hides the status bar
        // while the dialog is up.
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    private static native String GetApplicationIdNative();

    private static native void GotCurrentSessionInfoNative(String userId, String token, String expiresIn);

    private static native void LoginFinishedNative(String error);
    private static native void GotUserDetailsNative(String name, String id);
    /**
     * An instance method, called on s_fb, unlike the static reporters above.
     */
    private native void FeedPostResultNative(int result);
}
