/*
 * Opens an RFCOMM Bluetooth connection and exposes its socket and 8192-byte buffered streams
 * through public fields. Connect checks the adapter and lets the user pick a paired device. When
 * the port is -1 it also asks for a channel from 1 to 60. It then calls connectToRemoteDevice,
 * which connects on a new thread and reports back on the UI thread. connectTo instead connects to
 * a given address on the caller's thread. Both paths create the socket via
 * createInsecureRfcommSocket, set connected and call onConnected; disconnect closes everything.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

public abstract class VBRfcomm {

	public BluetoothSocket bluetoothSocket;
	public BufferedInputStream is;
	public BufferedOutputStream os;
	public boolean connected = false;
	
	private BluetoothDevice remoteDevice;	
	
	// port == -1 means user have to select port number in a menu
	
	public void Connect(final Context context, final int port){

		bluetoothSocket = null;

		is = null;
		os = null;

		
		// check bluetooth support
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			(new AlertDialog.Builder(context)).setTitle("Bluetooth")
			.setMessage("bluetooth adapter not found")
			.setPositiveButton("Ok", null)
			.show();
			return;
		}

		// check if bluetooth on
		if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
			(new AlertDialog.Builder(context)).setTitle("Bluetooth")
			.setMessage("bluetooth must be turned on")
			.setPositiveButton("Ok", null)
			.show();
			return;
		}


		// select device
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("Select device");
		final Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		// Each entry shows the device name and address on two lines; with no paired devices the
		// menu is empty.
		int n = pairedDevices.size();
		String[] items = new String[n];
		for (int i = 0; i < n; i++) {
			BluetoothDevice bd = (BluetoothDevice) (pairedDevices.toArray())[i];
			items[i] = bd.getName() + "\n" + bd.getAddress();
		}
		ad.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				// remoteDevice must be set before connectToRemoteDevice runs, which is why both
				// connect calls come after this assignment.
				remoteDevice = (BluetoothDevice) (pairedDevices.toArray())[which];
				
				
				
				if(port == -1){

					// select rfcomm channel if not provided (port var == -1 means user must provide port number in menu)
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setTitle("Select channel");
					final String[] items = new String[60];
					for (int i = 0; i < items.length; i++) {
						items[i] = "" + (i + 1);
					}
					ad.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Rows are numbered from 0 and channels from 1, so the first row
							// connects on channel 1.
							connectToRemoteDevice(context, which+1);
						}
					});
					ad.create().show();	
					
				}else{
					
					connectToRemoteDevice(context, port);
					
				}
				
			}
		});

		ad.create().show();
	}
	
	
	
	
	
	public void connectTo(final Context context, final String address,final int rfcommChannel){

		// store socket object
		try {

			BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

			Class<?> clazz = bd.getClass();
			Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

			// createInsecureRfcommSocket(int) is looked up by reflection and invoked with the
			// channel as a boxed Integer.
			Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
			Object[] params = new Object[]{rfcommChannel};

			bluetoothSocket = (BluetoothSocket) m.invoke(bd, params);

			// connect blocks, and here it runs on the caller's thread; any exception goes to the
			// catch below.
			bluetoothSocket.connect();

			is = new BufferedInputStream(bluetoothSocket.getInputStream(), 8192);		
			os = new BufferedOutputStream(bluetoothSocket.getOutputStream(), 8192);

			// onConnected runs on the same thread that called connectTo.
			connected = true;
			onConnected();

		} catch (Exception e) {
			
			// On failure the socket is closed, the exception text is shown in a dialog and
			// connected keeps its previous value.
			if (bluetoothSocket != null) try { bluetoothSocket.close(); } catch (Exception e2) {}
			bluetoothSocket = null;

			(new AlertDialog.Builder(context)).setTitle("Connect")
			.setMessage(e.toString()).setPositiveButton("Ok", null).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
				}
			});


			return;
		}
			
	}

	
	/**
	 * Requires remoteDevice, which is set by the device menu in Connect. Returns at once;
	 * onConnected or the error follows on the UI thread.
	 */
	public void connectToRemoteDevice(final Context context, final int rfcommChannel) {
		
		// Connecting blocks, so it runs on its own thread. What it shows runs on the UI thread.
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() { public void run() {
		// store socket object
		try {

			Class<?> clazz = remoteDevice.getClass();
			Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

			Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
			Object[] params = new Object[]{rfcommChannel};

			bluetoothSocket = (BluetoothSocket) m.invoke(remoteDevice, params);

			// Streams are opened only after connect returns; an exception from the lookup, the
			// invoke, connect or the streams goes to the catch.
			bluetoothSocket.connect();
			is = new BufferedInputStream(bluetoothSocket.getInputStream(), 8192);		
			os = new BufferedOutputStream(bluetoothSocket.getOutputStream(), 8192);

			connected = true;
			// connected is set on this worker thread, while onConnected is posted to the main
			// looper.
			ui.post(new Runnable() { public void run() {
			onConnected();		
			}});

		} catch (final Exception e) {

			if (bluetoothSocket != null) try { bluetoothSocket.close(); } catch (Exception e2) {}
			bluetoothSocket = null;
			
			ui.post(new Runnable() { public void run() {
			(new AlertDialog.Builder(context)).setTitle("Connect")
			.setMessage(e.toString())
			.setPositiveButton("Ok", null)
			.show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
				}
			});
			}});
		}
		} }.start();
	}

	abstract public void onConnected();
	abstract public void onDisconnectRequest();
	
	public void disconnect(){

		// Each resource is set to null only when its close succeeds; a failing close leaves the
		// reference in place, and connected becomes false either way.
		if(is != null){
			try{is.close(); is = null;}catch(IOException ex){}
		}
		
		if(os != null){
			try{os.close(); os=null;}catch(IOException ex){}
		}
		
		if(bluetoothSocket != null){
			try{bluetoothSocket.close(); bluetoothSocket = null;}catch(IOException ex){}
		}

		connected = false;
	}

}
