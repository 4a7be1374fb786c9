package com.callelin.roboremofree;

import java.lang.reflect.Method;
import java.util.Vector;

// data storage for user interface
public class VBDataStore {
	/**
	 * The three lists run in parallel: index i in keys, types and values is one entry. Every put
	 * changes all three at the same index.
	 */
	Vector<String> keys=new Vector<String>();
	Vector<String> types=new Vector<String>();
	Vector<String> values=new Vector<String>();
	
	@Override
	public String toString() {
	    // Each field is written as its length, a space, the text and a space. For example key "a",
	    // type "int", value "5" gives "1 a 3 int 1 5 ". Spaces inside a field survive because the
	    // reader trusts the length, not the spaces.
	    StringBuffer sb1=new StringBuffer();
	    
	    int size=keys.size();
	
	    //write each string as its length followed by its text
	    for(int i=0; i<size; i++) {
	    	sb1.append(""+keys.elementAt(i).length()+" ");
	        sb1.append(keys.elementAt(i)+" ");
	        sb1.append(""+types.elementAt(i).length()+" ");
	        sb1.append(types.elementAt(i)+" ");
	        sb1.append(""+values.elementAt(i).length()+" ");
	        sb1.append(values.elementAt(i)+" ");
	    }
	    
	    return sb1.toString();
	}
	
	/**
	 * Reads one length-prefixed field. Returns {field, rest of input}, or null for null or empty
	 * input or when no space is left. For example "3 int 1 5 " gives {"int", "1 5 "}.
	 */
	public static String[] splitEntry(String s) {
		String[] a=new String[2];
	    
	    //do nothing if there was no string
		if(s==null)
			return null;
		if(s.length()==0)
	        return null;
	 
	    //check to see if a valid entry exists
	    int length=0;
		int index=s.indexOf(' ');
		if(index==-1)
			return null;
		else
			length=Integer.parseInt(s.substring(0, index));
			
	    //entry found - store the value
		int start=index+1;
		// The end comes from the length prefix, so a field holding spaces is cut at the right
		// place.
		int end=start+length;
	    // The rest starts at end+1 to skip the space written after each field. After the last
	    // field this leaves "", which makes the next call return null.
	    a[0]=s.substring(start, end);
	 
	    //obtain the rest of the string for later
	    a[1]=s.substring(end+1);
	 
	    //and return
	    return a;
	}
	
	
	/**
	 * Reads key, type and value triples, in the order toString writes them, until no further key
	 * can be read.
	 */
	public static VBDataStore fromString(String input) {	    
		VBDataStore dst=new VBDataStore();

		while(true) {
			String s1[]=splitEntry(input);
			if(s1==null)
				break;
			dst.keys.add(s1[0]);
			input=s1[1];
			
			String s2[]=splitEntry(input);
			dst.types.add(s2[0]);
			input=s2[1];
			
			String s3[]=splitEntry(input);
			dst.values.add(s3[0]);
			input=s3[1];
		}
		
	    return dst;
	}

	/**
	 * An existing key keeps its position and gets a new type and value. Otherwise a new entry is
	 * appended, so keys stay unique. The other put methods follow the same rule.
	 */
	public void putBoolean(String key, boolean b) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				types.set(i, "boolean");
				values.set(i,""+b);
				return;
			}
		}

		// if not, add new
		keys.add(new String(key));
		types.add("boolean");
		values.add(""+b);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				// Any text other than "true" (ignoring case) reads as false. The stored type is
				// not checked.
				return Boolean.parseBoolean(values.elementAt(i));
			}
		}
		
		return defaultValue;
	}

	public void putFloat(String key, float f) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				types.set(i, "float");
				values.set(i,""+f);
				return;
			}
		}

		// if not, add new
		keys.add(new String(key));
		types.add("float");
		values.add(""+f);
	}

	public float getFloat(String key, float defaultValue) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				// The stored text is parsed whatever its type, so text that is not a number throws
				// NumberFormatException here.
				return Float.parseFloat(values.elementAt(i));
			}
		}
		
		return defaultValue;
	}

	public void putInt(String key, int n) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				types.set(i, "int");
				values.set(i,""+n);
				return;
			}
		}

		// if not, add new
		keys.add(new String(key));
		types.add("int");
		values.add(""+n);
	}

	public int getInt(String key, int defaultValue) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				return Integer.parseInt(values.elementAt(i));
			}
		}
		
		return defaultValue;
	}

	public void putLong(String key, long l) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				types.set(i, "long");
				values.set(i,""+l);
				return;
			}
		}

		// if not, add new
		keys.add(new String(key));
		types.add("long");
		values.add(""+l);
	}

	public long getLong(String key, long defaultValue) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				return Long.parseLong(values.elementAt(i));
			}
		}
		
		return defaultValue;
	}

	public void putString(String key, String value) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				types.set(i, "String");
				values.set(i, new String(value));
				return;
			}
		}

		// if not, add new
		keys.add(new String(key));
		types.add("String");
		values.add(new String(value));
	}

	public String getString(String key, String defaultValue) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				return values.elementAt(i);
			}
		}
		
		return defaultValue;
	}
	

	public void putUiItem(String key, UiItem ui) {
		int size=keys.size();
		
		// check if key exists
		// replace, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				// The simple class name is stored as the type. getUiItem loads the class again by
				// that name, so it must be in this class's package and have a static
				// fromString(String).
				types.set(i, ui.getClass().getSimpleName());
				values.set(i,ui.toString());
				return;
			}
		}
		
		// if not, add new
		keys.add(new String(key));
		types.add(ui.getClass().getSimpleName());
		values.add(ui.toString());
	}


	public UiItem getUiItem(String key, UiItem uiDefault) {
		int size=keys.size();
		
		// check if key exists
		// get it, if yes
		for(int i=0; i<size; i++) {
			if(keys.elementAt(i).equals(key)) {
				try {
					// For example "com.callelin.roboremofree.VBDataStore" gives the prefix
					// "com.callelin.roboremofree.", and the stored type name is appended to
					// it.
					String myName=getClass().getName();
					
					// full package name
					String _package="";
					if(myName.contains("."))
						_package=myName.substring(0, myName.lastIndexOf('.')+1);
					
					// get method "fromString(String)" of class (see above)
					Method m=Class.forName(_package+types.elementAt(i)).getDeclaredMethod("fromString", new Class[]{String.class});
					// fromString is static, so invoke gets null as its receiver.
					return((UiItem)m.invoke(null, new Object[]{values.elementAt(i)}));
				}
				catch(Exception e) {
					// Any failure (unknown class, no such method, bad value) is logged and falls
					// back to uiDefault.
					System.out.println("VBDataStore getUiItem"+ e.toString());
					VBWin.debug("getUiItem() exception: "+ e.toString());
					
					return uiDefault;
				}
			}
		}
		
		return uiDefault;
	}	
}
