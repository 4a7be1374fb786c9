/*
 * Consumes a string from the front: each read returns a leading piece and keeps the text after one
 * separator character for the next call.
 */
package com.callelin.roboremofree;

public class StringParser
{//---------------------------------------------------------------------------
	
	private String st;

	//...........................................................................
	
	public StringParser(String param)
	{
		st = param;
	}//constructor

	//...........................................................................
	
	public int getInt()
	{
		// Reads up to the first space; e.g. "12 ab" yields 12 and leaves "ab". With no space,
		// indexOf returns -1 and substring throws.
		int i = Integer.parseInt(st.substring(0, st.indexOf(" ")));
		st = st.substring(st.indexOf(" ") + 1);
		return i;
	}//getInt()

	//...........................................................................

	public String getString(int length)
	{
		// Takes exactly length characters and drops the next one as a separator, e.g. getString(3)
		// on "abc def" returns "abc" and leaves "def".
		String s = st.substring(0, length);
		st = st.substring(length + 1);
		return s;
	}// getString()
	
	//...........................................................................
	
	public String getRemainingString()
	{
		return st;
	}//getRemainingString()
	
}// class StringParser
