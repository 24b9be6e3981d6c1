package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphServer;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3 WebDialog (feed and app requests). It is a real dialog showing
 * the dialog's fields with a Send/Post button (android.R.id.button1) and a Cancel button
 * (android.R.id.button2). Send or post hands the fields to GraphServer and completes with its
 * answer or error; Cancel, Back or any other cancel completes with a
 * FacebookOperationCanceledException. The listener is called once, on the main thread.
 */
public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete( Bundle values, FacebookException error );
	}

	public static class Builder
	{
		private final Context mContext;
		private final Session mSession;
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public Builder( Context context, Session session, String action, Bundle parameters )
		{
			// No session check is made here, while the SDK builder throws FacebookException for a
			// session that is not open; here a bad session fails only on send, through
			// GraphServer.
			mContext = context;
			mSession = session;
			mAction = action;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener( OnCompleteListener listener )
		{
			mListener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog( mContext, mSession, mAction, mParameters, mListener );
		}
	}

	public static class RequestsDialogBuilder extends Builder
	{
		public RequestsDialogBuilder( Context context, Session session, Bundle parameters )
		{
			super( context, session, "apprequests", parameters );
		}
	}

	private final Session mSession;
	private final String mAction;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;
	private boolean mCompleted = false;

	private WebDialog( Context context, Session session, String action, Bundle parameters, OnCompleteListener listener )
	{
		super( context );
		mSession = session;
		mAction = action;
		mParameters = parameters;
		mListener = listener;

		LinearLayout page = new LinearLayout( context );
		page.setOrientation( LinearLayout.VERTICAL );
		for ( String key : parameters.keySet() )
		{
			TextView field = new TextView( context );
			field.setText( key + ": " + parameters.getString( key ) );
			page.addView( field );
		}
		Button send = new Button( context );
		send.setId( android.R.id.button1 );
		send.setText( "feed".equals( action ) ? "Post" : "Send" );
		send.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				send();
			}
		} );
		page.addView( send );
		Button cancel = new Button( context );
		cancel.setId( android.R.id.button2 );
		cancel.setText( "Cancel" );
		cancel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				cancel();
			}
		} );
		page.addView( cancel );
		setContentView( page );
		setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			public void onCancel( DialogInterface dialog )
			{
				complete( null, new FacebookOperationCanceledException( "User canceled the dialog." ) );
			}
		} );
	}

	/** The dialog's action ("feed" or "apprequests") and the fields it shows. */
	public String getAction()
	{
		return mAction;
	}

	/**
	 * getAction and getParameters are not part of the SDK's WebDialog.
	 */
	public Bundle getParameters()
	{
		return mParameters;
	}

	private void send()
	{
		Bundle values = null;
		FacebookException error = null;
		try
		{
			values = GraphServer.dialog( mSession, mAction, mParameters );
		}
		catch ( FacebookException e )
		{
			error = e;
		}
		dismiss();
		complete( values, error );
	}

	private void complete( Bundle values, FacebookException error )
	{
		if ( !mCompleted && mListener != null )
		{
			mCompleted = true;
			mListener.onComplete( values, error );
		}
	}
}
