/*
 * Holds the flags, width, precision, length and conversion letter of one printf-style conversion,
 * with "i" stored as "d".
 */
package com.callelin.roboremofree;

class Specifier2
{//---------------------------------------------------------------------------

	public String sFlags;
	public String sWidth;
	public String sPrecision;
	public String sLength;
	public String sSpecifier;
	
	public boolean isFloat;
	
	//...........................................................................
	
	public Specifier2(String sFlags, String sWidth, String sPrecision, String sLength, String sSpecifier)
	{
		if(sSpecifier.equals( "i" ))
		{// "i" is mapped to the equivalent "d" conversion
			sSpecifier = "d";
		}//if

		// Only the seven letters e, E, f, g, G, a and A mark the conversion as floating point;
		// anything else keeps isFloat at its default false.
		if
		(
			   sSpecifier.equals("e")
			|| sSpecifier.equals("E")
			
			|| sSpecifier.equals("f")
			
			|| sSpecifier.equals("g")
			|| sSpecifier.equals("G")
			
			|| sSpecifier.equals("a")
			|| sSpecifier.equals("A")
		)
		{
			isFloat = true;
		}// if
		
		this.sFlags = sFlags;
		this.sWidth = sWidth;
		this.sPrecision = sPrecision;
		this.sLength = sLength;
		this.sSpecifier = sSpecifier;
	}//constructor
	
	//...........................................................................
	
};// class Specifier2
