/*
 * Checks that the expansion downloader service is started both by a game launch and by an alarm
 * broadcast to ExpansionDownloaderAlarmReceiver. With the app's licence key empty, each run must
 * end with the licence refused and the service stopped by itself, and the package's OBB directory
 * must not be created. runDownloader runs the last started service and then clears the list, so
 * the second check sees only the alarm's start.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class ExpansionDownloadTest
{
	@Before
	public void setUp()
	{
		Engine.reset();
	}

	@Test
	public void gameStartAndAlarmStartServiceWhichIsRefusedItsLicence()
	{
		StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		Application app = RuntimeEnvironment.getApplication();
		assertEquals( "", app.getString( R.string.mortar_google_play_license_key ) );
		runDownloader( app );
		// EXTRA_ALARM_COUNT is set the way the system sets it on an alarm delivery.
		app.sendBroadcast( new Intent( app, ExpansionDownloaderAlarmReceiver.class ).putExtra( Intent.EXTRA_ALARM_COUNT, 1 ) );
		shadowOf( Looper.getMainLooper() ).idle();
		runDownloader( app );
		assertFalse( new File( Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() ).exists() );
	}

	/** The system runs the service started last: the expansion downloader, refused its licence. */
	private static void runDownloader( Application app )
	{
		List<Intent> services = shadowOf( app ).getAllStartedServices();
		Intent started = services.get( services.size() - 1 );
		assertEquals( ExpansionDownloaderService.class.getName(), started.getComponent().getClassName() );
		// The service is created and given one start command with flags 0 and start id 1.
		ExpansionDownloaderService service = Robolectric.buildService( ExpansionDownloaderService.class, started ).create().startCommand( 0, 1 ).get();
		assertEquals( DownloaderService.STATUS_LICENSE_REFUSED, service.getStatus() );
		assertTrue( shadowOf( service ).isStoppedBySelf() );
		// Without this, the next call could pick up an old start.
		shadowOf( app ).clearStartedServices();
	}
}
