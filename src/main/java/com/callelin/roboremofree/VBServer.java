/*
 * Listens on a TCP port for one client. start binds the port with address reuse and reports any
 * setup failure to onFailedToStart. It then keeps accepting until stop is called or a client
 * arrives, hands that socket to onClientConnected and closes the listener. startInNewThread runs
 * start on a new thread after delay milliseconds.
 */
package com.callelin.roboremofree;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract public class VBServer {

	private volatile boolean stopWaiting;
	private ServerSocket ser;
	
	abstract public void onClientConnected(Socket client);
	
	public void onFailedToStart(Exception e){}
	
	
	// vali on blokeeriv
	public void start(int serverPort){
		
		stopWaiting = false;
		
		try{
			ser = new ServerSocket();
			ser.setReuseAddress(true);
			ser.bind(new InetSocketAddress(serverPort));
			// The 100 ms accept timeout lets the loop recheck stopWaiting.
			ser.setSoTimeout(100);
		}catch(Exception e){
			// e.g. the port is taken: nothing to accept on
			try{ser.close();}catch(Exception e2){}
			onFailedToStart(e);
			return;
		}
		
		while(stopWaiting == false){
			try{
				Socket client = ser.accept();
				onClientConnected(client);
				// Only the first client is taken; the accepted socket is not closed here and stays
				// with the subclass.
				break;
			}catch(Exception e){}
		}
		
		try{ser.close();}catch(Exception e){}
		
		Log.d("ser","stopped waiting");
	}
	
	public void stop(){
		
		stopWaiting = true;		
	}
	
	
	public void startInNewThread(final int serverPort, final int delay){
		
		new Thread(){public void run(){
			
			try{Thread.sleep(delay);}catch(Exception e){}
			
			VBServer.this.start(serverPort);
		}}.start();
	}
	
}
