/*
 * A fixed-size ring of float samples: add writes at index and wraps to 0 at the end, so the newest
 * sample overwrites the oldest.
 */
package com.callelin.roboremofree;

public class CircularBuffer
{
	private int index;
	private float[] data;
	public float lastSample;

	public CircularBuffer(int len)
	{
		data=new float[len];
		index=0;
	}

	public void add(float sample)
	{
		data[index++]=sample;
		if(index>=data.length)
			index=0;

		lastSample=sample;
	}
	
	public void getLastSamples(int howMany, float[] dest)
	{
		int i;
		// Starts howMany slots behind the write position and reads oldest to newest; for example,
		// with length 8, index 3 and howMany 5, it reads slots 6, 7, 0, 1, 2.
		int idx=index+data.length-howMany;
		
		for(i=0;i<howMany;i++)
		{
			int idxx=idx+i;
			if(idxx>=data.length)
				idxx-=data.length;

			dest[i]=data[idxx];
		}
	}

	/**
	 * Copies from physical slot 0 upward, ignoring the write position, so the order is storage
	 * order, not time order.
	 */
	public void getSamples(int howMany, float[] dest)
	{
		for(int i=0;i<howMany;i++)
			dest[i]=data[i];
	}

	/**
	 * Zeroes the samples and the write position, but lastSample keeps its value.
	 */
	public void reset()
	{
		for(int i=0;i<data.length;i++)
			data[i]=0;

		index=0;
	}	
	
	public int getLen()
	{
		return data.length;
	}

	public float[] getData()
	{
		return data;
	}
}
