/*
 * Turns any broadcast it receives into a start of ExpansionDownloaderService; the intent's action
 * and extras are ignored, so every delivery starts the service the same way.
 */
package com.taltatia.mortar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the expansion downloader's retry alarm and starts the download service.
 */
public class ExpansionDownloaderAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		context.startService( new Intent( context, ExpansionDownloaderService.class ) );
	}
}
