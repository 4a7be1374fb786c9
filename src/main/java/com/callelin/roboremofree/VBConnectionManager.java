/*
 * Builds and opens the app's link to a remote device over Bluetooth RFCOMM, Bluetooth LE, TCP
 * client, TCP server, UDP or USB serial. A link starts either from menus reached through connect()
 * or from a connection string and type passed to connect(String,String). Each path gathers its
 * parameters through chained dialog windows and does its waiting or blocking work on short-lived
 * background threads. Each path ends by building a VBConnection whose callbacks install it as
 * MainActivity.con and show uiWin, or return to lastWin on failure or cancel. The static fields
 * carry state between these steps: the remote* fields hold a scripted Bluetooth target while the
 * adapter is being enabled, and the window fields record where each dialog returns. The connection
 * string each path hands to VBConnection has the same format that connect(String,String) parses
 * for that type.
 */
package com.callelin.roboremofree;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.callelin.usbdrivers.UsbSerialDevice;
import com.callelin.usbdrivers.VBUsb;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

public class VBConnectionManager {
	// note: uiWin is the window that we return to after successfully connecting
	static VBWin uiWin;
	/**
	 * Window shown again when a connection attempt fails, is cancelled or a Bluetooth dialog is
	 * dismissed; each interactive branch and connect(String,String) set it to the window that is
	 * current at that time.
	 */
	static VBWin lastWin;
	
	/**
	 * Shows the transport menu; picking an entry goes to onConnectionTypeSelected, and dismissing
	 * it (pos -1) returns to the window that was current when the menu opened.
	 */
	static public void connect() 
	{
		VBWin win=MainActivity.win;
		
		String ct[]={
				"Bluetooth (RFCOMM)",
				"Bluetooth (BLE)",
				"Internet (TCP)",
				"Internet (TCP Server)",
				"Internet (UDP)",
				"USB"
		};
		
		if (ct.length==1) {
			onConnectionTypeSelected(ct[0]);
		} else {
			new VBMenu("connect",ct) {
				public void onSelect(String value,int pos) {
					if (pos==-1) win.show();
					else onConnectionTypeSelected(value);
				}
			}.show();
		}
	}
	
	/**
	 * Dispatches on substrings of the menu label; the parentheses in "(TCP)" keep "Internet (TCP
	 * Server)" out of the client branch, because that label contains "(TCP " rather than "(TCP)".
	 */
	private static void onConnectionTypeSelected(String connType)
	{
		if (connType.contains("RFCOMM")) {
			lastWin=MainActivity.win;		
			// Clearing remoteBtAddr makes onBluetoothOn show the paired-device chooser instead of
			// reusing a target left by an earlier scripted connect.
			remoteBtAddr=null;
			bluetoothModeBLE=false;
			connectThroughBluetooth();
		}
		if (connType.contains("BLE")) {
			lastWin=MainActivity.win;
			remoteBtAddr=null;
			bluetoothModeBLE=true;
			connectThroughBluetooth();
		}
			
		if (connType.contains("(TCP)")) {
			lastWin=MainActivity.win;
			connectThroughInternet();
		}
		
		if (connType.contains("(TCP Server)")) {
			lastWin=MainActivity.win;
			startInternetServer();
		}
		
		if (connType.contains("(UDP)")) {
			lastWin=MainActivity.win;
			connectThroughInternetUDP();
		}

		if (connType.contains("USB")) {
			// A null baud makes connectThroughUsb ask for the baud rate instead of reusing one set
			// by a scripted connect.
			usbBaud=null;
			lastWin=MainActivity.win;
			connectThroughUsb();
		}
	}
	
	/**
	 * Cached adapter, filled lazily by instantiateBluetoothAdapterIfNeeded; it stays null when no
	 * BluetoothManager is available, which connectThroughBluetooth reports as a missing adapter.
	 */
	private static BluetoothAdapter mBluetoothAdapter;

