/*
 * Abstract UI item holding the fields for logging to a file.
 */
package com.callelin.roboremofree;

public abstract class FileLogableUiItem extends UiItem
{

	protected String logPrefix;
	protected boolean logToFile;
	protected String logFilePath;
	protected FileLog fileLog;
}
