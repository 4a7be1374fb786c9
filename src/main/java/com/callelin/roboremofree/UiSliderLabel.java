/*
 * Turns a slider label template into display text. setLabel looks for a marker "#*", "#+" or "#-"
 * followed by a number and an optional second "+", "-" or "*" step, and stores the text before the
 * marker, a multiplier, an offset, a decimal count and the trailing text. getLabel then prints
 * prefix, value*coef+offset with that many decimals, and suffix, or the prefix alone when no
 * marker was parsed. overWriteDecimalCount can replace the parsed decimal count afterwards.
 */
package com.callelin.roboremofree;

public class UiSliderLabel
{
	public String prefix;
	public int decimalCount;
	public String suffix;
	public float coef=1;
	public float offset=0;
	/**
	 * True while getLabel should return the prefix unchanged; it becomes false once a marker is
	 * found and its first number parses.
	 */
	public boolean dontParse = true;

	public UiSliderLabel(String label)
	{
		setLabel(label);
	}
	
	public void setLabel(String label)
	{
		//--reset defaults--//
		dontParse = true;
		coef=1;
		offset=0;
		
		prefix = label;
		decimalCount=0;
		suffix = "";
		
		//--find "#[*+-]"--//
		int markerIndex = -1;
		char t;
		
		// The markers are tried in this order, so "#*" wins over "#+" and "#-" wherever they
		// appear in the label.
		markerIndex = label.indexOf("#*");
		t = '*';
		if(markerIndex==-1)
		{
			markerIndex = label.indexOf("#+");
			t = '+';
		}
		if(markerIndex==-1)
		{
			markerIndex = label.indexOf("#-");
			t = '-';
		}
		if(markerIndex==-1)
		{
			return;
		}
		dontParse = false;
		prefix = label.substring(0, markerIndex);
		
		//--parse initial number and suffix--//
		label = label.substring(markerIndex+2);
		
		String num = "";
		String suffixTmp=label;
		int slen=label.length();
		// Collects the leading number: digits and dots, plus a minus sign only as the first
		// character. The scan stops at the first other character, and suffixTmp keeps the rest.
		for(int i=0; i<slen; i++)
		{
			char ch = label.charAt(i);
			if(ch>='0' && ch<='9')
			{
				num += ch;
				suffixTmp = suffixTmp.substring(1);
			}
			else if(ch=='.' || (ch=='-' && i==0))
			{
				num += ch;
				suffixTmp = suffixTmp.substring(1);
			}
			else
			{
				break;
			}
		}
		label = suffixTmp;
		
		try
		{
			if(t=='*') coef *= Float.parseFloat(num);
			if(t=='+') offset += Float.parseFloat(num);
			if(t=='-') offset -= Float.parseFloat(num);
		}
		catch(Exception ex)
		{
			// An empty or malformed number, such as "#*abc" or "1.2.3", leaves getLabel returning
			// just the text before the marker.
			dontParse=true;
			return;
		}
		
		// Decimals come from the number as written: "0.25" gives 2 and "10" gives 0.
		int num_dclen = num.indexOf('.')!=-1 ? (num.length()-1-num.indexOf('.')) : 0;
		if(num_dclen>decimalCount) decimalCount=num_dclen;
		
		suffix = label;
		
		// Example: "Speed #*0.5+10 km/h" gives prefix "Speed " and coef 0.5, then offset 10 and
		// suffix " km/h", so getLabel(4) yields "Speed 12.0 km/h".
		if(suffix.length()==0) return;
		
		//--parse suffix num--//
		if(suffix.charAt(0)=='+' || suffix.charAt(0)=='-' || suffix.charAt(0)=='*')
		{
			char op = suffix.charAt(0);
			suffixTmp = suffix.substring(1);
			
			num = "";
			slen=suffixTmp.length();
			for(int i=0; i<slen; i++)
			{
				char ch = suffixTmp.charAt(i);
				if(ch>='0' && ch<='9')
				{
					num += ch;
				}
				else if(ch=='.' || (ch=='-' && i==0))
				{
					num += ch;
				}
				else
				{
					break;
				}
			}	
			
			try
			{
				if(op=='*')
				{
					// After a "#+" or "#-" marker, a "*" step scales only the offset: "#+5*2"
					// gives offset 10 with coef 1.
					if(t=='*') coef *= Float.parseFloat(num);
					else offset *= Float.parseFloat(num);
				}
				if(op=='+') offset += Float.parseFloat(num);
				if(op=='-') offset -= Float.parseFloat(num);
			}
			catch(Exception ex)
			{
				// If the second number fails to parse, the whole text after the first number is
				// kept as the suffix.
				suffix = op + suffixTmp;
				return;
			}
			
			num_dclen = num.indexOf('.')!=-1 ? (num.length()-1-num.indexOf('.')) : 0;
			if(num_dclen>decimalCount) decimalCount=num_dclen;
			
			suffix = suffixTmp.substring(num.length());
		}
	}
	
	public String getLabel(float val)
	{
		if(dontParse == true) return prefix;
		val *= coef;
		val += offset;
		String valueStr = String.format("%." + decimalCount + "f", val);
		
		return prefix + valueStr + suffix;
	}
	
	public void overWriteDecimalCount(int decCount)
	{
		// -1 keeps the decimal count parsed from the label.
		if(decCount == -1) return;
		
		decimalCount = decCount;
	}
}