	private static void instantiateBluetoothAdapterIfNeeded()
	{
		if (mBluetoothAdapter!=null) return;
		// Below API 18 the static default adapter is used; from 18 on the adapter comes from the
		// BluetoothManager system service.
		if (Build.VERSION.SDK_INT<18) {
			mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager mBluetoothManager=(BluetoothManager)VBWin.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager==null) return;
            mBluetoothAdapter=mBluetoothManager.getAdapter();
		}
	}
	
	/**
	 * Target of a scripted Bluetooth connect, stored by connect(String,String) and read by
	 * onBluetoothOn once the adapter is on; a null address means the user picks a paired device
	 * instead.
	 */
	private static String remoteBtAddr;
	private static String remoteBtPort;
	private static boolean remoteBtEnc;
	/**
	 * Selects BLE over RFCOMM, both for a device picked from the chooser and for the stored target
	 * in onBluetoothOn.
	 */
	private static boolean bluetoothModeBLE;
	private static String remoteBtServiceUUID;
	private static String remoteBtCharacTXUUID;
	private static String remoteBtCharacRXUUID;
	private static boolean remoteBtReliableWrite;
	private static boolean remoteBtReconnect;

	
	/**
	 * Checks for an adapter and, in BLE mode, for the LE system feature, then branches on the
	 * adapter state. When the adapter is on it goes straight to onBluetoothOn; when off it asks
	 * the user first; when turning on it polls until on; when turning off it waits for off and
	 * then asks.
	 */
	public static void connectThroughBluetooth()
	{
		instantiateBluetoothAdapterIfNeeded();
		
		if (mBluetoothAdapter==null) {
			new VBTextDisplay("error: local Bluetooth adapter not found") { public void onOk() { lastWin.show(); } }.show();
			return;
		}
		
		if (bluetoothModeBLE) {
			if (!hasBluetoothBLE()) {
				new VBTextDisplay("error: this Android device does not support Bluetooth Low Energy.") { public void onOk() { lastWin.show(); } }.show();
				return;
			}
		}
		
		int adapterState=mBluetoothAdapter.getState();
		if (adapterState==BluetoothAdapter.STATE_ON) {
			onBluetoothOn();
		} else if (adapterState==BluetoothAdapter.STATE_OFF) {
			onBluetoothOff();
		} else if (adapterState==BluetoothAdapter.STATE_TURNING_ON) {
			waitForBluetoothOn();
		} else {
			// wait until the adapter is fully off
			new VBTextDisplay("please wait...") { public void onOk() {} }.show();
			// Polls every 50 ms on a background thread until the adapter reports STATE_OFF, then
			// continues with the turn-on question.
			new Thread() { public void run() {
				do { try { sleep(50); } catch (Exception ex) {
				
				} } while (mBluetoothAdapter.getState()!=BluetoothAdapter.STATE_OFF);
				VBConnectionManager.onBluetoothOff();
			} }.start();
		}
	}
	
	private static void waitForBluetoothOn()
	{
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();
		new Thread() { public void run() {
			try {
				sleep(100);
			} catch (Exception e) { }
		
			// The poll runs on this thread. onBluetoothOn runs on the UI thread, which it needs
			// because it shows windows.
			do { try { Thread.sleep(50); } catch (Exception ex) {
			
			} } while (mBluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON);
			VBWin.mainActivity.runOnUiThread(new Runnable() { 
				public void run() {
					VBConnectionManager.onBluetoothOn();
				}
			});
		} }.start();
	}
	
	/**
	 * True only when the package manager reports the FEATURE_BLUETOOTH_LE system feature.
	 */
	public static boolean hasBluetoothBLE()
	{
		if (!VBWin.mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
        }
		return true;
	}
	
	/**
	 * Asks whether to enable Bluetooth: Yes enables it and waits, no shows an error, and
	 * dismissing the menu returns to lastWin.
	 */
	private static void onBluetoothOff()
	{
		// ask user if he wants to turn Bluetooth ON
		new VBMenu("turn Bluetooth ON ?",new String[]{"Yes","no"}) {
			public void onSelect(String value,int pos) {
				if (pos==-1) lastWin.show();
				if (pos==0) { // Yes
					turnBluetoothOn();
				}
				if (pos==1) { // no
					new VBTextDisplay("error: local Bluetooth adapter if OFF") { public void onOk() { lastWin.show(); } }.show();
				}
			}
		}.show();
	}
	
	/**
	 * Set to true when turnBluetoothOn asks the adapter to enable itself.
	 */
	public static boolean bluetoothWasOff;
	
	private static void turnBluetoothOn() 
	{
		bluetoothWasOff=true;
		// enable() only starts switching the adapter on, so the state is polled until STATE_ON
		// before connecting.
		mBluetoothAdapter.enable();
		waitForBluetoothOn();
	}
	
	/**
	 * Either connects straight to the stored scripted target or lists the paired devices for the
	 * user to choose from, each entry formed as name, newline, address.
	 */
	private static void onBluetoothOn() 
	{
		if (remoteBtAddr!=null) {
			if (bluetoothModeBLE) bleConnect(remoteBtAddr,remoteBtServiceUUID,remoteBtCharacTXUUID,remoteBtCharacRXUUID,remoteBtReliableWrite,remoteBtReconnect);
			else rfcommConnect(remoteBtAddr,remoteBtPort,remoteBtEnc);
			return;
		}
		
		lastWin.show();

		try {
			final Set<BluetoothDevice> devices;
			devices=mBluetoothAdapter.getBondedDevices();
			
			String da[];
			// A null bonded-device set yields an empty chooser.
			if (devices==null) da=new String[0];
			else {
				da=new String[devices.size()];
				for (int i=0;i<da.length;i++) {
					BluetoothDevice dev=(BluetoothDevice)devices.toArray()[i];
					String name=dev.getName();
					da[i]=name+"\n"+dev.getAddress();
				}
			}
			
			new ChooserInput("select device",null,da,0) {
				public void onOk(String value,int pos) {
					if (pos==-1) { lastWin.show(); return; }
					final String address=((BluetoothDevice)devices.toArray()[pos]).getAddress();
					// A device picked in BLE mode uses the fixed default service UUID with the
					// same characteristic for TX and RX, no reliable write and no reconnect; these
					// are the same defaults connect(String,String) applies to a bare BLE address.
					if (bluetoothModeBLE) bleConnect(address,"0000ffe0-0000-1000-8000-00805f9b34fb","0000ffe1-0000-1000-8000-00805f9b34fb","0000ffe1-0000-1000-8000-00805f9b34fb",false,false);
					else {
						SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
						// The RFCOMM port preference picks the mode by its prefix. "fix..." uses
						// channel 1, and "aut..." uses the UUID preference. Any other value asks
						// for channel 1 to 5, where menu position 2 becomes port "3".
						String port=prefs.getString("RFCOMM port","automatic");
						String uuid=prefs.getString("RFCOMM uuid","default");
						final boolean encr=prefs.getBoolean("RFCOMM encr",false);
						if (port.startsWith("fix")) {
							rfcommConnect(address,"1",encr);
						} else
						if (port.startsWith("aut")) {
							// first letter of the uuid setting selects the mode ("d" or "f")
							rfcommConnect(address,""+uuid.charAt(0),encr);
						} else {
							new VBMenu("select port",new String[]{"1","2","3","4","5"}) {
								public void onSelect(String value,int pos) {
									if (pos==-1) { lastWin.show(); return; }
									rfcommConnect(address,""+(pos+1),encr);
								}
							}.show();
						}
					}
				}
			}.show();			
		} catch (final Exception ex) { 
			// Any exception while listing devices is shown as text, and its OK leads back to
			// lastWin.
			new VBTextDisplay(ex.toString()) { public void onOk() { lastWin.show(); } }.show();
		}
	}
	
	/**
	 * Normalizes the address, then creates the socket on the UI thread according to port: "d" uses
	 * the Serial Port Profile UUID, "f" the first UUID cached for the device, and a number the
	 * RFCOMM channel through a reflective createRfcommSocket call. encr selects the secure or
	 * insecure variant in each case.
	 */
	public static void rfcommConnect(final String address0,final String port,final boolean encr)
	{
        String addr=address0;
        try {
            // A 12-character address gets a colon after every pair except the last, so
            // "001122aabbcc" becomes "00:11:22:aa:bb:cc" and then, in upper case,
            // "00:11:22:AA:BB:CC", the form getRemoteDevice accepts.
            if (addr.indexOf(":")==-1) addr=addr.replaceAll("(.{2})(?!$)", "$1:"); // xx:xx:xx:xx:...
            addr=addr.toUpperCase(Locale.US);
        } catch (Exception eb) {
            debug("ERROR CB2: "+eb.toString());
        }
        final String address=addr;

		// Connection string in the form connect(String,String) parses for rfcomm; for example,
		// encrypted channel 1 to 00:11:22:AA:BB:CC gives "e 001122AABBCC 1".
		String con=(encr?"e ":"")+address.replace(":", "")+" "+port;
		
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();
		new Thread() { public void run() {
			try {
				sleep(100);
			} catch (Exception e) { }
		
			// Socket creation runs on the UI thread so each failure can open its error window
			// directly and return.
			VBWin.mainActivity.runOnUiThread(new Runnable() { 
				public void run() {
					BluetoothSocket socket0=null;
					if (port.equals("d")) {
						try {
							final BluetoothDevice device;
							device=mBluetoothAdapter.getRemoteDevice(address);
							UUID uid=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
							if (encr) socket0=device.createRfcommSocketToServiceRecord(uid);
							else socket0=device.createInsecureRfcommSocketToServiceRecord(uid);
						} catch (final Exception ex) {
							String tried="\nfailed to create ";
							if (!encr) tried+="un";
							tried+="encrypted socket using default UUID";
							new VBTextDisplay(ex.toString()+tried) { 
								public void onOk() { lastWin.show(); } 
							}.show();
							return;
						}
					} else
					if (port.equals("f")) {
						Method method;
						try {
							// getUuids is looked up by reflection; if the lookup fails the attempt
							// ends with an error window.
							method=BluetoothDevice.class.getMethod("getUuids");
						} catch (Exception ex) {
							new VBTextDisplay("ERROR: can't find method getUuids") { 
								public void onOk() { lastWin.show(); } 
							}.show();
							return;
						}
						try {
							final BluetoothDevice device;
							device=mBluetoothAdapter.getRemoteDevice(address);
							// getUuids returns the UUIDs cached for the device; null means none
							// are cached, and otherwise the first entry is used.
							final ParcelUuid[] uuids=(ParcelUuid[])method.invoke(device);
							if (uuids==null) {
								new VBTextDisplay("ERROR: can't find UUID in cache") { 
									public void onOk() { lastWin.show(); } 
								}.show();
								return;
							}
							UUID uid=uuids[0].getUuid();
							if (encr) socket0=device.createRfcommSocketToServiceRecord(uid);
							else socket0=device.createInsecureRfcommSocketToServiceRecord(uid);
						} catch (final Exception ex) {
							String tried="\nfailed to create ";
							if (!encr) tried+="un";
							tried+="encrypted socket using first UUID";
							new VBTextDisplay(ex.toString()+tried) { 
								public void onOk() { lastWin.show(); } 
							}.show();
							return;
						}
					} else {
						try {
							final BluetoothDevice device;
							device=mBluetoothAdapter.getRemoteDevice(address);
							Method method;
							if (encr) method=device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
							else method=device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
							// A port that is not an integer makes parseInt throw, which ends in
							// the same error window as a failed socket creation.
							socket0=(BluetoothSocket)method.invoke(device, Integer.parseInt(port));
						} catch (final Exception ex) {
							String tried="\nfailed to create ";
							if (!encr) tried+="un";
							tried+="encrypted socket using port "+port;
							new VBTextDisplay(ex.toString()+tried) { 
								public void onOk() { lastWin.show(); } 
							}.show();
							return;
						}
					}
					
					// Connecting blocks, so it runs on its own thread. What it shows runs on the UI thread.
					final BluetoothSocket socket=socket0;
					new Thread() { public void run() {
						// try to connect up to 3 times
						String lastErr="";
						// Up to three attempts. A successful connect breaks out with cnt still
						// above zero, so cnt reaches zero only when all three connect calls threw;
						// lastErr then holds the last exception.
						int cnt=3;
						while (cnt>0) {
							try {
								Thread.sleep(100);
							} catch (Exception ex) { }
							// Discovery is cancelled before every attempt because a running
							// discovery slows down RFCOMM connections.
							mBluetoothAdapter.cancelDiscovery();
							try {
								Thread.sleep(100);
							} catch (Exception ex) { }
							try {
								socket.connect();
								break;
							} catch (Exception ex) { 
								lastErr=ex.toString();
							}
							cnt--;
						}
						if (cnt==0) {
							String tried="\nfailed to connect to ";
							if (!encr) tried+="un";
							tried+="encrypted socket using ";
							if (port.equals("d")) tried+="default UID";
							else if (port.equals("f")) tried+="first UUID";
							else tried+="port "+port;
							final String msg=lastErr+tried;
							VBWin.mainActivity.runOnUiThread(new Runnable() { public void run() {
								new VBTextDisplay(msg) { 
									public void onOk() { lastWin.show(); } 
								}.show();
							}});
							return;
						}

						try {
							Thread.sleep(200);
						} catch (Exception ex) { }
					
						// The connected socket and connection string are handed to VBConnection on
						// the UI thread; its onConnected installs it as MainActivity.con and shows
						// uiWin, while failure or cancel returns to lastWin.
						VBWin.mainActivity.runOnUiThread(new Runnable() { public void run() {
						new VBConnection(socket,con) {
							public void onConnected() {
								MainActivity.con=this;
								MainActivity.onConnected();
								VBConnectionManager.uiWin.show();
							}
							public void onFailedToConnect() {
								new VBTextDisplay("after connect\n"+lastError) { public void onOk() { VBConnectionManager.lastWin.show(); } }.show();
							}
							public void onCancel() {
								VBConnectionManager.lastWin.show();
							}
						};
						}});
					} }.start();
				}

			});
		} }.start();

	}
	
	/**
	 * Uses the same address normalization as rfcommConnect, then on the UI thread resolves the
	 * device and passes it to VBConnection with the service and characteristic UUIDs and the two
	 * flags.
	 */
	public static void bleConnect(final String address0,final String suuid,final String ctuuid,final String cruuid,final boolean reliableWrite,final boolean reconnect) 
	{
        String addr=address0;
        try {
            if (addr.indexOf(":")==-1) addr=addr.replaceAll("(.{2})(?!$)", "$1:"); // xx:xx:xx:xx:...
            addr=addr.toUpperCase(Locale.US);
        } catch (Exception eb) {
            debug("ERROR CB2: "+eb.toString());
        }
        final String address=addr;

		// Builds the six-token string that connect(String,String) parses for ble, for example
		// "001122AABBCC S T R 1 0", where S, T and R are the three UUIDs, reliable write is on and
		// reconnect is off.
		String con=address.replace(":", "")+" "+suuid+" "+ctuuid+" "+cruuid+" ";
		if (reliableWrite) con+="1"; else con+="0"; 
		con+=" ";
		if (reconnect) con+="1"; else con+="0"; 
		
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();

		final String connectionString=con;
		
		new Thread() { public void run() {
			try {
				sleep(100);
			} catch (Exception e) { }

			VBWin.mainActivity.runOnUiThread(new Runnable() { 
				public void run() {
					// A scripted address may hold characters that are no hex digits.
					final BluetoothDevice device;
					try {
						device=mBluetoothAdapter.getRemoteDevice(address);
					} catch (Exception ex) {
						new VBTextDisplay(ex.toString()) { public void onOk() { lastWin.show(); } }.show();
						return;
					}
					new VBConnection(device,suuid,ctuuid,cruuid,reliableWrite,reconnect,connectionString) {
						public void onConnected() {
							MainActivity.con=this;
							MainActivity.onConnected();
							VBConnectionManager.uiWin.show();
						}
						public void onFailedToConnect() {
							new VBTextDisplay("after connect\n"+lastError) { public void onOk() { VBConnectionManager.lastWin.show(); } }.show();
						}
						public void onCancel() {
							VBConnectionManager.lastWin.show();
						}
					};
				}
			});
		} }.start();
	}
	
	/**
	 * Window the Internet, USB and server-port choosers return to when dismissed; it also becomes
	 * winAfterSyntaxError once an entry is chosen.
	 */
	static VBWin btInternetMenuWin;
	
	public static void connectThroughInternet()
	{
		btInternetMenuWin=MainActivity.win;
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		String ipportData=prefs.getString("ipPortData","");
		String recent[]={"other"};
		if (ipportData.length()>0) {
			String split[]=ipportData.split("/");
			recent=new String[split.length+1];
			for (int i=0;i<split.length;i++) recent[i]=split[i];
			recent[recent.length-1]="other";
		}
		
		new ChooserInput("connect to ip:port",null,recent,0) { public void onOk(String msg,int pos) {
			if (pos==-1) {
				btInternetMenuWin.show();
			} else {
				winAfterSyntaxError=btInternetMenuWin;
				if (msg.equals("other")) {
					new StringInput("connect to ip:port",null,"") {
						public void onOk(String msg) {
							VBConnectionManager.onIpAndPortSelected(msg);
						}
					}.show();
				} else {
					VBConnectionManager.onIpAndPortSelected(msg);
				}
			}
		} }.show();
	}
	
	/**
	 * Same flow as connectThroughInternet, but with its own recent list under "ipPortDataUDP",
	 * ending in onIpAndPortSelectedUDP.
	 */
	public static void connectThroughInternetUDP()
	{
		btInternetMenuWin=MainActivity.win;
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		String ipportData=prefs.getString("ipPortDataUDP","");
		String recent[]={"other"};
		if (ipportData.length()>0) {
			String split[]=ipportData.split("/");
			recent=new String[split.length+1];
			for (int i=0;i<split.length;i++) recent[i]=split[i];
			recent[recent.length-1]="other";
		}
		
		new ChooserInput("connect to ip:port",null,recent,0) { public void onOk(String msg,int pos) {
			if (pos==-1) {
				btInternetMenuWin.show();
			} else {
				winAfterSyntaxError=btInternetMenuWin;
				if (msg.equals("other")) {
					new StringInput("connect to ip:port",null,"") {
						public void onOk(String msg) {
							VBConnectionManager.onIpAndPortSelectedUDP(msg);
						}
					}.show();
				} else {
					VBConnectionManager.onIpAndPortSelectedUDP(msg);
				}
			}
		} }.show();
	}
	
	public static void connectThroughUsb()
	{
		btInternetMenuWin=MainActivity.win;

		// check that the USB host API is available
		try {
			// Loading UsbManager by name detects whether the USB host API exists on this platform;
			// without it an error is shown over btInternetMenuWin.
			Class.forName("android.hardware.usb.UsbManager");
		} catch (ClassNotFoundException ex) {
			btInternetMenuWin.show();
			VBWin.mainActivity.showError("USB not supported","Sorry, but your phone/tablet does not have USB host API");
			return;
		}

		// A baud already set by connect(String,String) skips the chooser; a chosen value is stored
		// in usbBaud before connecting.
		if (usbBaud==null) {
			String bauds[]={"9600","19200","38400","57600","115200","230400","460800","576000","921600",
							"1200000","1500000","2000000","3000000"};
			new ChooserInput("select baudrate",null,bauds,0) { 
				public void onOk(String msg,int pos) {
					if (pos==-1) btInternetMenuWin.show();
					else {
						usbBaud=msg;
						onUsbBaudSelected();
					}
				}
			}.show();
		} else {
			onUsbBaudSelected();
		}
	}

	
	/**
	 * Baud rate as a decimal string, which is also the USB connection string; null means the user
	 * is asked.
	 */
	private static String usbBaud;
	
	/**
	 * Looks up the first USB serial device on a background thread and passes it with the baud
	 * string to VBConnection; if the lookup throws, usb stays null and VBConnection receives null.
	 */
	private static void onUsbBaudSelected() 
	{
		final String con=""+usbBaud;
		
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();
		new Thread() { public void run() {
			UsbSerialDevice usb=null;
			try {
				sleep(100);
				usb=VBUsb.getFirstUsbSerialDevice(VBWin.mainActivity);
			} catch (Exception e) {  }
			
			new VBConnection(usb,con) {
				public void onConnected() {
					MainActivity.con=this;
					MainActivity.onConnected();
					VBConnectionManager.uiWin.show();
				}
				public void onFailedToConnect() {
					new VBTextDisplay(lastError) { public void onOk() { VBConnectionManager.lastWin.show(); } }.show();
				}
				public void onCancel() {
				}
			};
		} }.start();
	}
		
	private static boolean ipSyntaxOk(String ip) {
		if (ip.replaceAll("\\d","").replaceAll("\\.","").length()>0) return false;
		if (ip.replaceAll("\\d","").length()!=3) return false;
		String split[]=ip.split("\\.");
		if (split.length!=4) return false;
		for (int i=0;i<split.length;i++) {
			String s=split[i];
			if (s.length()<1) return false;
			if (s.length()>3) return false;
			try {
				int n=Integer.parseInt(s);
				if (n<0) return false;
				if (n>255) return false;
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Window shown after the syntax error message; the choosers and connect(String,String) set it
	 * before any parsing that can fail.
	 */
	private static VBWin winAfterSyntaxError;
	
	private static void showSyntaxError()
	{
		new VBTextDisplay("syntax error.") { public void onOk() { winAfterSyntaxError.show(); } }.show();
	}
	
	/**
	 * Splits the input at its first colon into host and port; a missing colon or a port that is
	 * not an integer gives a syntax error. The entry is saved in the recent list, then the TCP
	 * socket is opened on a background thread.
	 */
	public static void onIpAndPortSelected(String s0)
	{
		final String con=new String(s0);

		int x=s0.indexOf(":");
		if (x==-1) {
			showSyntaxError();
			return;
		}
		
		final String ip=s0.substring(0,x);
		
		final int port;
		try {
			port=Integer.parseInt(s0.substring(x+1));
		} catch (Exception ex) {
			showSyntaxError();
			return;
		}
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		
		// Rebuilds the recent list with the new entry first, drops any older copy of it and keeps
		// at most 8 entries; for example, stored "a:1/b:2" plus input "b:2" gives "b:2/a:1".
		String ipportData=prefs.getString("ipPortData","");
		String recent="";
		
		if (ipportData.length()==0) {
			recent+=s0;
		}
		else {
			String split[]=ipportData.split("/");
			Vector<String>v=new Vector<String>();
			v.add(s0);
			for (int i=0;i<split.length;i++) {
				String t=split[i];
				if (t.equals(s0)) continue;
				v.add(t);
			}
			int len=v.size();
			if (len>8) len=8;
			for (int i=0;i<len;i++) {
				recent+=v.elementAt(i);
				if (i!=len-1) recent+="/";
			}
		}

		// commit() writes synchronously, so the entry is saved before the connect attempt starts.
		prefs.edit().putString("ipPortData",recent).commit(); // store ASAP
		
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();
		
		new Thread() { public void run() {
			try {
				sleep(100);
			} catch (Exception ex) { 
			
			}
			
			final Socket socket;
			
			try {
				socket=new Socket();
				// connect waits at most 5000 ms; any failure, including an unknown host, shows the
				// exception text and returns to lastWin.
				socket.connect(new InetSocketAddress(ip,port),5000); //5 seconds
			} catch (Exception e) { 
				new VBTextDisplay(e.toString()) { public void onOk() { lastWin.show(); } }.show();
				return;
			}
			
			new VBConnection(socket,con) {
				public void onConnected() {
					MainActivity.con=this;
					MainActivity.onConnected();
					VBConnectionManager.uiWin.show();
				}
				public void onFailedToConnect() {
					new VBTextDisplay(lastError) {
						public void onOk() { VBConnectionManager.lastWin.show(); }
					}.show();
				}
				public void onCancel() {
					VBConnectionManager.lastWin.show();
				}
			};
		} }.start();
	}
	
	/**
	 * UDP counterpart of onIpAndPortSelected with its own recent list. Instead of connecting, it
	 * prepares a receiving socket and a send packet on a background thread and passes them to
	 * VBConnection.
	 */
	static public void onIpAndPortSelectedUDP(String s0)
	{
		final String con=new String(s0);

		int x=s0.indexOf(":");
		if (x==-1) {
			showSyntaxError();
			return;
		}
		
		final String ip=s0.substring(0,x);
		
		final int port;
		try {
			port=Integer.parseInt(s0.substring(x+1));
		} catch (Exception ex) {
			showSyntaxError();
			return;
		}
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		
		String ipportData=prefs.getString("ipPortDataUDP","");
		String recent="";
		
		if (ipportData.length()==0) {
			recent+=s0;
		}
		else {
			String split[]=ipportData.split("/");
			Vector<String>v=new Vector<String>();
			v.add(s0);
			for (int i=0;i<split.length;i++) {
				String t=split[i];
				if (t.equals(s0)) continue;
				v.add(t);
			}
			int len=v.size();
			if (len>8) len=8;
			for (int i=0;i<len;i++) {
				recent+=v.elementAt(i);
				if (i!=len-1) recent+="/";
			}
		}
		
		prefs.edit().putString("ipPortDataUDP",recent).commit(); // store ASAP
		
		new VBTextDisplay("please wait...") { public void onOk() {} }.show();
		
		new Thread() { public void run() {
			try {
				sleep(100);
			} catch (Exception ex) { 
			
			}
			
			byte sendBuf[]=new byte[1];
			// 65507 bytes is the largest UDP payload over IPv4, so any IPv4 datagram fits in the
			// receive buffer.
			byte receiveBuf[]=new byte[65507];
			
			DatagramSocket receiveSocket;
			DatagramSocket sendSocket;
			DatagramPacket receivePack;
			DatagramPacket sendPack;
				
			try {
				// Datagrams are received on the same local port number that they are sent to on
				// the remote host; the 35 ms timeout keeps each receive call short.
				receiveSocket=new DatagramSocket(port); //listen to udp
				receiveSocket.setReuseAddress(true);
		
				InetAddress.getByName("localhost");
		
				receiveSocket.setSoTimeout(35);
		
				// The send socket is created unbound, and the send packet targets ip:port with a
				// one-byte buffer.
				sendSocket=new DatagramSocket(null);
		
				InetAddress addr=InetAddress.getByName(ip);
		
				receivePack=new DatagramPacket(receiveBuf,receiveBuf.length);
				sendPack=new DatagramPacket(sendBuf,sendBuf.length,addr,port);
			} catch (Exception e) { 
				VBWin.debug(e.toString());
				new VBTextDisplay(e.toString()) { public void onOk() { lastWin.show(); } }.show();
				return;
			}
			
			new VBConnection(receiveSocket,sendSocket,receivePack,sendPack,con) {
				public void onConnected() {
					MainActivity.con=this;
					MainActivity.onConnected();
					VBConnectionManager.uiWin.show();
				}
				public void onFailedToConnect() {
					new VBTextDisplay(lastError) {
						public void onOk() { VBConnectionManager.lastWin.show(); }
					}.show();
				}
				public void onCancel() {
					VBConnectionManager.lastWin.show();
				}
			};
		} }.start();
	}
	
	/**
	 * Entry point for a connection string plus type. It points all return windows at the current
	 * window, checks the string for that type and stores the parameters. It then joins the
	 * interactive flow at the step after the dialogs. An unknown type does nothing.
	 */
	public static void connect(String con0,String type)
	{
		if (MainActivity.win==null) {
			debug("ERROR C1: MainActivity.win==null");
			return;
		}
		
		winAfterSyntaxError=MainActivity.win;
		uiWin=MainActivity.win;
		lastWin=MainActivity.win;
		
		if (type.equals("tcp")) {
			// ip:port
			// port
			boolean serverMode=false; // by default
			try {
				Integer.parseInt(con0);
				serverMode=true;
			} catch (Exception ex) { }
			
			if (serverMode) onServerPortSelected(con0);
			else onIpAndPortSelected(con0);
			return;
		}

		if (type.equals("udp")) {
			// ip:port
			onIpAndPortSelectedUDP(con0);
			return;
		}

		if (type.equals("rfcomm")) {
			// hhhhhhhhhhhh port
			// e hhhhhhhhhhhh port   (encrypted)
			// port: number, d = default UUID, f = first UUID
			
			boolean enc=false;
			String addr;
			String port;
			String con=con0;
			
			// For example, "e 001122AABBCC 1" gives enc true, address "001122AABBCC" and port "1".
			if (con.startsWith("e ")) {
				con=con.substring(2);
				enc=true;
			}
			
			int x=con.indexOf(" ");
			if (x==-1) { showSyntaxError(); return; }
			
			port=con.substring(x+1);
			if (!port.equals("d")) {
				if (!port.equals("f")) {
					try {
						Integer.parseInt(port);
					} catch (Exception ex) { 
						showSyntaxError();
						return;
					}
				}
			}
						
			try {
				addr=con.substring(0,x);

				// Only the address length is checked here: 12 characters without colons, or 17
				// with them (six pairs plus five colons); an address with other characters is
				// reported later, when getRemoteDevice throws.
				if (addr.indexOf(":")==-1) {
					if (addr.length()!=12) {
						showSyntaxError();
						return;
					}
				} else {
					if (addr.length()!=17) {
						showSyntaxError();
						return;
					}
				}
				
				remoteBtPort=port;
				remoteBtAddr=addr;
				remoteBtEnc=enc;
			} catch (Exception ea) { 
				debug("ERROR CB1: "+ea.toString());
				return;			
			}
			
			bluetoothModeBLE=false;
			connectThroughBluetooth();
			return;
		}
				
		if (type.equals("ble")) {
			// hhhhhhhhhhhh
			// hhhhhhhhhhhh service-uuid characteristic-TX-uuid characteristic-RX-uuid reliable-write reconnect
			
			String bleAddr;
			String service="0000ffe0-0000-1000-8000-00805f9b34fb";
			String charTX="0000ffe1-0000-1000-8000-00805f9b34fb";
			String charRX="0000ffe1-0000-1000-8000-00805f9b34fb";
			String con=con0;
			boolean reliableWrite=false;
			boolean reconnect=false;
			
			try {
				
				// With no space, the whole string is the address and the defaults above apply;
				// otherwise exactly six space-separated tokens are required, and the last two
				// switch their flag on only when they equal 1. A flag that is not an integer is
				// caught below and reported through debug rather than as a syntax error.
				int x=con.indexOf(" ");
				if (x==-1) {
					bleAddr=con;
				} else {
					String split[]=con.split(Pattern.quote(" "));
					bleAddr=split[0];
					if (split.length!=6) {
						showSyntaxError();
						return;
					}
					service=split[1];
					charTX=split[2];
					charRX=split[3];
					
					int n=Integer.parseInt(split[4]);
					if (n==1) reliableWrite=true;
					
					n=Integer.parseInt(split[5]);
					if (n==1) reconnect=true;
				}
				
				if (bleAddr.indexOf(":")==-1) {
					if (bleAddr.length()!=12) {
						showSyntaxError();
						return;
					}
				} else {
					if (bleAddr.length()!=17) {
						showSyntaxError();
						return;
					}
				}

				remoteBtAddr=bleAddr;
				remoteBtServiceUUID=service;
				remoteBtCharacTXUUID=charTX;
				remoteBtCharacRXUUID=charRX;
				remoteBtReliableWrite=reliableWrite;
				remoteBtReconnect=reconnect;
			} catch (Exception ea) { 
				debug("ERROR CB1: "+ea.toString());
				return;			
			}
			
			bluetoothModeBLE=true;
			connectThroughBluetooth();
			return;
		}
		
		if (type.equals("usb")) {
			// The baud string must parse as an integer, so "115200" is accepted and "fast" is a
			// syntax error.
			usbBaud=""+con0;
			try {
				Integer.parseInt(usbBaud);
			} catch (Exception ex) { 
				showSyntaxError();
				return;
			}			
			onUsbBaudSelected();
			return;
		}
	}
	
	/**
	 * Shows s in a text window whose OK returns to lastWin.
	 */
	private static void debug(String s)
	{
		new VBTextDisplay(s) { public void onOk() { VBConnectionManager.lastWin.show(); } }.show();
	}

	/**
	 * Parses the port and saves it first in the recent server-port list, with the same rules as
	 * the ip:port lists (no duplicates, at most 8). It then hands the port to VBConnection without
	 * starting a background thread of its own.
	 */
	static public void onServerPortSelected(String s0)
	{
		final String con=new String(s0);
		
		final int port;
		try {
			port=Integer.parseInt(s0);
		} catch (Exception ex) {
			showSyntaxError();
			return;
		}
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		
		String data=prefs.getString("serverPortData","");
		String recent="";
		
		if (data.length()==0) {
			recent+=s0;
		}
		else {
			String split[]=data.split("/");
			Vector<String>v=new Vector<String>();
			v.add(s0);
			for (int i=0;i<split.length;i++) {
				String t=split[i];
				if (t.equals(s0)) continue;
				v.add(t);
			}
			int len=v.size();
			if (len>8) len=8;
			for (int i=0;i<len;i++) {
				recent+=v.elementAt(i);
				if (i!=len-1) recent+="/";
			}
		}

		prefs.edit().putString("serverPortData",recent).commit(); // store ASAP

		new VBConnection(port,true,con) {
			public void onConnected() {
				MainActivity.con=this;
				MainActivity.onConnected();
				VBConnectionManager.uiWin.show();
			}
			public void onFailedToConnect() {
				new VBTextDisplay(lastError) {
					public void onOk() { VBConnectionManager.lastWin.show(); }
				}.show();
			}
			public void onCancel() {
				VBConnectionManager.lastWin.show();
			}
		};	
	}
	
	/**
	 * @see VBConnectionManager#connect()
	 */
	static public void startInternetServer()
	{
		// Lists stored listen ports plus "other", as connectThroughInternet does, and passes the
		// chosen or typed port to onServerPortSelected.
		btInternetMenuWin=MainActivity.win;
		
		SharedPreferences prefs=VBWin.mainActivity.getPreferences(Context.MODE_PRIVATE);
		String serverPortData=prefs.getString("serverPortData","");
		String recent[]={"other"};
		if (serverPortData.length()>0) {
			String split[]=serverPortData.split("/");
			recent=new String[split.length+1];
			for (int i=0;i<split.length;i++) recent[i]=split[i];
			recent[recent.length-1]="other";
		}
		
		new ChooserInput("listen on port",null,recent,0) { public void onOk(String msg,int pos) {
			if (pos==-1) {
				btInternetMenuWin.show();
			} else {
				winAfterSyntaxError=btInternetMenuWin;
				if (msg.equals("other")) {
					new StringInput("listen on port",null,"") {
						public void onOk(String msg) {
							VBConnectionManager.onServerPortSelected(msg);
						}
					}.show();
				} else {
					VBConnectionManager.onServerPortSelected(msg);
				}
			}
		} }.show();
	}
}
