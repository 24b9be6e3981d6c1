package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK 3 RequestBatch: requests sent together, and callbacks run once all are answered. */
public class RequestBatch
{
	public interface Callback
	{
		void onBatchCompleted( RequestBatch batch );
	}

	final List<Request> requests = new ArrayList<Request>();
	final List<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch()
	{
	}

	public RequestBatch( RequestBatch batch )
	{
		requests.addAll( batch.requests );
		callbacks.addAll( batch.callbacks );
	}

	/**
	 * Only add exists here; the SDK batch is a full List.
	 */
	public boolean add( Request request )
	{
		return requests.add( request );
	}

	public void addCallback( Callback callback )
	{
		callbacks.add( callback );
	}
}
