package com.taltatia.mortar;

import android.content.Context;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Service for background APK expansion file download.
 */
public class ExpansionDownloaderService extends DownloaderService 
{
	// You must use the public key belonging to your publisher account
	@Override
	public String getPublicKey(Context context) 
	{		
		// Key comes from string resources, so each build can supply its own without code changes.
		return context.getResources().getString(R.string.mortar_google_play_license_key);
	}
	
	// You should also modify this salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public byte[] getSALT() 
	{ 
		// Returns the shared array itself; writing into it changes the salt for every caller.
		return SALT; 
	}

	@Override
	public String getAlarmReceiverClassName() 
	{
		return ExpansionDownloaderAlarmReceiver.class.getName(); 
	}

}
