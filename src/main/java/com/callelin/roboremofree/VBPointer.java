/*
 * Public fields for a pointer id and two x/y coordinate pairs.
 */
package com.callelin.roboremofree;

public class VBPointer {
	public float x;
	public float y;
	public float x0;
	public float y0;
	public int id;
}
