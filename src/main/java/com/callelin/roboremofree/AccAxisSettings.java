/*
 * Holds one axis's output settings. setId keeps enabled in step with the id, and clone builds its
 * copy through setId, so enabled is derived again rather than copied.
 */
package com.callelin.roboremofree;

public class AccAxisSettings{
	public String id;
	public float gain;
	public boolean outputFloat;
	public float minFloat;
	public float maxFloat;
	public int minInt;
	public int maxInt;
	public boolean limit;
	
	public boolean enabled;
	
	
	
	
	
	public AccAxisSettings(){
		
	}
	
	public AccAxisSettings clone(){
		AccAxisSettings as = new AccAxisSettings();
		as.setId(this.id);
		as.gain = this.gain;
		as.outputFloat = this.outputFloat;
		as.minFloat = this.minFloat;
		as.maxFloat = this.maxFloat;
		as.minInt = this.minInt;
		as.maxInt = this.maxInt;
		as.limit = this.limit;
		return as;
	}
	
	
	
	public void setId(String id){
		// A null id or "" gives enabled false; any non-empty id, such as "x", gives true.
		if (id == null){
			this.id = null;
			this.enabled = false;
		}
		else{
			this.id = id + "";
			if (id.length() > 0)
				this.enabled = true;
			else 
				this.enabled = false;
		}
			
	}
	
	
	

}
