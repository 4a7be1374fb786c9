/*
 * Reads the stored preferences once into public fields. Every boolean flag except rfcommEncrypted
 * is true whenever its key exists, whatever value is stored.
 */
package com.callelin.roboremofree;

import android.content.SharedPreferences;

public class AppSettings {
	
	public boolean lockAutoRotate;
	public boolean keepScreenOn;
	public boolean autoConnect;
	
	public boolean backDisabled; 
	public boolean menuDisabled;
	
	public String rfcommPortSelection; //"automatic" (default)
	public String rfcommUuidSelection; //"default" (default)
	public boolean rfcommEncrypted;
	
	public boolean editorBackUndo;
	public int globalCharDelay;
	
	
	
	public AppSettings(SharedPreferences settings){
		// Presence alone counts: a stored false under "ori" still sets lockAutoRotate, so only a
		// missing key leaves a flag false.
		if (settings.contains("ori")) lockAutoRotate = true;
		if (settings.contains("keepScreenOn")) keepScreenOn = true;
		if (settings.contains("autoconnect")) autoConnect = true;

		if (settings.contains("wConBackDis")) backDisabled = true;
		if (settings.contains("wConMenuDis")) menuDisabled = true;
		
		// Missing keys fall back to "automatic", "default", false and 0.
		rfcommPortSelection = settings.getString("RFCOMM port", "automatic");
		rfcommUuidSelection = settings.getString("RFCOMM uuid", "default");
		rfcommEncrypted = settings.getBoolean("RFCOMM encr", false);
		
		if (settings.contains("editorBackUndo")) editorBackUndo = true;
		globalCharDelay = settings.getInt("charDelay", 0);
	}
	
	
	
}
