/*
 * Collects Runnables and later runs them in append order on the calling thread; all three methods
 * synchronize on the queue, so appends from other threads wait while a batch runs.
 */
package com.callelin.roboremofree;

import java.util.Vector;

public class TaskQueue
{//---------------------------------------------------------------------------

	/**
	 * Null means empty; the list is created on the first append and dropped after runAll or reset.
	 */
	private Vector<Runnable> runnables;

	//...........................................................................

	public synchronized void append(Runnable runnable)
	{
		if(runnables == null)
			runnables = new Vector<Runnable>();

		runnables.add(runnable);		
	}// append()

	//...........................................................................

	public synchronized void runAll()
	{
		if(runnables != null)
		{
			int size = runnables.size();
			for(int i = 0; i < size; i++)
			{
				runnables.elementAt(i).run();
			}// for
			runnables = null;
		}// if
	}// runAll

	//...........................................................................

	public synchronized void reset()
	{
		runnables = null;
	}//reset

}// class TaskQueue
