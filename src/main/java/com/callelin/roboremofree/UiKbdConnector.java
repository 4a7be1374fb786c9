/*
 * Provides a text box on a remote-control screen: an Android EditText whose input becomes
 * commands, either a whole line when Enter arrives or one character at a time. Each command goes
 * to send/sendWithoutCmdEnding, or to executeLocalAction when local is set, prefixed with "id "
 * when an id is set. toString and fromString round-trip the settings through a VBDataStore.
 * onTextChanged sends and raises etMustBeCleared, then afterTextChanged empties the box. In edit
 * mode paint only positions the real view; otherwise it draws the view into the canvas itself.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.callelin.vbutil.VBDataStore;

public class UiKbdConnector extends UiItem
{
	/**
	 * Owned by this item; start adds it to the current Ui's rell layout and stop removes it.
	 */
	public EditText et;
	private RelativeLayout.LayoutParams etParams;
	private TextWatcher tw;
	
	public String id;
	public String label;
	/**
	 * When true, commands go to executeLocalAction instead of being sent.
	 */
	public boolean local;
	/**
	 * True: the whole line is sent when Enter arrives; false: each character is sent as typed, and
	 * the box holds a single space between keystrokes.
	 */
	public boolean sendAtEnter;
	
	/**
	 * Raised by onTextChanged after a send; afterTextChanged reads it and resets the box.
	 */
	private boolean etMustBeCleared = false;
	
	/**
	 * Writes the position through storeParams, then the four settings under the keys fromString
	 * reads back.
	 */
	@Override
	public String toString()
	{
		VBDataStore ds = new VBDataStore();
		
		storeParams(ds);		
		ds.putString("id", id);
		ds.putString("label", label);
		ds.putBoolean("local", local);
		ds.putBoolean("sendAtEnter", sendAtEnter);
		
		return ds.toString();
	}
	
	/**
	 * Missing keys fall back to empty id and label, remote sending and send-at-enter.
	 */
	public static UiKbdConnector fromString(String str)
	{
		UiKbdConnector ui = new UiKbdConnector();
		
		VBDataStore ds = VBDataStore.fromString(str);
		ui.loadParams(ds);
		
		ui.id = ds.getString("id", "");
		ui.label = ds.getString("label", "");
		ui.local = ds.getBoolean("local", false);
		ui.sendAtEnter = ds.getBoolean("sendAtEnter", true);
		// init() ran in send-at-enter mode, so the space that send-while-typing relies on is put
		// here, unseen by the watcher.
		if (!ui.sendAtEnter)
		{
			ui.et.removeTextChangedListener(ui.tw);
			ui.et.append(" ");
			ui.et.addTextChangedListener(ui.tw);
		}
		
		return ui;
	}

	public UiKbdConnector(float x, float y, float w, float h)
	{
		setX(x);
		setY(y);
		setW(w);
		setH(h);
		
		init();
	}
	
	public UiKbdConnector()
	{
		init();		
	}
	
	/**
	 * The watcher stays attached, so the new characters pass through onTextChanged just like
	 * typing.
	 */
	public void setText(String s)
	{
		et.setText(s);
	}
	
	private void init()
	{
		isInteractive = true;
		sendAtEnter = true;
		id = "";
		label = "";
		
		et = new EditText(VBWin.mainActivity);
		et.setTextSize(15);
		et.setBackgroundResource(R.drawable.editbox);
		etParams = new RelativeLayout.LayoutParams(0,0);
		// Geometry is stored as fractions of the window: getX() 0.1 with VBWin.w 1000 gives a 100
		// px margin.
		etParams.leftMargin = (int)(getX()*VBWin.w);
		etParams.topMargin = (int)(getY()*VBWin.h);
		etParams.width = (int)(getW()*VBWin.w);
		etParams.height = (int)(getH()*VBWin.h);
		et.setLayoutParams(etParams);
		// Multi-line lets Enter put a newline into the text, which is what onTextChanged looks
		// for; NO_EXTRACT_UI keeps the keyboard from opening a full-screen edit view.
		int in = et.getInputType();
    	in = in | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    	in = in | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    	et.setInputType(in);
    	int io = et.getImeOptions();
    	io = io | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    	et.setImeOptions(io);
		et.setText("");
		if (!sendAtEnter) et.append(" ");
		
		tw = null;
		tw = new TextWatcher() {
			String cmd = "";
			@Override
			public void afterTextChanged(Editable s) {
				if (etMustBeCleared)
				{
					// detach the watcher so clearing the text does not trigger it again
					et.removeTextChangedListener(tw);
					et.setText("");
					if (!sendAtEnter) et.append(" ");
					et.addTextChangedListener(tw);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				// a deletion is reported as a backspace character
				if (count == 0)
				{
					// Example in per-character mode: backspace deletes the kept space, count is 0,
					// so "\b" is sent once, and afterTextChanged then restores the space. In
					// send-at-enter mode the "\b" sends nothing.
					count = 1;
					start = 0;
					s = "\b";				
				}
					
				for (int i=0;i<count;i++)
				{
					char ch = s.charAt(start+i);
					// Each character resets the flag, so it ends up raised only if the last
					// character handled caused a send.
					etMustBeCleared = false;
					if (sendAtEnter)
					{
						if (ch == '\n' || ch == '\r')
						{												
							// Takes the whole box, and one trailing newline or carriage return is
							// dropped, so "led on\n" sends "led on".
							cmd = et.getText().toString();
							if (cmd.endsWith("\n") || cmd.endsWith("\r")) cmd = cmd.substring(0,cmd.length()-1);
							
							if (local)
							{
								if (id.length()==0) VBWin.mainActivity.executeLocalAction(cmd);
								else VBWin.mainActivity.executeLocalAction(id + " " + cmd);
							}
							else
							{
								if (id.length() == 0)
								{
									send(cmd);
								}
								else
									send(id + " " + cmd);
							}													
							
							etMustBeCleared = true;
							cmd = "";
						}									
					}
					else
					{
						etMustBeCleared = true;
						if (local)
						{
							if (id.length()==0) VBWin.mainActivity.executeLocalAction(ch+"");
							else VBWin.mainActivity.executeLocalAction(id + " " + ch);
						}
						else
						{
							// Without an id the bare character goes through sendWithoutCmdEnding;
							// with an id it goes through send like a whole command.
							if (id.length() == 0)
								sendWithoutCmdEnding(ch+"");
							else
								send(id + " " + ch);
						}
					}
				}
				
			}
			
		};
		et.addTextChangedListener(tw);
		
	}
	
	@Override
	public void paint(Canvas c)
	{
		int x = (int)(getX()*VBWin.w);
		int y = (int)(getY()*VBWin.h);
		int w = (int)(getW()*VBWin.w);
		int h = (int)(getH()*VBWin.h);		

		// While editing, the EditText lives in the layout, so only its layout params are
		// refreshed, and only when its bounds differ from the item's.
		if (MainActivity.win instanceof Ui) //ako je uredjivanje
		{
			int t = et.getTop();
			int l = et.getLeft();
			int width = et.getWidth();
			int height = et.getHeight();
			if (l!=x || t!=y || width!= w || height != h)
			{
				etParams.leftMargin = x;
				etParams.topMargin = y;
				etParams.width = w;
				etParams.height = h;
				et.setLayoutParams(etParams);
			}
		}
		else //ako je action cijelo vrijeme ponovo iscrtavaj
		{
			// Otherwise the view is laid out at the origin and drawn at (x, y), shifted up by its
			// scroll offset so the visible lines match the scrolled text.
			c.save();
	        
			synchronized (et)
			{
				// Set the text again so it is laid out anew at the new size, with the watcher
				// detached so that nothing is sent.
				et.removeTextChangedListener(tw);
				if (et.getWidth()!=w)
				{
					// Toggling horizontal scrolling makes the EditText rebuild its text layout for
					// the new width.
					et.setHorizontallyScrolling(true);
					et.setHorizontallyScrolling(false);
					
					String s = et.getText().toString();
					et.setText("");
					et.append(s);
				}
				if (et.getHeight()!=h)
				{
					String s = et.getText().toString();
					et.setText("");
					et.append(s);
				}
				et.addTextChangedListener(tw);
					
	    		et.layout(0, 0, w, h);
	    		et.onPreDraw();//mora se pozvati prije iscrtavanja
	    		c.translate(x, y-et.getScrollY());
	    		et.draw(c);
			}
	    	
	        c.restore();
		}
		
		
		// The label's baseline lies at y + h + 5 - Ui.fontAscent, under the box, anchored at x +
		// w/2.
		Ui.paint.setColor(Color.BLACK);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setStrokeWidth(0.0f);	                
        c.drawText(label, x + w/2, y + h + 5 - Ui.fontAscent, Ui.paint);	        
		
	}
	
    @Override    
    public void stop()
    {
    	// Must pair with start, since both act on the same layout.
    	MainActivity.getCurrentUi().rell.removeView(et);	  	  	    	
    }
    
    @Override
    public void start()
    {
    	MainActivity.getCurrentUi().rell.addView(et);
    }

	@Override
	public void onPointerDown(float x, float y)
	{

	}

	@Override
	public void onPointerMoved(float x, float y, float xPrev, float yPrev)
	{

	}

	@Override
	public void onPointerUp(float x, float y, float xPrev, float yPrev)
	{

	}

	@Override
	public String[] getEditOptions() {
		// Each entry names the mode to switch to: local turns "set local" into "set remote", and
		// send-at-enter turns "send at enter" into "send while typing". onEditOptionSelected
		// matches these exact strings.
		String[] options = {"set id","set label","set local", "send at enter"};
		if (local) options[options.length-2] = "set remote";
		if (sendAtEnter) options[options.length-1] = "send while typing";
		return options;
	}

	@Override
	public void onEditOptionSelected(String option) {
		if (option.startsWith("set id"))
		{
			new StringInput(option, null, id)
			{

				@Override
				public void onOk(String str)
				{
					id = str;
					onChanged();					
				}
				
			}.show();
		}
		if (option.equals("set label"))
		{
			new StringInput(option, null, label)
			{

				@Override
				public void onOk(String str)
				{
					label = str;
					onChanged();					
				}
				
			}.show();
		}
		
		if (option.equals("set local"))
		{
			local = true;
			onChanged();
		}

		if (option.equals("set remote"))
		{
			local = false;
			onChanged();
		}
		
		if (option.equals("send at enter"))
		{
			// The flag flips before the clearing, so the deletion reaches onTextChanged in
			// send-at-enter mode, where a backspace sends nothing.
			sendAtEnter = true;
			et.setText("");
			onChanged();
		}

		if (option.equals("send while typing"))
		{
			sendAtEnter = false;
			// The watcher is detached so that neither the clearing nor the restored space is sent.
			et.removeTextChangedListener(tw);
			et.setText("");
			et.append(" ");
			et.addTextChangedListener(tw);
			onChanged();
		}
	}

}
