/*
 * An abstract window that echoes typed text into a label above an edit box. With sendAtEnter on,
 * the watcher collects typed characters in cmd, and a newline copies cmd to the label and empties
 * the box. With it off, every character is added to cmd and shown at once. Clearing is deferred to
 * afterTextChanged, and back presses go to the subclass's onOk.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public abstract class VBEditTextTest extends VBWin {
	EditText et=new EditText(mainActivity);
	TextWatcher tw;
	private boolean sendAtEnter=true;
	
	private String cmd="";
	private boolean etMustBeCleared=false;
	
	
	public VBEditTextTest() {
		
		// The multi-line flag makes Enter insert a newline character into the text, which is what
		// the watcher looks for. The no-suggestions flag turns off keyboard suggestions.
		et.setInputType(et.getInputType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		tw=null;
		tw=new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence buffer, int start, int before, int count) { ; }

			@Override
			public void onTextChanged(CharSequence buffer, int start, int before, int count) {
				// Characters this change deleted leave cmd too.
				if(before>0) cmd=cmd.substring(0, Math.max(0, cmd.length()-before));
				// Looks only at the characters this change inserted, from start to start+count. A
				// newline anywhere in them clears the field.
				etMustBeCleared=false;
				// For example, pasting "ab\n" gives count=3: cmd grows to "ab", then the newline
				// shows "ab" in the label and resets cmd to "".
				for(int index=0; index<count; index++) {
			    	char c=buffer.charAt(start+index);
			    					        				    	
			        if(sendAtEnter)
			        {
				    	if(c=='\n' || c=='\r') {
		    	    		tv.setText(cmd);
		    	    		etMustBeCleared=true;
		    	    		cmd="";
				    	}
				    	else {
				    		cmd=cmd+c;
				    	}
			        }
			        else {
			    		etMustBeCleared=true;
	    	    		cmd=cmd+c;
	    	    		tv.setText(cmd);
			        }
			    }
			}

			@Override
			public void afterTextChanged(Editable str) {
			    // clear at the end to avoid recursive calls of callbacks
				if(etMustBeCleared) {
					// Detaching the watcher keeps setText("") from firing onTextChanged, which
					// would otherwise trim cmd by the number of deleted characters and lose the
					// accumulated text when sendAtEnter is off.
					et.removeTextChangedListener(tw);
					et.setText("");
					et.addTextChangedListener(tw);
				}
			}
		};
		et.addTextChangedListener(tw);
		
		
		
		// The label is assigned only here, but the watcher reads it only when text changes, which
		// happens after construction.
		tv=new TextView(mainActivity);
		addView(tv);
		addView(et);
		addView(new Button(mainActivity));
		addView(new Button(mainActivity));
		addView(new Button(mainActivity));
		addView(new Button(mainActivity));
	}

	
	TextView tv;
	
	private void sendCmd(String data) {
		tv.append(data);
	}
	
	
	
	@Override
	public void backPressed() {
		onOk();
	}
	
	
	@Override
	public void paint(Canvas c) {
		;
	}

	
	public abstract void onOk();
}
