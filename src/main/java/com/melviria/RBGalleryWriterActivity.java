/*
 * Bridges native code to Android for saving pictures: it checks and requests the storage write
 * permission, passes the outcome back to native code along with the caller's userData, copies
 * files and asks the media scanner to index them. onCreate must run first, because it calls
 * PlatformInit and sets the activity field that checkWritePermission reads.
 */
package com.melviria;

import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RBGalleryWriterActivity extends RBNotificationsActivity
{
	// Constants
	private final static String TAG = "rb-app";
	static private final int PERMISSION_REQUEST_CODE = 300;
	static private final String writePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Token from the last requestWritePermission call; only one is held, so a second request
	 * before the result arrives replaces it.
	 */
	private long requestUserData;
	private RBGalleryWriterActivity activity;

	public boolean checkWritePermission()
	{
		return ContextCompat.checkSelfPermission(activity.getBaseContext(), writePermission) == PackageManager.PERMISSION_GRANTED;
	}

	public  void requestWritePermission(long userData)
	{
		requestUserData = userData;

		String[] permissions = new String[] { writePermission };
		ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_CODE:
				boolean granted = false;
				// An empty result array, as when the request is interrupted, counts as denied;
				// only the first entry matters since one permission is requested.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					granted = true;
				}

				ProcessPermissionResponse(granted, requestUserData);

				// Cleared once handed off, so a later result never carries an old token.
				requestUserData = 0;
				break;
		}
	}

	public boolean copyFile(String srcPath, String dstPath)
	{
		boolean done = false;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			File src = new File(srcPath);
			File dst = new File(dstPath);

			// Creates any missing destination folders, which FileOutputStream would otherwise fail
			// on.
			dst.getParentFile().mkdirs();

			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			byte []buf = new byte[1024];
			int n = 0;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			in.close();
			out.close();

			done = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes the streams on the failure path; after a normal close, closing again is
			// harmless and any error is ignored.
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}

		return done;
	}

	public void notifyNewPicture(String filePath)
	{
		MediaScannerConnection.scanFile(this,new String[]{filePath},null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PlatformInit(getClass());

		activity = this;
	}

	private native void PlatformInit(Class activityClass);

	private native void WriteLogMessage(String message);
	private native void ProcessPermissionResponse(boolean granted, long userData);
}
