/*
 * Runs a Runnable repeatedly on a background thread, sleeping per milliseconds between runs, until
 * the volatile stop flag is seen; the thread sets threadStopped as it exits. restart starts the
 * task at once when it is stopped. Otherwise it requests a stop and lets a waiter thread poll
 * until the old loop ends before starting again.
 */
package com.callelin.roboremofree;

public class VBPeriodicTask {
	
	private Thread t = null;
	private Runnable r;
	private long per;
	private volatile boolean threadStopRequest;
	private volatile boolean threadStopped;
	// The latest restart's waiting thread. An earlier one, or one after stopTask, starts nothing.
	private Thread waiter = null;


	public VBPeriodicTask(Runnable r){
		this.r = r;

		threadStopped = true;
	}
	
	public void startTask(final long per){
		this.per = per;

		threadStopRequest = false;

		t = new Thread() {
			public void run() {

				while (threadStopRequest == false) {
					r.run();

					try {
						// per is reread on each pass, so a period set by a later startTask also
						// applies to a loop still running.
						Thread.sleep(VBPeriodicTask.this.per);
					} catch (Exception e) {
					}
				}
				
				threadStopped = true;
			}
		};
		t.start();

		threadStopped = false;
	}
	
	public synchronized void restart(final long per){

		if(threadStopped){
			waiter = null;
			startTask(per);
		}else {
			threadStopRequest = true;

			// wait for the running thread to finish, then start again
			waiter = new Thread(){ public void run() {
				while(threadStopped == false){
					try{Thread.sleep(VBPeriodicTask.this.per);}catch(Exception e){}				
				}
				
				synchronized(VBPeriodicTask.this){
					if(waiter == this){
						waiter = null;
						startTask(per);
					}
				}
				
			}};
			waiter.start();
		}
	}
	
	public synchronized void stopTask(){
		threadStopRequest = true;
		waiter = null;
	}
}
