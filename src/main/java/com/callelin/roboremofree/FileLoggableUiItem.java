/*
 * Gives a UI item optional logging to a file. The settings are stored and loaded with the item,
 * edited in a LogFileSettingsInput window, and applied by onSettingsChanged. start and stop obtain
 * and release the shared FileLog, and doLogToFile appends text while a log is held.
 */
package com.callelin.roboremofree;

import com.callelin.vbfile.FileManager;
import com.callelin.vbfile.UniFile;
import com.callelin.vbutil.VBDataStore;

import java.io.IOException;

public abstract class FileLoggableUiItem extends UiItem
{

	protected String logPrefix;
	protected boolean logToFile;
	protected String logFilePathOrUri;
	protected FileLog fileLog;


	
	protected void init()
	{
		// These defaults match the ones loadParams uses when keys are missing: no file and a
		// newline prefix.
		logFilePathOrUri="";
		logPrefix="\n";
	}
	
	
	
	public void storeParams(VBDataStore ds)
	{
		super.storeParams(ds);
		
		ds.putString("logFile", logFilePathOrUri);
		ds.putBoolean("logToFile", logToFile);
		ds.putString("logPrefix", logPrefix);
	}

	
	public void loadParams(VBDataStore ds)
	{
		super.loadParams(ds);
		
		logFilePathOrUri=ds.getString("logFile", "");
		logToFile=ds.getBoolean("logToFile", false);
		logPrefix=ds.getString("logPrefix", "\n");
		
		
		// drop a stored path that does not fit the current storage access mode
		if(logFilePathOrUri.startsWith("content://") && !FileManager.mustUseSAF())
		{
			logFilePathOrUri="";
		}
		else if(FileManager.mustUseSAF() && !logFilePathOrUri.startsWith("content://"))
		{
			logFilePathOrUri="";
		}
	}

	
	public void start()
	{
		if(logToFile)
		{
			UniFile file=new UniFile(VBWin.mainActivity, logFilePathOrUri, false);
			fileLog=FileLog.get(file);
		}
	}
	
	
	public void stop()
	{
		if(fileLog==null) return;
		try{
			fileLog.close();
		}catch(IOException e)
		{
			e.printStackTrace(System.err);
		}
		
		fileLog=null;
	}

	
	protected void onEditLogToFile(String itemTypeString)
	{
		if(VBWin.mainActivity.showOptionDisabledDialog(itemTypeString)) return;
		
		UniFile file=new UniFile(VBWin.mainActivity, logFilePathOrUri, false);
		
		new LogFileSettingsInput(itemTypeString, file, StringInput.toReadable(logPrefix), logToFile)
		{
			public void onOk(UniFile file, String prefix, boolean logEnabled)
			{
				onSettingsChanged(file,prefix,logEnabled);
				// After either choice, the window that was open before is shown again.
				FileLoggableUiItem.this.prevWin.show();
			}
			
			public void onCancel()
			{
				FileLoggableUiItem.this.prevWin.show();
			}
		} .show();
	}
	
	
	private void onSettingsChanged(UniFile file, String prefix, boolean logEnabled)
	{
		logToFile=logEnabled;
		logPrefix=StringInput.toWorking(prefix);

		if(file==null) logToFile=false;
		else if(file.getAbsolutePathOrUri()==null) logToFile=false;
		
		// Disabling logging, or having no file or path, releases the log but leaves the stored
		// path unchanged.
		if(!logToFile) 
		{
			stop();
			return;
		}
		// A different file must release the current log first, because startLogging returns at
		// once while fileLog is still set.
		if( !file.getAbsolutePathOrUri().equals(logFilePathOrUri) )
		{
			stop();
		}
		startLogging(file);
	}
	
	
	private void startLogging(UniFile file)
	{
		if(fileLog!=null) return;
		logFilePathOrUri=file.getAbsolutePathOrUri();
		fileLog=FileLog.get(file);
	}

	
	protected void doLogToFile(String text)
	{
		if(fileLog!=null)
		{
			boolean success=fileLog.append(text);
			
			// A failed append drops the log, so later calls skip writing until logging is set up
			// again.
			if(!success)
			{
				stop();
			}
		}
	}
}
