/*
 * Runs Google sign-in for a native game layer on Android, keeping all state in static fields and
 * using one instance only as the connection callback target of the API client. Login checks Play
 * services, then either asks for a server auth code at once, when a client is already connected,
 * or launches an account picker whose result returns through onActivityResult.
 * RequestAuthenticationCode fetches the code on a background task and then connects a Plus client.
 * onConnected or any failure path ends the attempt through LoginFinished, which clears the
 * in-login flag and calls native code under the NativeGameLib lock. setActivity must precede
 * Login, Initialise must precede client creation, and the host activity has to forward its results
 * to onActivityResult for the picker and authorization steps to continue.
 */
package com.taltatia.bricknet;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.taltatia.mortar.NativeGameLib;

import java.io.IOException;

/**
 * All members are static; the single instance from Initialise exists only to receive
 * GoogleApiClient connection callbacks.
 */
public class GoogleAndroidDelegate
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Request codes passed to startActivityForResult and dialogs, so onActivityResult can tell
     * which step a result answers.
     */
    private static final int REQUEST_CODE_RESOLVE_ERROR = 9000;
    private static final int REQUEST_CODE_RESOLVE_MISSING_GP = 9001;
    private static final int CHOOSE_ACCOUNT = 1011;
    private static final int REQUEST_AUTHORIZATION = 1000;

    private static final String TAG = "com.taltatia.bricknet.GoogleAndroidDelegate";
    
    /**
     * Passed as both callback listeners when ConnectClient builds a client, so it must exist
     * before any connection.
     */
    private static GoogleAndroidDelegate s_instance = null;
    /**
     * Rebuilt by ConnectClient and set to null by Destroy and ClearCache; many paths test it for
     * null before use.
     */
    private static GoogleApiClient s_apiClient = null;
    private static Activity s_activity = null;
    /**
     * Holds the last failed connection result; cleared before each retry of the connection.
     */
    private static ConnectionResult s_connectionResult = null;
    /**
     * Embedded in the scope string given to getToken, so the code is issued for this client id.
     */
    private static String s_webLoginClientId = null;
    /**
     * Set from the account picker and used both for getToken and for the client builder.
     */
    private static String s_accountName = null;
    
    public GoogleAndroidDelegate()
    {
        
    }
    
    /**
     * Stores the client id on every call but creates the instance only once, so repeated calls
     * update the id and keep the same callback target.
     */
    public static void Initialise(String webLoginClientId)
    {
        GoogleAndroidDelegate.s_webLoginClientId = webLoginClientId;
        
        if (GoogleAndroidDelegate.s_instance == null)
        {
            GoogleAndroidDelegate.s_instance = new GoogleAndroidDelegate();
        }
    }

    /**
     * Disconnects and drops any previous client first, so at most one client is live; when Play
     * services are unavailable it returns with s_apiClient left null and makes no callback.
     */
    private static void ConnectClient()
    {
        if (GoogleAndroidDelegate.s_apiClient != null)
        {
            GoogleAndroidDelegate.s_apiClient.disconnect();
            GoogleAndroidDelegate.s_apiClient = null;
        }

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                GoogleAndroidDelegate.s_activity);

        // check Google Play services status
        if (status == ConnectionResult.SUCCESS)
        {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                    GoogleAndroidDelegate.s_activity, 
                    GoogleAndroidDelegate.s_instance, 
                    GoogleAndroidDelegate.s_instance);
            
            builder.addScope(Plus.SCOPE_PLUS_LOGIN);
            builder.addApi(Plus.API);
            
            // Without a chosen name the builder is not given an account.
            if ((GoogleAndroidDelegate.s_accountName != null) && 
                (GoogleAndroidDelegate.s_accountName != ""))
            {
                builder.setAccountName(GoogleAndroidDelegate.s_accountName);
            }

            // connect returns at once; the outcome arrives later in onConnected or
            // onConnectionFailed on s_instance.
            GoogleAndroidDelegate.s_apiClient = builder.build();
            GoogleAndroidDelegate.s_apiClient.connect();
        }
    }
    
    public static GoogleApiClient GetClient()
    {
        return GoogleAndroidDelegate.s_apiClient;
    }
    
    public static Activity GetActivity()
    {
        return GoogleAndroidDelegate.s_activity;
    }

    public static void Destroy()
    {
        if (GoogleAndroidDelegate.s_apiClient != null)
        {
            GoogleAndroidDelegate.s_apiClient.disconnect();
            GoogleAndroidDelegate.s_apiClient = null;
        }
    }
    
    /**
     * Server auth code from getToken; reset to null when a login starts, on any failure and in
     * ClearCache.
     */
    private static String s_code = null;
    public static String GetAuthenticationCode()
    {
        return s_code;
    }
    
    /**
     * Posts the lookup to the UI thread, which needs s_activity set, and answers through
     * GotUserDetails on every path, passing nulls when there is no client, Play services are
     * unavailable or no current person is returned.
     */
    public static void GetAccountDetails()
    {
        final Runnable r = new Runnable()
        {
            public void run() 
            {
                if (GoogleAndroidDelegate.s_apiClient == null)
                {
                    GoogleAndroidDelegate.GotUserDetails(null, null);
                }
                else
                {
                    // Check Google Play Services is available
                    int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                            GoogleAndroidDelegate.s_activity);
        
                    if (googlePlayServicesAvailable != ConnectionResult.SUCCESS)
                    {
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                                googlePlayServicesAvailable, 
                                GoogleAndroidDelegate.s_activity, 
                                REQUEST_CODE_RESOLVE_MISSING_GP);
                        // getErrorDialog can return null, so the dialog is shown only when one was
                        // built.
                        if (dialog != null)
                            dialog.show();
                        GoogleAndroidDelegate.GotUserDetails(null, null);
                    }
                    else
                    {
                        Person p = Plus.PeopleApi.getCurrentPerson(
                                GoogleAndroidDelegate.s_apiClient);
                        
                        if (p == null)
                        {                            
                            GoogleAndroidDelegate.GotUserDetails(null, null);
                        }
                        else
                        {
                            GoogleAndroidDelegate.GotUserDetails(
                                    p.getDisplayName(),
                                    p.getId());
                        }
                    }
                }
            }
        };

        GoogleAndroidDelegate.s_activity.runOnUiThread(r);
    }
    
    /**
     * Needed before Login, GetAccountDetails and any client build, all of which use this activity.
     */
    public static void setActivity(Activity activity)
    {
        GoogleAndroidDelegate.s_activity = activity;
    }
    
    /**
     * Acts only when a client exists; clearing the default account, name and client means the next
     * Login finds no connected client and shows the account picker again.
     */
    public static void ClearCache()
    {
        if (GoogleAndroidDelegate.s_apiClient != null)
        {
            Log.d(TAG, "Clearing default account and disconnecting");
            Plus.AccountApi.clearDefaultAccount(GoogleAndroidDelegate.s_apiClient);
            GoogleAndroidDelegate.s_apiClient.disconnect();
            GoogleAndroidDelegate.s_accountName = null;
            GoogleAndroidDelegate.s_apiClient = null;
            GoogleAndroidDelegate.s_code = null;
        }
    }
    
    /**
     * Set by Login and cleared only by LoginFinished, so a second Login before the attempt ends is
     * ignored with an error log.
     */
    private static boolean s_inLogin = false;
    public static void Login()
    {
        if (s_inLogin)
        {
            Log.e(TAG, "Google login called twice!");
            return;
        }
        
        s_inLogin = true;
        
        if (GoogleAndroidDelegate.s_activity == null)
        {
            SetFailureState("activity is null");
        }
        else
        {
            // Check Google Play Services is available
            int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    GoogleAndroidDelegate.s_activity);

            // Missing or outdated Play services end the attempt at once; the dialog only offers
            // the user a way to fix them.
            if (googlePlayServicesAvailable != ConnectionResult.SUCCESS)
            {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        googlePlayServicesAvailable, 
                        GoogleAndroidDelegate.s_activity, 
                        REQUEST_CODE_RESOLVE_MISSING_GP);
                if (dialog != null)
                    dialog.show();
                SetFailureState("google error: " + googlePlayServicesAvailable);
            }
            else
            {
                // Each attempt starts with no code and a fresh retry counter, so one authorization
                // prompt is allowed per login.
                s_code = null;
                GoogleAndroidDelegate.s_secondTry = 0;
                
                // A connected client means an account is already in use, so the picker is skipped
                // and s_accountName is reused for the token request.
                if (GoogleAndroidDelegate.s_apiClient != null && GoogleAndroidDelegate.s_apiClient.isConnected())
                {
                    RequestAuthenticationCode();    
                }
                else
                {
                    // Limits the picker to accounts of type "com.google" and asks it to always
                    // show the chooser; the choice comes back as CHOOSE_ACCOUNT.
                    Intent i = AccountPicker.newChooseAccountIntent(
                            null, 
                            null, 
                            new String[]{"com.google"}, 
                            true, 
                            null, null, null, null);

                    GoogleAndroidDelegate.s_activity.startActivityForResult(i, CHOOSE_ACCOUNT);
                }
            }
        }        
    }
    
    // Set once a recoverable auth error has already asked the user for authorization
    private static int s_secondTry = 0;
    /**
     * getToken blocks, so it runs on an AsyncTask. On success, a connected client finishes the
     * login directly; otherwise ConnectClient builds one and onConnected finishes it. First login
     * trace: picker, then onActivityResult, then here, then ConnectClient, then onConnected, then
     * LoginFinished(null).
     */
    private static void RequestAuthenticationCode()
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object... params) 
            {
                Bundle data = new Bundle();
                
                // The "oauth2:server:client_id:" form asks getToken for a one-time code for the
                // server with that client id instead of an access token.
                String scope = "oauth2:server:client_id:" + GoogleAndroidDelegate.s_webLoginClientId + 
                        ":api_scope:https://www.googleapis.com/auth/plus.login";
    
                // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException,
                // which extends GoogleAuthException, so these catches must stay in this order for
                // each to be reached.
                try
                {
                    GoogleAndroidDelegate.s_code = GoogleAuthUtil.getToken(
                            GoogleAndroidDelegate.s_activity, 
                            GoogleAndroidDelegate.s_accountName, 
                            scope, 
                            data);
                    
                    if (GoogleAndroidDelegate.s_apiClient != null && GoogleAndroidDelegate.s_apiClient.isConnected())
                    {
                        GoogleAndroidDelegate.LoginFinished(null);
                    }
                    else
                    {
                        GoogleAndroidDelegate.ConnectClient();
                    }
                }
                catch (final GooglePlayServicesAvailabilityException playEx)
                {    
                    // A dialog is built and shown on the UI thread only.
                    GoogleAndroidDelegate.s_activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Dialog d = GooglePlayServicesUtil.getErrorDialog(
                                    playEx.getConnectionStatusCode(), 
                                    GoogleAndroidDelegate.s_activity,
                                    REQUEST_CODE_RESOLVE_MISSING_GP);
                            if (d != null)
                                d.show();
                        }
                    });
                    
                    // Failure is reported from the background thread right away, while the dialog
                    // appears later on the UI thread.
                    GoogleAndroidDelegate.SetFailureState(playEx.toString());
                }
                catch (IOException ioEx)
                {
                    GoogleAndroidDelegate.SetFailureState(ioEx.toString());
                }
                catch (UserRecoverableAuthException authEx)
                {
                    // Ask the user for authorization once; fail on a repeated error
                    if (s_secondTry == 1)
                    {
                        GoogleAndroidDelegate.SetFailureState(authEx.toString());
                    }
                    else
                    {
                        // The flag is set before the prompt; the user's answer returns as
                        // REQUEST_AUTHORIZATION, which retries the token request, and a second
                        // recoverable error then fails the login.
                        s_secondTry = 1;
                        Intent result = authEx.getIntent();
                        GoogleAndroidDelegate.s_activity.startActivityForResult(
                                result, 
                                REQUEST_AUTHORIZATION);
                    }
                }
                catch (GoogleAuthException authEx)
                {
                    GoogleAndroidDelegate.SetFailureState(authEx.toString());
                }
                catch (Exception ex)
                {
                    GoogleAndroidDelegate.SetFailureState(ex.toString());
                }
                
                return null;
            }
            
        }.execute((Void) null);
    }
    
    /**
     * Results with other request codes match no case and are ignored.
     */
    public static void onActivityResult(int requestCode, int responseCode, final Intent intent) 
    {
        switch (requestCode)
        {
            case CHOOSE_ACCOUNT:
            {
                if (responseCode == Activity.RESULT_OK)
                {
                    if (intent == null)
                    {
                        SetFailureState("intent data is null");
                    }
                    else
                    {
                        // The picker returns the chosen account name in this extra.
                        String googleAccountName = intent.getStringExtra(
                                AccountManager.KEY_ACCOUNT_NAME);

                        // Stored before the token request so getToken and the later client build
                        // use the same account.
                        GoogleAndroidDelegate.s_accountName = googleAccountName;
                        
                        RequestAuthenticationCode();
                    }
                }
                else
                {
                    SetFailureState("user cancelled");
                }

                break;
            }
            case REQUEST_AUTHORIZATION: 
            {
                if (responseCode == Activity.RESULT_OK) 
                {
                    // Consent given, so the token request is retried; s_secondTry stays 1, so this
                    // is the last prompt.
                    RequestAuthenticationCode();
                } 
                else 
                {
                    Log.e(TAG, "User didn't allow permissions.");
                    SetFailureState("user cancelled"); 
                }

                break;
            }
            // Answer to the resolution started in onConnectionFailed; on success the same client
            // reconnects and reports again through onConnected or onConnectionFailed.
            case REQUEST_CODE_RESOLVE_ERROR:
            {
               if (responseCode == Activity.RESULT_OK)
               {
                   GoogleAndroidDelegate.s_connectionResult = null;
                   GoogleAndroidDelegate.s_apiClient.connect();
                }
                else
                {
                   Log.e(TAG, "Unable to recover from a connection failure.");
                   SetFailureState("unable to recover from a connection failure");
                }
                
                break;
            }
            case REQUEST_CODE_RESOLVE_MISSING_GP:
            {
                // Result of the Google Play services error dialog; a Login that found Play services
                // missing has ended and built no client, so there is nothing to connect.
                
                if (responseCode == Activity.RESULT_OK)
                {
                   // Reconnects only a client that already exists.
                   if (GoogleAndroidDelegate.s_apiClient != null)
                       GoogleAndroidDelegate.s_apiClient.connect();
                }
                else
                {
                   Log.e(TAG, "Unable to install Google Play services.");
                   SetFailureState("unable to install google play services");
                }
                
                break;
            }
        }
    }

    /**
     * Finishes the login only while one is pending; connections at other times are just logged.
     */
    @Override
    public void onConnected(Bundle connectionHint) 
    {
        Log.d(TAG, "connected");
        if (s_inLogin)
        {
            LoginFinished(null);
        }
    }

    /**
     * Suspension is only logged; login state and the client are left as they are.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.d(TAG, "connection suspended");
    }

    /**
     * With a resolution, the user is sent to resolve it and the answer returns as
     * REQUEST_CODE_RESOLVE_ERROR; if launching it throws, the client simply retries. Without one,
     * a pending login shows the error dialog and fails, while outside a login only the result is
     * kept.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) 
    {        
        // Check if there is a resolution
        int status = result.getErrorCode();
        
        if (result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(
                    GoogleAndroidDelegate.s_activity, 
                    REQUEST_CODE_RESOLVE_ERROR);
            }
            catch (Exception e)
            {
                GoogleAndroidDelegate.s_connectionResult = null;
                GoogleAndroidDelegate.s_apiClient.connect();
            }
        }
        else
        {
            if (s_inLogin)
            {
                Dialog d = GooglePlayServicesUtil.getErrorDialog(
                        status, 
                        GoogleAndroidDelegate.s_activity,
                        REQUEST_CODE_RESOLVE_MISSING_GP);
                if (d != null)
                {
                    d.show();
                }
                
                SetFailureState("google error: " + status);
            }
        }
        
        // Runs in every branch, so the result kept here overwrites the null set in the catch
        // above.
        GoogleAndroidDelegate.s_connectionResult = result;
    }
    
    /**
     * Clears the code so native code never sees a code left from an earlier success after a
     * failure.
     */
    private static void SetFailureState(String reason)
    {
        // Ensure we have no authentication code
        s_code = null;
        
        LoginFinished(reason);
    }
    
    /**
     * A null reason means success and any text means failure. Only the first call per login
     * reaches native code; later calls log a stack trace to show which path finished twice. The
     * native call runs under NativeGameLib's lock so it does not overlap other code holding that
     * lock.
     */
    public static void LoginFinished(String reason)
    {
        if (!s_inLogin)
        {
            Log.e(TAG, "Google login callback called twice!");
            Log.e(TAG, Log.getStackTraceString(new Exception()));
        }
        else
        {
            s_inLogin = false;
            
            synchronized (NativeGameLib.GetSyncObj())
            {
                LoginFinishedNative(reason);
            }
        }
    }
    
    /**
     * Passes user details, or nulls when unavailable, to native code under the same lock as
     * LoginFinished.
     */
    public static void GotUserDetails(String displayName, String id)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            GotUserDetailsNative(displayName, id);
        }
    }

    /**
     * Resolved from a loaded native library when first called; these are the only ways results
     * reach the game.
     */
    private static native void LoginFinishedNative(String reason);
    private static native void GotUserDetailsNative(String displayName, String id);

}
