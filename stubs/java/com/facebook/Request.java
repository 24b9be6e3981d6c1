package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK 3 Request: a Graph API request, answered by GraphServer (the
 * stand-in for Facebook's servers). Batches run after the caller returns; callbacks arrive on the
 * main thread, each request's first, then the batch's.
 */
public class Request
{
	public interface Callback
	{
		void onCompleted( Response response );
	}

	public interface GraphUserCallback
	{
		void onCompleted( com.facebook.model.GraphUser user, Response response );
	}

	final Session session;
	final String graphPath;
	final HttpMethod method;
	private final Callback mCallback;

	/**
	 * The parameters are ignored here, while the SDK sends them with the request.
	 */
	public Request( Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback )
	{
		this.session = session;
		this.graphPath = graphPath;
		this.method = httpMethod;
		mCallback = callback;
	}

	public static void executeMeRequestAsync( Session session, final GraphUserCallback callback )
	{
		RequestBatch batch = new RequestBatch();
		batch.add( new Request( session, "me", null, HttpMethod.GET, new Callback()
		{
			public void onCompleted( Response response )
			{
				callback.onCompleted( response.getGraphObject(), response );
			}
		} ) );
		executeBatchAsync( batch );
	}

	/**
	 * Returns nothing here, while the SDK version returns the RequestAsyncTask that runs the
	 * batch.
	 */
	public static void executeBatchAsync( final RequestBatch batch )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				for ( Request request : batch.requests )
				{
					Response response = GraphServer.answer( request );
					if ( request.mCallback != null )
					{
						request.mCallback.onCompleted( response );
					}
				}
				for ( RequestBatch.Callback callback : batch.callbacks )
				{
					callback.onBatchCompleted( batch );
				}
			}
		} );
	}
}
