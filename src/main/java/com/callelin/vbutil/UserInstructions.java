/*
 * Holds a titled list of instruction steps and parses a series of them from text. In fromString, a
 * blank line starts a new section: the first non-empty line of a section becomes a new title and
 * the lines that follow become its steps. toString prints the title and steps between dashed
 * rules.
 */
package com.callelin.vbutil;

import java.util.Vector;

public class UserInstructions {

    private String title;
    private Vector<String> steps;

    public UserInstructions(String title) {

        this.title = title;
        steps = new Vector<String>();

    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public void addStep(String step){
        steps.add(step);
    }

    public String[] getSteps(){
        return steps.toArray( new String[steps.size()] );
    }


    public static UserInstructions[] fromString( String s ){

        // Null or empty input gives null, not an empty array.
        if( s == null ) return null;

        if( s.length() == 0 ) return null;

        Vector<UserInstructions> uis;
        uis = new Vector<UserInstructions>();

        boolean waiting_for_title = true;
        UserInstructions current_step = null;

        String[] lines;
        lines = s.split("\n");

        for( int i=0; i<lines.length; i++ ){

            String line;

            line = lines[i];

            if( line == null || line.length() == 0 ){

                // emptyline = new section

                waiting_for_title = true;

            }
            else {

                // Lines "A", "x", blank, "B" give two items: A with step x, and B with no steps.
                // Several blank lines in a row act like one.
                if( waiting_for_title ){

                    current_step = new UserInstructions(line);
                    uis.add(current_step);
                    waiting_for_title = false;

                }
                else {

                    // current_step is set here because waiting_for_title starts true, so the first
                    // non-empty line always becomes a title.
                    current_step.addStep(line);

                }

            }

        }

        return uis.toArray( new UserInstructions[uis.size()] );

    }

    public String toString(){

        String s = new String();

        String eol = "\n";

        s = s + "----------" + eol;

        s = s + title + eol;

        int n = steps.size();

        for( int i=0; i<n; i++ ){

            s = s + steps.elementAt(i) + eol;

        }

        s = s + "----------" + eol;

        return s;

    }


}
