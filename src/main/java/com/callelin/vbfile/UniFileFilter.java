/*
 * Lets listFiles keep only the entries a caller accepts.
 */
package com.callelin.vbfile;

public interface UniFileFilter
{
	public boolean accept(UniFile uniFile);
}
