/*
 * Turns the request_ids query parameter of an incoming URL into Graph reads. All ids are fetched
 * in one batch, those addressed to the signed-in user are flattened into key and value arrays for
 * native code, and every id is then deleted. The batch callback runs after the per-request
 * callbacks, so DeleteRequests and FinishedProcessingRequests follow the ProcessedRequest reports.
 * If no session is open, native code is asked to renew authentication and nothing is sent. Batches
 * are executed from the UI thread, and reports to native code hold the NativeGameLib.GetSyncObj()
 * lock.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.taltatia.mortar.NativeGameLib;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDeepLinkService
{
    private static String TAG = "com.halbrick.bricknet.FacebookDeepLinkService";

    /**
     * A null URL or a missing request_ids parameter ends quietly with no report to native code.
     * For example, ?request_ids=111,222 yields two ids, and a trailing comma adds none because
     * split drops trailing empty strings.
     */
    public static void ProcessURLRequest(String signedInFacebookId, String urlString)
    {
        if (urlString != null)
        {
            Uri uri = Uri.parse(urlString);
            if (uri != null)
            {
                String requestIDsString = uri.getQueryParameter("request_ids");
                if (requestIDsString != null)
                {
                    String[] requestIDs = requestIDsString.split(",");
                    String lastRequestID = requestIDs[requestIDs.length - 1];

                    LoadRequests(signedInFacebookId, requestIDs);
                }
            }
        }
    }

    /**
     * The completion callback is attached before any request is added; it deletes every id and
     * then signals the end of processing.
     */
    private static void LoadRequests(String signedInFacebookId, final String[] requestIDs)
    {
        RequestBatch requestBatch = new RequestBatch();
        requestBatch.addCallback(new RequestBatch.Callback()
        {
            @Override
            public void onBatchCompleted(RequestBatch requests)
            {
                DeleteRequests(requestIDs);
                FinishedProcessingRequests();
            }
        });

        int count = requestIDs.length;
        // A parameter made only of commas, such as request_ids=, splits into zero ids and returns
        // with no report.
        if (count == 0)
        {
            return;
        }

        for (int i = 0; i < count; ++i)
        {
            Request request = CreateRequest(signedInFacebookId, requestIDs[i]);
            // CreateRequest returns null only when no open session exists, so the first null ends
            // the loop, nothing is sent and native code is asked to renew authentication.
            if (request != null)
            {
                requestBatch.add(request);
            }
            else
            {
                NeedsAuthenticationRenewed();
                return;
            }
        }

        final Activity activity = FacebookAndroid.GetActivity();
        // Without an Activity the batch never runs, so no request is reported, deleted or
        // finished.
        if (activity != null)
        {
            final RequestBatch fb_requestBatch = new RequestBatch(requestBatch);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Request.executeBatchAsync(fb_requestBatch);
                }
            });
        }
    }

    /**
     * Returns null when no session is open. Otherwise it returns a GET on the request id's Graph
     * path, whose callback reports at most one flattened request to native code.
     */
    private static Request CreateRequest(final String signedInFacebookId, String requestID)
    {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("request_id", requestID);

        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened())
        {
            return null;
        }

        Request request = new Request(session, requestID, null, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                // A null response, an error (which is logged), a missing graph object, a missing
                // or unreadable to.id, or a recipient other than signedInFacebookId all end
                // without a report.
                if (response == null)
                {
                    return;
                }

                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    android.util.Log.e(TAG, error.toString());
                }
                else
                {
                    GraphObject graphObject = response.getGraphObject();
                    if (graphObject != null)
                    {
                        JSONObject from = (JSONObject)graphObject.getProperty("from");
                        JSONObject to = (JSONObject)graphObject.getProperty("to");

                        if (to == null)
                        {
                            return;
                        }
                        else
                        {
                            // only handle requests addressed to the signed in user
                            try
                            {
                                if (!to.getString("id").equals(signedInFacebookId))
                                {
                                    return;
                                }
                            }
                            catch (JSONException e)
                            {
                                return;
                            }
                        }

                        // data holds a JSON string. If it fails to parse, the failure is logged
                        // and the request is still reported with only the three fixed pairs.
                        Object dataProperty = graphObject.getProperty("data");
                        JSONObject dataObject = null;
                        if (dataProperty != null)
                        {
                            String data = (String)dataProperty;
                            try
                            {
                                dataObject = new JSONObject(data);
                            }
                            catch (JSONException e)
                            {
                                android.util.Log.e(TAG, e.toString());
                            }
                        }

                        // There are three fixed pairs plus one slot per top-level data key; data
                        // {"action_type":"send","object_id":"42"} gives 5 slots.
                        int dataLength = 3;
                        if (dataObject != null)
                        {
                            dataLength += dataObject.length();
                        }

                        String[] keys = new String[dataLength];
                        String[] values = new String[dataLength];
                        int i = 0;
                        // A JSONException stops filling. Passing i rather than the array length
                        // hands native code only the pairs filled so far. A request with no
                        // sender, such as one the app sent itself, has empty sender values.
                        try
                        {
                            keys[i] = "socialProviderId";
                            values[i] = from != null ? from.getString("id") : "";
                            ++i;

                            keys[i] = "socialProviderName";
                            values[i] = from != null ? from.getString("name") : "";
                            ++i;

                            keys[i] = "createdTime";
                            values[i] = (String)graphObject.getProperty("created_time");
                            ++i;

                            if (dataObject != null)
                            {
                                Iterator<String> iter = dataObject.keys();
                                while (iter.hasNext())
                                {
                                    String key = iter.next();
                                    String value = (String)dataObject.get(key);
                                    // Renames action_type to actionType and object_id to
                                    // actionObject before handing them to native code; any other
                                    // key passes unchanged.
                                    if ("action_type".equals(key))
                                    {
                                        key = "actionType";
                                    }
                                    else if ("object_id".equals(key))
                                    {
                                        key = "actionObject";
                                    }
                                    keys[i] = key;
                                    values[i] = value;
                                    ++i;
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            android.util.Log.e(TAG, e.toString());
                        }

                        // i is the count of filled pairs, which equals dataLength unless a
                        // JSONException stopped the filling.
                        ProcessedRequest(keys, values, i);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Deletes every id from the batch, whether or not it was reported, using one batch of DELETE
     * requests whose results are only logged. Without an active session nothing is deleted.
     */
    private static void DeleteRequests(final String[] requestIDs)
    {
        Session session = Session.getActiveSession();
        if (session == null)
        {
            return;
        }

        RequestBatch requestBatch = new RequestBatch();
        int count = requestIDs.length;
        if (count == 0)
        {
            return;
        }

        for (int i = 0; i < count; ++i)
        {
            // Each DELETE uses the active session as it stands when the request is built.
            Request request = new Request(Session.getActiveSession(), requestIDs[i], null, HttpMethod.DELETE, new Request.Callback()
            {
                @Override
                public void onCompleted(Response response)
                {
                    FacebookRequestError error = response.getError();
                    if (error != null)
                    {
                        android.util.Log.e(TAG, "Deleting consumed request failed: " + error.getErrorMessage());
                    }
                    else
                    {
                        android.util.Log.i(TAG, "Consumed request deleted");
                    }
                }
            });

            requestBatch.add(request);
        }

        final Activity activity = FacebookAndroid.GetActivity();
        if (activity != null)
        {
            final RequestBatch fb_requestBatch = new RequestBatch(requestBatch);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Request.executeBatchAsync(fb_requestBatch);
                }
            });
        }
    }

    /**
     * count is how many leading entries of keys and values are filled; any slots past it stay
     * null.
     */
    public static void ProcessedRequest(String[] keys, String[] values, int count)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            ProcessedRequestNative(keys, values, count);
        }
    }

    /**
     * Sent when no open session exists to fetch the requests with.
     */
    public static void NeedsAuthenticationRenewed()
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            NeedsAuthenticationRenewedNative();
        }
    }

    /**
     * Sent once per executed batch, after DeleteRequests has queued its deletes, which may still
     * be running.
     */
    public static void FinishedProcessingRequests()
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            FinishedProcessingRequestsNative();
        }
    }

    private static native void FinishedProcessingRequestsNative();
    private static native void ProcessedRequestNative(String[] urlKeys, String[] urlValues, int count);
    private static native void NeedsAuthenticationRenewedNative();
}
