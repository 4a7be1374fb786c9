/*
 * Refers to a slice of a byte array without copying it: the array plus an offset and a length;
 * byteAt(i) reads ba[offset+i].
 */
package com.callelin.roboremofree;

//wrapper
public class ByteArrayPart
{
	private byte[] ba;
	private int offset,len;
	
	public ByteArrayPart(byte[] ba, int offset, int len)
	{
		this.ba=ba;
		this.offset=offset;
		this.len=len;		
	}

	public byte[] getByteArray()
	{
		return ba;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public int getLen()
	{
		return len;
	}
	
	public byte byteAt(int i)
	{
		// The index is relative to offset and is not checked against len.
		return ba[offset+i];
	}
}
