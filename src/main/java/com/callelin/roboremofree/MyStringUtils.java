/*
 * Counts non-overlapping occurrences of a substring; null or empty input gives 0.
 */
package com.callelin.roboremofree;

public class MyStringUtils {
    // counts how many times string contains substring
    public static int occurrenceCount(String s, String subStr)
    {
        int r=0;
        if(s==null) return 0;
        if(s.length()==0) return 0;
        if(subStr==null) return 0;
        // An empty subStr would match at every index without advancing startIndex, looping
        // forever.
        if(subStr.length()==0) return 0;
        int startIndex = 0;
        while(true)
        {
            int i = s.indexOf(subStr, startIndex);
            if ( i==-1 ) break;
            r++;
            // Jumping past the whole match keeps counts non-overlapping: "aaaa" with "aa" gives 2,
            // not 3.
            startIndex = i + subStr.length();
        }
        return r;
    }

}
