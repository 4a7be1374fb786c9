/*
 * Keeps a static list of open append-only log files so several holders can share one, with a
 * reference count deciding when the stream is closed. append opens the stream lazily, creating the
 * file if needed, and writes each text as UTF-8, flushing at once. doClearFile truncates a file
 * either directly or through the matching live streams.
 */
package com.callelin.roboremofree;

import com.callelin.vbfile.UniFile;
import com.callelin.vbutil.VBLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileLog
{
	/**
	 * Null until the first log is constructed; doClearFile uses that null to decide whether to
	 * truncate the file directly.
	 */
	private static Vector<FileLog> activeFileLogs;
	
	public UniFile file;
	public FileOutputStream fos;
	/**
	 * Number of holders sharing this log; close decrements it and releases the stream only when it
	 * reaches zero.
	 */
	private int loggerCount;
	
	// logging to file is disabled: no log is ever handed out
	public static FileLog get(UniFile file)
	{
		return null;
	}

	
	protected static void doClearFile(UniFile file) throws IOException
	{
		if(activeFileLogs==null)
		{
			if(file.exists())
			{
				FileOutputStream fos=file.getOutputStream();
				fos.getChannel().truncate(0);
				fos.close();
			}
			return;
		}

		int n=activeFileLogs.size();
		String uri=file.getAbsolutePathOrUri();
		for(int i=0;i<n;i++)
		{
			FileLog afl=activeFileLogs.get(i);
			// Truncating under the stream's lock keeps it from interleaving with an append's write
			// and flush.
			if(afl.file.getAbsolutePathOrUri().equals(uri))
				synchronized(afl.fos)
				{
					afl.fos.getChannel().truncate(0);
				}
		}
	}
		
	
	private FileLog(UniFile file)
	{
		this.file=file;
		loggerCount=1;
		
		if(activeFileLogs==null) activeFileLogs=new Vector<FileLog>();
		activeFileLogs.add(this);
	}
	
	
	public void close() throws IOException
	{
		if(loggerCount>0) loggerCount--;
		
		if(loggerCount==0)
		{
			if(fos!=null)
			{
				fos.flush();
				fos.close();
				fos=null;
			}
			activeFileLogs.remove(this);
		}
	}
	
	
	public boolean append(String text)
	{
		if(fos==null)
		{
			if(file==null) return false;

			if( ! file.exists() )
			{
				try{
					file.createNewFile();
				}catch(IOException e)
				{
					e.printStackTrace(System.err);
				}
			}
			
			// Checked again because createNewFile failures are only printed above; a file that is
			// still missing ends the call with an error dialog.
			if( ! file.exists() )
			{
				VBLog.log("file "+file.getAbsolutePathOrUri()+" still does not exist");
				
				VBWin.mainActivity.showError("log to file", "Error: can not access file \""+file.getReadablePath()+"\". Please open log to file settings and choose a file.");
				return false;
			}
			
			try
			{
				fos=file.getOutputStreamAppend();
			}catch(Exception e)
			{
				VBLog.log( e.toString() );
				VBWin.mainActivity.showError("log to file", "Error: \""+e.toString()+" Please open log to file settings and choose a file.");
				return false;
			}
		}
		
		synchronized(fos)
		{
			byte[] buf;
			try
			{
				buf=text.getBytes("UTF-8");
				fos.write(buf);
				fos.flush();
			}
			catch(Exception e)
			{
				e.printStackTrace(System.err);
				return false;
			}
		}
		
		return true;
	}
}
