/*
 * Takes the string extra "referrer" from a received broadcast and, when it is non-null and
 * non-empty, writes it into installedViaCampaign.txt inside an engine folder under the app's files
 * directory. If getFilesDir() returns null or the folder can neither be found nor made, the same
 * layout is built from the application's dataDir instead. An IOException is logged and swallowed,
 * so the broadcast never fails.
 */
package com.taltatia.mortar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreIntentReceiver extends BroadcastReceiver
{

	private static final String PLAY_STORE_REFERRER_KEY = "referrer";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String referrer = intent.getStringExtra( PLAY_STORE_REFERRER_KEY );
		if ( ( referrer != null ) && ( !referrer.isEmpty() ) )
		{
			Log.i("taltatia.Mortar", "StoreIntentReceiver: " + referrer);
			try
			{
				// Get App Info
				ApplicationInfo app_info = context.getApplicationInfo();

				// Ensure storage space
				String sMarkerFile;
				String sFileFolder;

				File file_dir = context.getFilesDir();

				if ((file_dir != null) && (file_dir.exists() || file_dir.mkdirs()))
				{
					sMarkerFile = file_dir.getAbsolutePath() + "/engine/" + "installedViaCampaign.txt";
					sFileFolder = file_dir.getAbsolutePath() + "/engine";

				}
				else
				{
					sMarkerFile = app_info.dataDir + "/files/engine/" + "installedViaCampaign.txt";
					sFileFolder = app_info.dataDir + "/files/engine";
				}

				// construct the directory
				// will fail silently if it already exists.
				File fileFolder = new File( sFileFolder );

				if ( !fileFolder.exists() )
				{
					try
					{
						fileFolder.mkdir();
					}
					catch ( SecurityException s_ex )
					{
						Log.i("taltatia.Mortar", "Failed to create directory: " + s_ex);
					} // End Catch
				} // End If


				File markerFile = new File(sMarkerFile);
				// Opening the stream without the append flag creates the file or truncates it, so
				// each broadcast replaces any earlier referrer.
				FileOutputStream fop = new FileOutputStream( markerFile );
				if ( !markerFile.exists() )
				{
					markerFile.createNewFile();
				}

				// getBytes() with no argument encodes using the platform's default charset.
				byte[] contentInBytes = referrer.getBytes();
				try
				{
					fop.write(contentInBytes);
				}
				finally
				{
					fop.close();
				}
			}
			catch (IOException e)
			{
				Log.i("taltatia.Mortar", "StoreIntentReceiver:onReceive failed: " + e.getMessage());
			}
		}
	}
}
