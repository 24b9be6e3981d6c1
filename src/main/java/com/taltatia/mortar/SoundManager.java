/*
 * Builds one shared SoundPool when the class loads, allowing up to eight sounds at once with game
 * usage. AutoPause and AutoResume pause and resume all of its active streams together.
 */
package com.taltatia.mortar;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The Java audio path: the sound pool that plays the game's sounds when OpenSL ES is not used.
 */
public class SoundManager
{
	private static final SoundPool s_soundPool = new SoundPool.Builder()
			.setMaxStreams( 8 )
			.setAudioAttributes( new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_GAME ).build() )
			.build();

	public static void AutoPause()
	{
		s_soundPool.autoPause();
	}

	public static void AutoResume()
	{
		s_soundPool.autoResume();
	}
}
