// Stand-in for the Android support library's FileProvider (not on Maven Central): getUriForFile
// from the paths that the provider's manifest entry configures; the provider serves nothing.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider
{
	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	/**
	 * content://authority/name/path for a file under the files-path or cache-path root called
	 * name; IllegalArgumentException for a file under none of the provider's roots.
	 */
	public static Uri getUriForFile(Context context, String authority, File file)
	{
		PackageManager packageManager = context.getPackageManager();
		ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null)
		{
			throw new IllegalArgumentException("No provider for " + authority);
		}
		try
		{
			String path = file.getCanonicalPath();
			XmlResourceParser paths = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS);
			for (int type = paths.next(); type != XmlResourceParser.END_DOCUMENT; type = paths.next())
			{
				File base = null;
				// Only files-path and cache-path entries are read here, while the support
				// library's FileProvider also maps external-path roots, so a file under such a
				// root throws IllegalArgumentException here.
				if (type == XmlResourceParser.START_TAG && paths.getName().equals("files-path"))
				{
					base = context.getFilesDir();
				}
				else if (type == XmlResourceParser.START_TAG && paths.getName().equals("cache-path"))
				{
					base = context.getCacheDir();
				}
				String root = base == null ? null : new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
				if (root != null && path.startsWith(root + File.separator))
				{
					Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(paths.getAttributeValue(null, "name"));
					for (String segment : path.substring(root.length() + 1).split(File.separator))
					{
						uri.appendPath(segment);
					}
					return uri.build();
				}
			}
		}
		catch (IOException | XmlPullParserException e)
		{
			throw new IllegalArgumentException("Can't read the paths of " + authority, e);
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + file);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// query only throws here, while the library's FileProvider answers with the display name
		// and size of the file behind the URI.
		throw new UnsupportedOperationException("stand-in: getUriForFile only");
	}

	@Override
	public String getType(Uri uri)
	{
		throw new UnsupportedOperationException("stand-in: getUriForFile only");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("stand-in: getUriForFile only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("stand-in: getUriForFile only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("stand-in: getUriForFile only");
	}
}
