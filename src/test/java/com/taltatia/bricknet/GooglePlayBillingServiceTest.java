/*
 * Tests the static GooglePlayBillingService API under Robolectric, against a fake PlayStore
 * installed on the device and an Engine that records each native callback as a string. Each test
 * clears the shared static state, launches the game activity through startBilling, then drives
 * purchases, display-cost queries and activity results. Results are checked by the exact text of
 * the recorded calls. Idling the main looper runs posted callbacks in place, while waitFor and the
 * sleep loops poll for work that finishes on other threads.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.taltatia.host.Engine;
import com.taltatia.host.PlayStore;
import com.taltatia.host.StartGame;
import com.taltatia.mortar.MortarGameActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class GooglePlayBillingServiceTest
{
	private ActivityController<MortarGameActivity> game;
	private PlayStore store;

	/**
	 * The service, Engine, reporter and conversion settings are static and live across tests, so
	 * each is reset here. failureAnswers depends on IsBillingSupported being false before any game
	 * starts, which only holds after Destroy.
	 */
	@Before
	public void setUp()
	{
		Engine.reset();
		AdWordsConversionReporter.reports.clear();
		GooglePlayBillingService.Destroy();
		GooglePlayBillingService.SetAdwordsConfig( null, null );
		GooglePlayBillingService.SetAdwordTrackingEnabled( false );
	}

	/** Starts the game with the store on the device (20 skus s0..s19 without s3 and s17, plus gem1 and gem2), or with none. */
	private void startBilling( boolean withStore )
	{
		if ( withStore )
		{
			StringBuilder products = new StringBuilder( "gem1=$0.99,gem2=$1.99" );
			for ( int i = 0; i < 20; ++i )
			{
				// For each i from 0 to 19 this appends ",s<i>=$1.<10+i>", so s0 costs $1.10 and
				// s14 costs $1.24. For s3 and s17 it appends nothing, so the store does not know
				// those skus.
				products.append( i == 3 || i == 17 ? "" : ",s" + i + "=$1." + ( 10 + i ) );
			}
			store = PlayStore.install( RuntimeEnvironment.getApplication(), products.toString() );
		}
		// A later test relies on billing being ready only once a game exists. The idle lets the
		// work posted by the launch run before the test calls the service.
		game = StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		idle();
	}

	private static void idle()
	{
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
	}

	/**
	 * Polls at most 500 times, 10 ms apart (about 5 s), until count calls are recorded. It returns
	 * whatever was recorded even when there are fewer, so the caller's size assertion is what
	 * reports a timeout.
	 */
	private static List<String> waitFor( String name, int count ) throws InterruptedException
	{
		for ( int i = 0; i < 500 && Engine.calls( name ).size() < count; ++i )
		{
			Thread.sleep( 10 );
		}
		return Engine.calls( name );
	}

	/**
	 * Group 1 captures the JSON object and group 2 captures the final argument of a recorded line.
	 * For "PurchaseResultNative(gem1, true, false, {...}, x)" it gives "{...}" and "x".
	 */
	private static final Pattern PURCHASE = Pattern.compile( "(\\{.*\\}), (\\S+)\\)$" );

	@Test
	public void purchaseIsPaidOnlyByTheTestThenConsumed() throws Exception
	{
		startBilling( true );
		assertTrue( GooglePlayBillingService.IsBillingSupported() );
		GooglePlayBillingService.SetAdwordsConfig( "555", "buy" );
		GooglePlayBillingService.SetAdwordTrackingEnabled( true );
		// Only the next purchase is paid; the later purchase of gem1 ends as a user cancel.
		store.payNext();
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem1", "dev" ) );
		idle();
		List<String> results = Engine.calls( "PurchaseResultNative" );
		assertEquals( 1, results.size() );
		assertTrue( results.get( 0 ), results.get( 0 ).startsWith( "PurchaseResultNative(gem1, true, false, {" ) );
		assertTrue( results.get( 0 ).contains( "\"developerPayload\":\"dev\"" ) );
		// Tracking was enabled before paying, so exactly one conversion is reported, carrying the
		// 555/buy config.
		assertEquals( "[555/buy 0.00 true]", AdWordsConversionReporter.reports.toString() );

		Matcher purchase = PURCHASE.matcher( results.get( 0 ) );
		assertTrue( purchase.find() );
		GooglePlayBillingService.ConsumeReceipt( purchase.group( 1 ), purchase.group( 2 ) );
		// Consumption finishes off the test thread, so this waits, for up to about 5 s, until the
		// store's owned list is empty.
		for ( int i = 0; i < 500 && !store.getPurchases( 3, "", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).isEmpty(); ++i )
		{
			Thread.sleep( 10 );
		}
		// consumed: the next purchase shows the screen again, and the user cancels
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem1", "dev" ) );
		idle();
		assertEquals( "PurchaseResultNative(gem1, false, true, null, null)", Engine.calls( "PurchaseResultNative" ).get( 1 ) );
		// The cancelled purchase adds no second conversion report.
		assertEquals( 1, AdWordsConversionReporter.reports.size() );
		assertTrue( Engine.calls( "OnShareFinished" ).isEmpty() );
	}

	@Test
	public void billingStartsAgainWithAGameCreatedAfterDestroy()
	{
		startBilling( true );
		// The store installed by the first startBilling stays on the device. Only the new game is
		// needed to bring billing back; the purchase then cancels because payNext was not called.
		game.pause().stop().destroy();
		startBilling( false );
		assertTrue( GooglePlayBillingService.IsBillingSupported() );
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem1", "dev" ) );
		idle();
		assertEquals( "[PurchaseResultNative(gem1, false, true, null, null)]", Engine.calls( "PurchaseResultNative" ).toString() );
	}

	@Test
	public void displayCostsComeInBatchesOfFifteen() throws Exception
	{
		startBilling( true );
		for ( int i = 0; i < 20; ++i )
		{
			GooglePlayBillingService.QueueGetDisplayCost( "s" + i );
		}
		GooglePlayBillingService.GetDisplayCosts();
		// Trace of the ordering: the first batch is s0..s14. Its 14 priced skus arrive first (s14
		// at index 13), then the unknown s3 with an empty cost at index 14. The second batch,
		// s15..s19, ends with s17 at index 19.
		List<String> costs = waitFor( "GotDisplayCostNative", 20 );
		assertEquals( 20, costs.size() );
		assertEquals( "GotDisplayCostNative(s0, $1.10)", costs.get( 0 ) );
		assertEquals( "GotDisplayCostNative(s14, $1.24)", costs.get( 13 ) );
		assertEquals( "GotDisplayCostNative(s3, )", costs.get( 14 ) );
		assertEquals( "GotDisplayCostNative(s15, $1.25)", costs.get( 15 ) );
		assertEquals( "GotDisplayCostNative(s17, )", costs.get( 19 ) );
	}

	@Test
	public void onePendingPurchaseAndStopFailsIt()
	{
		startBilling( true );
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem1", "a" ) );
		// A second purchase is refused while the first is still pending, and stopping the game
		// reports the pending one as failed with (false, false).
		assertFalse( GooglePlayBillingService.InitiatePurchase( "gem2", "b" ) );
		game.pause().stop();
		idle();
		assertEquals( "[PurchaseResultNative(gem1, false, false, null, null)]", Engine.calls( "PurchaseResultNative" ).toString() );
	}

	@Test
	public void purchaseResultParsing()
	{
		startBilling( true );
		// Columns are the activity result, the RESPONSE_CODE extra, the purchase JSON, and the
		// expected first three arguments. A purchaseState of 1 reports a cancel for the product
		// named in the data; truncated or missing JSON reports a failure.
		Object[][] answers = {
			{ Activity.RESULT_CANCELED, 1, null, "gem1, false, true" },
			{ Activity.RESULT_OK, 0, "{\"productId\":\"gem2\",\"purchaseState\":1,\"purchaseToken\":\"t\"}", "gem2, false, true" },
			{ Activity.RESULT_OK, 0, "{\"productId\":", "gem1, false, false" },
			{ Activity.RESULT_OK, 0, null, "gem1, false, false" } };
		for ( Object[] answer : answers )
		{
			// Clearing the calls makes each row's assertion see only its own result. The previous
			// row's purchase was already answered, so a new one can start.
			Engine.reset();
			GooglePlayBillingService.InitiatePurchase( "gem1", "p" );
			Intent data = new Intent().putExtra( "RESPONSE_CODE", (Integer)answer[1] ).putExtra( "INAPP_PURCHASE_DATA", (String)answer[2] );
			// Request code 1 is not the purchase code and adds no result; only the next call
			// produces the single recorded line.
			Shadows.shadowOf( game.get() ).callOnActivityResult( 1, (Integer)answer[0], data );
			Shadows.shadowOf( game.get() ).callOnActivityResult( GooglePlayBillingService.PURCHASE_REQUEST_CODE, (Integer)answer[0], data );
			assertEquals( "[PurchaseResultNative(" + answer[3] + ", null, null)]", Engine.calls( "PurchaseResultNative" ).toString() );
		}
	}

	@Test
	public void ownedItemsAreReportedInsteadOfANewPurchase()
	{
		startBilling( true );
		store.payNext();
		GooglePlayBillingService.InitiatePurchase( "gem1", "p" );
		idle();
		// gem1 is still owned because it was never consumed. Buying gem2 fails and reports the
		// owned gem1 receipt as unsolicited, while buying gem1 again repeats the first result word
		// for word.
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem2", "p" ) );
		assertTrue( GooglePlayBillingService.InitiatePurchase( "gem1", "p" ) );
		idle();
		List<String> results = Engine.calls( "PurchaseResultNative" );
		assertEquals( 3, results.size() );
		assertEquals( "PurchaseResultNative(gem2, false, false, null, null)", results.get( 1 ) );
		assertEquals( results.get( 0 ), results.get( 2 ) );
		List<String> receipts = Engine.calls( "UnsolicitedReceiptNative" );
		assertEquals( 1, receipts.size() );
		assertTrue( receipts.get( 0 ).startsWith( "UnsolicitedReceiptNative(gem2, true, {" ) );
		assertTrue( receipts.get( 0 ).contains( "\"productId\":\"gem1\"" ) );
	}

	@Test
	public void failureAnswers() throws Exception
	{
		// Before any game exists, a queued sku is answered at once with an empty cost; a null sku
		// is answered the same way.
		GooglePlayBillingService.QueueGetDisplayCost( "gem1" );
		assertFalse( GooglePlayBillingService.IsBillingSupported() );
		startBilling( false );
		GooglePlayBillingService.QueueGetDisplayCost( null );
		assertEquals( "[GotDisplayCostNative(gem1, ), GotDisplayCostNative(null, )]", Engine.calls( "GotDisplayCostNative" ).toString() );
		assertFalse( GooglePlayBillingService.IsBillingSupported() );
		assertFalse( GooglePlayBillingService.InitiatePurchase( "gem1", "p" ) );
		for ( int i = 0; i < 20; ++i )
		{
			GooglePlayBillingService.QueueGetDisplayCost( "s" + i );
		}
		GooglePlayBillingService.GetDisplayCosts();
		// With no store, all 20 queued skus are answered with an empty cost, 22 calls in all.
		List<String> costs = waitFor( "GotDisplayCostNative", 22 );
		assertEquals( 22, costs.size() );
		for ( String cost : costs )
		{
			assertTrue( cost, cost.endsWith( ", )" ) );
		}
	}
}
