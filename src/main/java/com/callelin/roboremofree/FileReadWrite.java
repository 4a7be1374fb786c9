/*
 * Reads and writes files on external storage and creates folders there, putting off work that
 * needs the write permission until the user grants it. When the permission is missing, saveFile
 * and mkdirIfMissing queue a task in onWritePermissionGrantedTQ and request the permission.
 * onRequestPermissionsResult runs the queue once the permission is granted. setCurrentActivity
 * must be called first, because every permission check, request and error message goes through
 * that static activity.
 */
package com.callelin.roboremofree;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileReadWrite
{

	private TaskQueue onWritePermissionGrantedTQ = new TaskQueue();
	private static MainActivity mainActivity;
	
	
	
	public static void setCurrentActivity(MainActivity ma)
	{
		mainActivity=ma;
	}
	
	
	public synchronized void resetQueue()
	{
		onWritePermissionGrantedTQ.reset();
	}

	
	
	public synchronized void mkdirIfMissing(String path)
	{
		File dir=new File(Environment.getExternalStorageDirectory(), path);
		if(!dir.exists())
		{
			if(hasWriteExternalStoragePermission())
			{
				if(!dir.mkdir())
				{
					mainActivity.showError("roboremo directory", "create error");
				}
			}
			else
			{
				onWritePermissionGrantedTQ.append(new Runnable() { public void run()
					{
						// Existence is checked again, because the folder may have been made
						// between queueing and the grant.
						if(!dir.exists())
						{
							if(!dir.mkdir())
							{
								mainActivity.showError("roboremo directory", "create error");
							}
						}
					}
				});

				requestWriteExternalStoragePermission();
			}
		}
	}
	
	
	/**
	 * Reads the whole file into fileData starting at offset uploadLength, so the array must have
	 * room for uploadLength plus the file size. Returns the size from available(), or 0 on any
	 * error. Without the permission it also returns 0, and it does not prompt.
	 */
	public synchronized int loadFile(String absPath, byte[] fileData, int uploadLength)
	{
		int status=0;
		
		if(hasWriteExternalStoragePermission())
		{
			File rf;
			FileInputStream fis;

			try
			{
				rf=new File(absPath);
				fis=new FileInputStream(rf);
				
				try
				{
					status=fis.available();
					fis.read(fileData,uploadLength,status);
				}
				finally
				{
					fis.close();
				}
			}
			catch(Exception e)
			{
				status=0;
				mainActivity.showError("file load error", e.toString());
			}
		}
		
		return status;
	}
	
	
	
	public void saveFileAfterWritePermissionGranted(String absPath, String text, String msg)
	{
		try
		{
			File wf=new File(absPath);
			// Opening without append overwrites any existing content.
			FileOutputStream fos=new FileOutputStream(wf);
			
			try
			{
				// The text is written as UTF-8, so every char reaches the file.
				fos.write(text.getBytes("UTF-8"));
				fos.flush();
			}
			finally
			{
				fos.close();
			}
			
			if(msg!=null && msg.length()>0) mainActivity.makeToast(msg);
		}
		catch(Exception e)
		{
			mainActivity.showError("file save error", e.toString());
		}
	}
	
	
	public void saveFile( final String absPath, final String content, final String toastString)
	{
		if(hasWriteExternalStoragePermission())
		{
			saveFileAfterWritePermissionGranted(absPath, content, toastString);
		}
		else
		{
			onWritePermissionGrantedTQ.append(new Runnable() { public void run()
				{
					saveFileAfterWritePermissionGranted(absPath, content, toastString);
				}
			});
			requestWriteExternalStoragePermission();
		}
	}

	
	
	public static boolean hasWriteExternalStoragePermission()
    {
		// Before Android 6.0 the permission is granted at install, so it is reported as held.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}		

	
	public static void requestWriteExternalStoragePermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}
	

	
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
	{
		// the result arrays are empty when the request was interrupted
		if(grantResult.length>0 && permission.length>0 && grantResult[0]==PackageManager.PERMISSION_GRANTED)
		{
			// Only the first entry is checked, matching the single permission that
			// requestWriteExternalStoragePermission asks for.
			if( permission[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				VBWin.debug("WRITE_EXTERNAL_STORAGE granted");
				
				if(onWritePermissionGrantedTQ!=null)
				{
					onWritePermissionGrantedTQ.runAll();
				}
			}
		}
	}

	
}
