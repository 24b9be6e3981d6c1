/*
 * Runs the game under Robolectric against a fake GraphServer and checks what FacebookAndroid and
 * the Facebook social and deep-link services report to the recording Engine. Each test resets the
 * engine log, the server and the Facebook state, then launches the game. Dialog tests read the
 * latest WebDialog's action and parameters, answer it by clicking one of its buttons, and then
 * compare the result codes the engine received. GraphServer's login answer and token revocation
 * set up the failure paths before a call is made.
 */
package com.taltatia.bricknet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.GraphServer;
import com.facebook.GraphServer.LoginAnswer;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith( RobolectricTestRunner.class )
public class FacebookTest
{
	/**
	 * Request data whose action_type, object_id and level come back in ProcessedRequestNative as
	 * "send, life, 3".
	 */
	private static final String DATA = "{\"action_type\":\"send\",\"object_id\":\"life\",\"level\":\"3\"}";

	@Before
	public void setUp()
	{
		Engine.reset();
		GraphServer.reset();
		// Called before launch so each test starts from FacebookAndroid's destroyed state.
		FacebookAndroid.Destroy();
		StartGame.launch( StartGame.launchIntent( null, null ), 3 );
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static WebDialog dialog()
	{
		// The latest dialog shown anywhere; the cast fails if it is not a Facebook WebDialog.
		return (WebDialog)ShadowDialog.getLatestDialog();
	}

	private static String fields()
	{
		Bundle shown = dialog().getParameters();
		// Sorted so the string has a fixed order, such as feed{caption=cap, description=desc,
		// ...}.
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for ( String key : shown.keySet() )
		{
			sorted.put( key, shown.getString( key ) );
		}
		return dialog().getAction() + sorted;
	}

	private static void press( int button )
	{
		// Clicks, then idles so the result reaches the engine before the next assertion.
		dialog().findViewById( button ).performClick();
		idle();
	}

	@Test
	public void loginAndSessionInfo()
	{
		// Until Initialize the id comes from the engine; the engine is asked once, and afterwards
		// the id passed in is used.
		Engine.applicationId = "engine-app";
		assertEquals( "engine-app", FacebookAndroid.GetApplicationId() );
		FacebookAndroid.Initialize( "123" );
		idle();
		assertEquals( "123", FacebookAndroid.GetApplicationId() );
		assertEquals( 1, Engine.calls( "GetApplicationIdNative" ).size() );

		// Before login this records the first session info, all null.
		FacebookAndroid.RequestCurrentSessionInfo();
		// The next token lasts an hour, so GetExpiresIn reads a little under 3600 seconds.
		GraphServer.tokenSeconds = 3600;
		FacebookAndroid.Login();
		idle();
		// A null message means the login succeeded.
		assertEquals( asList( "LoginFinishedNative(null)" ), Engine.calls( "LoginFinishedNative" ) );
		String token = Session.getActiveSession().getAccessToken();
		assertTrue( FacebookAndroid.HasToken() );
		assertEquals( token, FacebookAndroid.GetToken() );
		assertTrue( FacebookAndroid.GetExpiresIn() > 3590 && FacebookAndroid.GetExpiresIn() <= 3600 );

		FacebookAndroid.GetUserDetails();
		// Logged in, this records the user id, the token and the seconds left, which the pattern
		// below accepts from 3500 to 3699.
		FacebookAndroid.RequestCurrentSessionInfo();
		idle();
		assertEquals( asList( "GotUserDetailsNative(Alex Player, 4242)" ), Engine.calls( "GotUserDetailsNative" ) );
		// clearing closes the session: the login callback swallows that change, and no token or session info remains
		FacebookAndroid.ClearCache();
		idle();
		assertFalse( FacebookAndroid.HasToken() );
		assertNull( FacebookAndroid.GetToken() );
		FacebookAndroid.RequestCurrentSessionInfo();
		idle();
		List<String> info = Engine.calls( "GotCurrentSessionInfoNative" );
		// Three infos: before login, while logged in, and after clearing, the last matching the
		// first.
		assertEquals( 3, info.size() );
		assertEquals( "GotCurrentSessionInfoNative(null, null, null)", info.get( 0 ) );
		assertTrue( info.get( 1 ), info.get( 1 ).matches( "GotCurrentSessionInfoNative\\(4242, " + token + ", 3[56]\\d\\d\\)" ) );
		assertEquals( info.get( 0 ), info.get( 2 ) );
		assertEquals( 1, Engine.calls( "LoginFinishedNative" ).size() );
		FacebookAndroid.Login();
		idle();
		assertEquals( Session.getActiveSession().getAccessToken(), FacebookAndroid.GetToken() );
		// A login after clearing gets a new token.
		assertFalse( token.equals( FacebookAndroid.GetToken() ) );
	}

	@Test
	public void loginCancelledOrFailed()
	{
		FacebookAndroid.Initialize( "123" );
		GraphServer.loginAnswer = LoginAnswer.CANCEL;
		FacebookAndroid.Login();
		idle();
		GraphServer.loginAnswer = LoginAnswer.FAIL;
		FacebookAndroid.Login();
		idle();
		// A cancel and a failure each report their own message, and neither leaves a token.
		assertEquals( asList( "LoginFinishedNative(user cancelled)", "LoginFinishedNative(Log in failed.)" ), Engine.calls( "LoginFinishedNative" ) );
		assertFalse( FacebookAndroid.HasToken() );
	}

	@Test
	public void feedPost()
	{
		FacebookAndroid.Initialize( "123" );
		FacebookAndroid.FeedPost( "Beat it", "https://example.com/l", "https://example.com/p.png", "Level 3", "cap", "desc" );
		idle();
		assertTrue( dialog().isShowing() );
		// The post's six values appear under the feed dialog's field names.
		assertEquals( "feed{caption=cap, description=desc, link=https://example.com/l, message=Beat it, name=Level 3, picture=https://example.com/p.png}", fields() );
		press( android.R.id.button1 );
		// button1 on a feed dialog reports result 2.
		assertEquals( asList( "FeedPostResultNative(2)" ), Engine.calls( "FeedPostResultNative" ) );
	}

	@Test
	public void feedPostOutcomes()
	{
		FacebookAndroid.Initialize( "123" );
		// A failed login before the post reports 3 with no dialog; then button2 reports 1, and
		// button1 after the tokens are revoked reports 4.
		GraphServer.loginAnswer = LoginAnswer.FAIL;
		FacebookAndroid.FeedPost( "m", "l", "p", "n", "c", "d" );
		idle();
		GraphServer.loginAnswer = LoginAnswer.ACCEPT;
		FacebookAndroid.FeedPost( "m", "l", "p", "n", "c", "d" );
		idle();
		press( android.R.id.button2 );
		FacebookAndroid.FeedPost( "m", "l", "p", "n", "c", "d" );
		idle();
		GraphServer.revokeTokens();
		press( android.R.id.button1 );
		// the login's callback has ended: closing the session reports nothing more
		FacebookAndroid.ClearCache();
		idle();
		assertEquals( asList( "FeedPostResultNative(3)", "FeedPostResultNative(1)", "FeedPostResultNative(4)" ), Engine.calls( "FeedPostResultNative" ) );
	}

	private static void sendToTwoFriends()
	{
		FacebookAndroid.Initialize( "123" );
		// Sends to friends 11 and 22 with request id 77.
		FacebookSocialService.SendRequestToFriend( "11,22", "Lives", "Have one", DATA, "send", "life", 77 );
		idle();
		assertEquals( "apprequests{action_type=send, data=" + DATA + ", message=Have one, object_id=life, title=Lives, to=11,22}", fields() );
		press( android.R.id.button1 );
	}

	@Test
	public void appRequests()
	{
		sendToTwoFriends();
		// Result 2 for request 77, with both recipients and their count.
		assertEquals( asList( "RequestResultCallbackNative(2, 77, [11, 22], 2)" ), Engine.calls( "RequestResultCallbackNative" ) );
	}

	@Test
	public void requestParameterRulesAndOutcomes()
	{
		FacebookAndroid.Initialize( "123" );
		GraphServer.loginAnswer = LoginAnswer.FAIL;
		// A failed login reports (3, 1, null, 0) with no dialog.
		FacebookSocialService.SendRequestToFriend( "11", "t", "m", "d", "send", "life", 1 );
		idle();
		GraphServer.loginAnswer = LoginAnswer.ACCEPT;
		FacebookSocialService.SuggestRequestToFriends( "11,22", "t", "m", "d", "", "life", 2 );
		idle();
		// An empty action type drops both action_type and object_id, though an object id was
		// given.
		assertEquals( "apprequests{data=d, message=m, suggestions=11,22, title=t}", fields() );
		press( android.R.id.button2 );
		FacebookSocialService.SendFrictionlessRequestToFriend( "11", "t", "m", "d", "send", null, 3 );
		idle();
		// A null object id drops action_type as well; frictionless is added as 1.
		assertEquals( "apprequests{data=d, frictionless=1, message=m, title=t, to=11}", fields() );
		GraphServer.revokeTokens();
		// button1 after the tokens are revoked reports 0 for request 3.
		press( android.R.id.button1 );
		FacebookAndroid.ClearCache();
		idle();
		assertEquals( asList( "RequestResultCallbackNative(3, 1, null, 0)", "RequestResultCallbackNative(1, 2, null, 0)",
				"RequestResultCallbackNative(0, 3, null, 0)" ), Engine.calls( "RequestResultCallbackNative" ) );
	}

	@Test
	public void deepLinkedRequests()
	{
		sendToTwoFriends();
		// The two requests sendToTwoFriends created, one to each friend.
		List<String> ids = new ArrayList<String>( GraphServer.appRequestIds() );
		assertEquals( 2, ids.size() );
		// A request from the app itself to user 22, with the same data.
		String fromApp = GraphServer.sendAppRequest( "22", DATA );
		FacebookDeepLinkService.ProcessURLRequest( "22", "mortar://open?request_ids=" + ids.get( 0 ) + "," + ids.get( 1 ) + "," + fromApp );
		idle();
		// only the requests addressed to user 22 reach the engine, the app's own with no sender; all are deleted
		List<String> processed = Engine.calls( "ProcessedRequestNative" );
		assertEquals( 2, processed.size() );
		// Each call lists the field names, then their values, then a last number.
		String keys = "ProcessedRequestNative\\(\\[socialProviderId, socialProviderName, createdTime, actionType, actionObject, level\\], ";
		// createdTime is an ISO time at +0000, followed by the data's action, object and level.
		String rest = "\\d{4}-\\d\\d-\\d\\dT[\\d:]{8}\\+0000, send, life, 3\\], 6\\)";
		// The friend request comes with user 4242's id and name as sender.
		assertTrue( processed.get( 0 ), processed.get( 0 ).matches( keys + "\\[4242, Alex Player, " + rest ) );
		// The app's own request has empty sender fields.
		assertTrue( processed.get( 1 ), processed.get( 1 ).matches( keys + "\\[, , " + rest ) );
		assertEquals( asList( "FinishedProcessingRequestsNative()" ), Engine.calls( "FinishedProcessingRequestsNative" ) );
		// All three requests are deleted, including the one addressed to user 11.
		assertTrue( GraphServer.appRequestIds().isEmpty() );
	}

	@Test
	public void deepLinkWithoutIdsOrSession()
	{
		FacebookAndroid.Initialize( "123" );
		// A url without request_ids reaches the engine as nothing.
		FacebookDeepLinkService.ProcessURLRequest( "22", "mortar://open?level=3" );
		FacebookDeepLinkService.ProcessURLRequest( "22", "mortar://open?request_ids=1000_22" );
		idle();
		// Ids with no session only ask the engine once to renew authentication.
		assertEquals( asList( "NeedsAuthenticationRenewedNative()" ), Engine.calls( "NeedsAuthenticationRenewedNative" ) );
		assertTrue( Engine.calls( "ProcessedRequestNative" ).isEmpty() );
		assertTrue( Engine.calls( "FinishedProcessingRequestsNative" ).isEmpty() );
	}
}
