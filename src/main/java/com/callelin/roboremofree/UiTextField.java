/*
 * A layout item that shows an Android EditText drawn straight onto the layout canvas at the item's
 * scaled position and size. init builds the EditText with default text, size and colors.
 * fromString and the edit dialogs replace these from a VBDataStore or user input and reapply them
 * to the EditText, and toString writes them back out. Colors are kept as ARGB hex strings and
 * converted when applied. paint rebuilds the text layout when the pixel size changes and draws the
 * view clipped to its box, plus an outline while the editor is the active window.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callelin.vbutil.VBDataStore;

public class UiTextField extends UiItem
{
	public String id;
	public String text;
	public String textColor;
	public String bgColor;
	
	/**
	 * Holds the displayed text and the text size; the text and the color fields are copied into it
	 * whenever they change.
	 */
	private EditText et;
	
	public UiTextField(float ax, float ay, float aw, float ah)
	{
		setX(ax);
		setY(ay);
		setW(aw);
		setH(ah);
		
		init();
	}
	
	public UiTextField()
	{
		init();
	}
	
	/**
	 * Changes only the displayed text; the saved text field keeps its old value.
	 */
	public void setText(String dataStr)
	{
		et.setText(dataStr);
	}
	
	@Override
    public String toString()
    {
		VBDataStore store = new VBDataStore();
		storeParams(store);

		store.putString("text", text);
		store.putString("textColor", textColor);
		store.putString("bgColor", bgColor);
		// Text size is saved in sp: the pixel size divided by scaledPixelDensity and rounded, so
		// 30 px at density 2 is stored as 15.
		store.putFloat("textSize", (int)(et.getTextSize()/VBWin.scaledPixelDensity+0.5f));
		store.putString("id", id);

		return store.toString();
    }
	
	public static UiTextField fromString(String value)
    {
    	UiTextField newButton = new UiTextField();
    	
    	VBDataStore store = VBDataStore.fromString(value);
    	newButton.loadParams(store);

    	newButton.text = store.getString("text", "text");
    	newButton.et.setText(newButton.text);

    	// setTextSize with a single float takes sp, matching the stored unit.
    	newButton.et.setTextSize(store.getFloat("textSize", 15.0f));
    	newButton.id = store.getString("id", "");

    	newButton.textColor = store.getString("textColor", newButton.textColor);
    	newButton.onTextColorChanged();
    	newButton.bgColor = store.getString("bgColor", newButton.bgColor);
    	newButton.onBgColorChanged();

    	return newButton;
    }
	
	private void init()
	{
		isInteractive = false;
		text = "text";
		id = "";
		textColor = "FF000000";
		bgColor = "FFFFFFFF";
		
		// The EditText must exist before the color handlers below run, since they apply directly
		// to it.
		et = new EditText(VBWin.mainActivity);
		et.setTextSize(15);
		et.setText(text);
		et.setBackgroundResource(R.drawable.textfield);
		onTextColorChanged();
		onBgColorChanged();
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		et.setLayoutParams(par);
	}
	
	private void onTextColorChanged()
	{
		// Parsed as long because an opaque ARGB value such as "FF000000" exceeds int range; the
		// cast keeps the 32 bits, giving 0xFF000000. A malformed string throws
		// NumberFormatException.
		int tc = (int)Long.parseLong(textColor, 16);
		et.setTextColor(tc);
	}
	
	private void onBgColorChanged()
	{
		int bgc = (int)Long.parseLong(bgColor, 16);
		et.setBackgroundColor(bgc);
	}
	
	public void paint(Canvas canvas)
	{
		int px = (int)(getX()*VBWin.w);
		int py = (int)(getY()*VBWin.h);
		int pw = (int)(getW()*VBWin.w);
		int ph = (int)(getH()*VBWin.h);
			
		canvas.save();

		// The EditText's lock is held while it is resized, laid out and drawn.
		synchronized(et)
		{
			int vpw = et.getWidth();
			int vph = et.getHeight();
			if(vpw != pw)
			{
				// reload the text so its layout is rebuilt for the new width
				et.setHorizontallyScrolling(true);
				et.setHorizontallyScrolling(false);
				String etText = et.getText().toString();
				et.setText("");
				et.append(etText);
			}
			// A height change also reloads the text so that the layout is rebuilt.
			if(vph != ph)
			{
				String etText = et.getText().toString();
				et.setText("");
				et.append(etText);
			}
			// Lays the view out at the origin at the item's pixel size before it is drawn.
			et.layout(0, 0, pw, ph);
			et.onPreDraw();

			// The view is laid out at the origin. Shift it to the item position, undo its scroll,
			// then clip to the box, which now starts at the scroll.
			canvas.translate(px, py-et.getScrollY());
			canvas.clipRect(0, et.getScrollY(), pw, et.getScrollY()+ph);
			et.draw(canvas);
			
			// Only in the layout editor: undo the scroll shift and outline the box in black, with
			// a white frame just outside it.
			if(MainActivity.win instanceof UiEditor)
			{
				canvas.translate(0, et.getScrollY());
				Ui.paint.setColor(0xFF000000);
				Ui.paint.setStyle(Paint.Style.STROKE);
				Ui.paint.setStrokeWidth(0);
				
				canvas.drawRect(0, 0, pw, ph, Ui.paint);
				
				Ui.paint.setColor(0xFFFFFFFF);
				canvas.drawRect(-1, -1, pw+2, ph+2, Ui.paint);
			}
			
		}
		canvas.restore();
	}
	
	public void start()
	{
		
	}
	public void stop()
	{

	}
	
	public void onPointerDown(float x, float y)
	{
		
	}
	
	public void onPointerMoved(float x0, float y0, float x1, float y1)
	{
		
	}
	
	public void onPointerUp(float x0, float y0, float x1, float y1)
	{
		
	}
	
	public String[] getEditOptions()
	{
    	return new String[]
    	{
    		"set id",
    		"set text",
    		"set text size",
    		"set text color",
    		"set bg. color",
    	};
	}
	
	/**
	 * "set text" and "set text size" need an exact match; the other options match by prefix.
	 */
	public void onEditOptionSelected(String optName)
	{
    	if(optName.startsWith("set id"))
    	{
    		new StringInput(optName, null, id)
    		{
    			public void onOk(String newVal)
    			{
    				id = newVal;
    				onChanged();
    			}
    		}.show();
    	}
    	
		if(optName.equals("set text"))
		{
			new StringInput(optName, null, text)
			{
				public void onOk(String newVal)
				{
					text = newVal;
					et.setText(text);
					onChanged();
				}
			}.show();
		}
		if(optName.equals("set text size"))
		{
			new IntInput(optName, null, (int)(et.getTextSize()/VBWin.scaledPixelDensity+0.5f))
			{
				public void onOk(int newVal)
				{
					// The entered size is in sp, the same unit toString saves.
					et.setTextSize(newVal);
					onChanged();
				}
			}.show();
		}
		if(optName.startsWith("set text color"))
		{
			new ColorInput(optName + " (ARGB)", null, textColor)
			{
				public void onOk(String colorStr)
				{
					textColor = colorStr;
					onTextColorChanged();
					onChanged();
				}
			}.show();
		}
		if(optName.startsWith("set bg. color"))
		{
			new ColorInput(optName + " (ARGB)", null, bgColor)
			{
				public void onOk(String colorStr)
				{
					bgColor = colorStr;
					onBgColorChanged();
					onChanged();
				}
			}.show();
		}
	}
}
