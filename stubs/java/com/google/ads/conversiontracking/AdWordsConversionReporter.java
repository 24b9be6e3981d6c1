package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's AdWords conversion reporter (an ad service): it records each report as
 * "conversionId/label value repeatable".
 */
public class AdWordsConversionReporter
{
	public static final List<String> reports = new ArrayList<String>();

	public static synchronized void reportWithConversionId( Context context, String conversionId, String label, String value, boolean repeatable )
	{
		// Nothing is sent here, while the real reporter pings the ad service.
		reports.add( conversionId + "/" + label + " " + value + " " + repeatable );
	}
}
