/*
 * Stores typed values under string keys in three parallel vectors, where index i in each describes
 * one entry, and serializes them to a single string. Each put overwrites the first entry with an
 * equal key, type included, or appends a new one, so the vectors keep equal length. Each get scans
 * for the first matching key and parses the stored text, using the default only when the key is
 * absent. toString and fromString round-trip the entries, and UiItem values are rebuilt by
 * reflection.
 */
package com.callelin.vbutil;

import com.callelin.roboremofree.UiItem;

import java.lang.reflect.Method;
import java.util.Vector;

public class VBDataStore {

    Vector<String> keys = new Vector<>();
    Vector<String> types = new Vector<>();
    Vector<String> values = new Vector<>();

    public VBDataStore(){
        // empty
    }

    /**
     * Each field is written as its length, a space, the text and a space: key "a", type "int",
     * value "5" gives "1 a 3 int 1 5 ". The length prefix lets fields contain spaces.
     */
    public String toString(){

        StringBuffer sb;
        sb = new StringBuffer();

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            sb.append( keys.elementAt(i).length() + " ");
            sb.append( keys.elementAt(i)          + " ");

            sb.append( types.elementAt(i).length() + " ");
            sb.append( types.elementAt(i)          + " ");

            sb.append( values.elementAt(i).length() + " ");
            sb.append( values.elementAt(i)          + " ");

        }

        return sb.toString();

    }

    // split first entry of data and rest

    public static String[] splitEntry( String data ){

        String[] splitted_entry = new String[2];

        // Null, empty or space-free input returns null, which fromString takes as the end of data.
        if( data == null ) return null;

        if( data.length() == 0 ) return null;

        // find space

        int space_index;

        space_index = data.indexOf(' ');

        if( space_index == -1 ) return null;

        int len;

        // A non-numeric length prefix throws NumberFormatException.
        len = Integer.parseInt( data.substring(0, space_index) );

        // For "1 a 3 int 1 5 " space_index is 1 and len is 1, so the field is "a" and the rest,
        // after one skipped separator space, is "3 int 1 5 ".
        splitted_entry[0] = data.substring(0 + space_index + 1, space_index + 1 + len);
        splitted_entry[1] = data.substring( (space_index + 1 + len)+1 );

        return splitted_entry;

    }

    /**
     * Null or empty input gives an empty store; otherwise the input must hold whole key-type-value
     * triples as toString writes them.
     */
    public static VBDataStore fromString( String data ){

        VBDataStore vbds;
        vbds = new VBDataStore();

        while( true ){

            String[] splitted_entry;

            splitted_entry = splitEntry(data);

            if( splitted_entry == null ) break;

            vbds.keys.add(splitted_entry[0]);

            splitted_entry = splitEntry(splitted_entry[1]);
            vbds.types.add(splitted_entry[0]);

            splitted_entry = splitEntry(splitted_entry[1]);
            vbds.values.add(splitted_entry[0]);

            // After the last triple the remainder is empty, which stops the loop.
            data = splitted_entry[1];

        }

        return vbds;

    }


    public void putBoolean( String key, boolean bool_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // A key stored as int and put here again becomes boolean.
                types.set(i, "boolean");
                values.set(i, "" + bool_value);

                return;

            }

        }

        keys.add(new String(key));

        types.add("boolean");
        values.add("" + bool_value);

    }


    public boolean getBoolean( String key, boolean default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // parseBoolean is true only for "true" in any case, so a key holding another type
                // reads as false.
                return Boolean.parseBoolean( values.elementAt(i) );

            }

        }

        return default_value;

    }

    public void putFloat( String key, float float_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                types.set(i, "float");
                values.set(i, "" + float_value);

                return;

            }

        }

        keys.add(new String(key));

        types.add("float");
        values.add("" + float_value);

    }

    public float getFloat( String key, float default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // The stored type is not checked: an int "5" reads as 5.0, while "true" throws
                // NumberFormatException.
                return Float.parseFloat( values.elementAt(i) );

            }

        }

        return default_value;

    }


    public void putInt( String key, int int_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                types.set(i, "int");
                values.set(i, "" + int_value);

                return;

            }

        }

        keys.add(new String(key));

        types.add("int");
        values.add("" + int_value);

    }

    public int getInt( String key, int default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // A float stored as "1.5" throws NumberFormatException here.
                return Integer.parseInt( values.elementAt(i) );

            }

        }

        return default_value;

    }



    public void putLong( String key, long long_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                types.set(i, "long");
                values.set(i, "" + long_value);

                return;

            }

        }

        keys.add(new String(key));

        types.add("long");
        values.add("" + long_value);

    }

    public long getLong( String key, long default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                return Long.parseLong( values.elementAt(i) );

            }

        }

        return default_value;

    }


    public void putString( String key, String string_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                types.set(i, "String");
                // string_value must not be null, since new String on null throws
                // NullPointerException.
                values.set(i, new String(string_value));

                return;

            }

        }

        keys.add(new String(key));

        types.add("String");
        values.add(new String(string_value));

    }

    public String getString( String key, String default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // Returns the raw text for any type, such as "5" for a value put with putInt.
                return values.elementAt(i);

            }

        }

        return default_value;

    }


    public void putUiItem( String key, UiItem uii ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                // Only the simple class name is kept; getUiItem uses it to find the class again,
                // and that class's fromString must read what toString writes.
                types.set(i, uii.getClass().getSimpleName() );
                values.set(i, uii.toString() );

                return;

            }

        }

        keys.add(new String(key));

        types.add( uii.getClass().getSimpleName() );
        values.add( uii.toString() );

    }

    public UiItem getUiItem( String key, UiItem default_value ){

        int n = keys.size();

        for( int i=0; i<n; i++ ){

            if( keys.elementAt(i).equals(key) ){

                try {

                    // figure out package name

                    String current_class_name;
                    current_class_name = UiItem.class.getName();

                    String package_path_to_class;
                    package_path_to_class = "";

                    if( current_class_name.contains(".") ){

                        int last_dot_index;
                        last_dot_index = current_class_name.lastIndexOf('.');

                        // Keeps UiItem's package prefix with its trailing dot, so a stored type X
                        // becomes com.callelin.roboremofree.X; the item's class must be in
                        // UiItem's package.
                        package_path_to_class = current_class_name.substring(0, last_dot_index + 1);

                    }

                    String class_full_name;
                    class_full_name = package_path_to_class + types.elementAt(i);

                    String method_name;
                    method_name = "fromString";

                    Class<?> uiitem_cls = Class.forName( class_full_name );

                    // getDeclaredMethod only finds a method declared on that class itself, and
                    // invoke with null needs it to be static.
                    Method method = uiitem_cls.getDeclaredMethod( method_name, String.class );

                    Object uii = method.invoke(null, values.elementAt(i));

                    return (UiItem)uii;

                } catch( Exception e ){

                    // An unknown class, a missing method or a result that is not a UiItem is
                    // printed and gives default_value.
                    System.out.println("VBDataStore getUiItem" + e.toString() );

                    return default_value;

                }

            }

        }

        return default_value;

    }


}
