/*
 * Pauses and resumes game audio from two conditions: the app is paused or the screen is locked.
 * Audio goes through either the Java SoundManager or the native OpenSL calls, chosen by
 * GameManager.UsingOpenSL.
 */
package com.taltatia.mortar;

public class SoundStateManager
{
	private static boolean m_soundSystemPaused = false;
	private static boolean m_isPaused = false;
	private static boolean m_screenLocked = false;

	private static boolean ShouldBePaused()
	{
		return m_isPaused || m_screenLocked;
	}

	private static void UpdateState()
	{
		boolean shouldBePaused = ShouldBePaused();
		// The backend is called only on transitions. For example, after onPause and then
		// onRecieveScreenOff, onResume still leaves audio paused until onRecieveUserPresent.
		if ( shouldBePaused != m_soundSystemPaused )
		{
			m_soundSystemPaused = shouldBePaused;
			if ( m_soundSystemPaused )
			{
				if(!GameManager.UsingOpenSL)
				{
					SoundManager.AutoPause();
				}
				else
				{
					NativeGameLib.pauseAudioSL();
				}
			}
			else
			{
				if(!GameManager.UsingOpenSL)
				{
					SoundManager.AutoResume();
				}
				else
				{
					NativeGameLib.resumeAudioSL();
				}
			}
		}
	}

	public static void onTouch()
	{
		// A touch proves the app is visible and unlocked, so both flags are cleared.
		m_isPaused = false;
		m_screenLocked = false;
		UpdateState();
	}

	public static void onPause()
	{
		m_isPaused = true;
		UpdateState();
	}

	public static void onResume()
	{
		m_isPaused = false;
		UpdateState();
	}

	public static void onRecieveScreenOff()
	{
		m_screenLocked = true;
		UpdateState();
	}

	public static void onRecieveUserPresent()
	{
		m_screenLocked = false;
		UpdateState();
	}
}
