/*
 * Holds the parts of one printf-style conversion as strings, maps "i" to "d" and records in
 * isFloat whether the conversion is a floating-point one.
 */
package com.callelin.roboremofree;

class Specifier
{//---------------------------------------------------------------------------

	public String sFlags;
	public String sWidth;
	public String sPrecision;
	public String sLength;
	public String sSpecifier;
	
	public boolean isFloat;
	
	//...........................................................................
	
	public Specifier(String sFlags, String sWidth, String sPrecision, String sLength, String sSpecifier)
	{
		if(sSpecifier.equals( "i" ))
		{// "i" is mapped to the equivalent "d" conversion
			sSpecifier = "d";
		}//if

		// isFloat is set only for e, E, f, g, G, a and A; any other conversion, including "d"
		// after the mapping, leaves it false.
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
	
};// class Specifier
