/*
 * Parses a printf-style format written in the item's config, such as parse("a%db",x,y), into
 * literal text pieces, conversion specifiers and a list of trailing ids. The item draws nothing
 * and ignores pointer events; its work happens in the edit menu and in serialisation. Choosing
 * "config." stores the new text, runs setAction through updateAction, then repaints. toString and
 * fromString save and restore config, text and text size on top of the shared position fields, and
 * the parsed vectors are rebuilt only when the config is edited.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

import java.util.Vector;
import java.util.regex.Pattern;

public class UiInputParser extends UiItem{

	public byte[] id;
	public int byteCount;
	public String config;
	public String text;
	private float textSize;

	private View view;

	/**
	 * Text before each specifier, in order. An entry is added for every specifier even when it is
	 * empty, plus one for trailing text if there is any, so "%d" gives [""] and "a%db" gives
	 * ["a","b"].
	 */
	private Vector<String> stringParts;
	/**
	 * One entry per conversion, in the order they appear in the format.
	 */
	private Vector<Specifier> specifiers;
	/**
	 * Comma-separated names after the format, split without trimming, so "x, y" keeps the space in
	 * " y".
	 */
	private String[] ids;

	/**
	 * Each setter snaps its value to the base class grid, so the stored rectangle may differ
	 * slightly from the arguments.
	 */
	public UiInputParser(float x, float y, float w, float h)	{
		init();
		// base values
		setX(x);
		setY(y); 
		setW(w);
		setH(h);
	}

	public UiInputParser() {
		init();
	}

	public void init(){

		this.isInteractive = false;

		// The default config has an empty format, which parses to no parts, no specifiers and no
		// ids.
		config = "parse(\"\")";

		text = "input parser"; 
		textSize = Ui.getDefaultTextSize();

		view = new View(VBWin.mainActivity);
		view.setBackgroundResource(R.drawable.btn2);
	}

	@Override
	public void onPointerDown(float x, float y) {}
	@Override
	public void onPointerUp(float x, float y, float x0, float y0) {}
	@Override
	public void onPointerMoved(float x, float y, float x0, float y0) {}

	@Override
	public void paint(Canvas canvas) {}

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public String[] getEditOptions() {
		return new String[] {"config.", "set text", "set text size"};
	}
	@Override
	public void onEditOptionSelected(String option) {
		if (option.equals("set text")) {
			new StringInput(option, null, text) {
				@Override
				public void onOk(String value) {
					UiInputParser.this.text = value;
					UiInputParser.this.onChanged();
				}
			}.show();
		}
		if (option.equals("config.")) {
			new StringInput(option, null, config) {
				@Override
				public void onOk(String value) {
					UiInputParser.this.config = value;
					updateAction();
					UiInputParser.this.onChanged();
				}
			}.show();
		}

		if (option.equals("set text size")) {
			new StringInput(option, null, "" + textSize) {
				@Override
				public void onOk(String value) {
					// Spaces are stripped before parsing. Input that still fails to parse leaves
					// the old size, but the repaint runs either way.
					value = value.replace(" ", "");
					try {
						UiInputParser.this.textSize = Float.parseFloat(value);
					} catch (Exception e) {}
					UiInputParser.this.onChanged();
				}
			}.show();
		}
	}
	
	@Override 
	public String toString() {
		VBDataStore ds = new VBDataStore();
		// The shared position, size and lock fields go in first, then this item's own keys.
		storeParams(ds);
		ds.putString("config", config);
		ds.putString("text", text);
		ds.putFloat("textSize", textSize);
		return ds.toString();
	}
	public static UiInputParser fromString(String input) 
	{
		UiInputParser e = new UiInputParser();
		VBDataStore ds = VBDataStore.fromString(input);
		e.loadParams(ds);
		e.config = ds.getString("config", e.config);
		e.text = ds.getString("text", e.text);
		// Missing keys fall back to the same defaults init sets.
		e.textSize = ds.getFloat("textSize", Ui.getDefaultTextSize());
		return e;
	}

	private void updateAction()
	{
		setAction(config);
	}

	private void setAction(String action) 
	{
		// Keeps everything from the first double quote and drops a trailing ")" or ");". Example:
		// parse("a%db",x,y) becomes "a%db",x,y with its quotes.
		// Without a quote there is no format.
		int i = action.indexOf("\"");
		action = i == -1 ? "" : action.substring(i);
		if (action.endsWith(");")) action = action.substring(0, action.length()-2);
		else if (action.endsWith(")")) action = action.substring(0, action.length()-1);

		// Two quotes past the end stop the parse where the closing quote is missing or the text
		// ends in \ or %.
		char[] c = new char[action.length() + 2];
		for (i=0; i<action.length(); i++) c[i] = action.charAt(i);
		c[c.length-2] = c[c.length-1] = '"';
		String first = "";

		specifiers = new Vector<Specifier>(); 
		stringParts = new Vector<String>();

		// Index 1 skips the opening quote. The loop stops at the first unescaped quote, so
		// anything after it belongs to the id list.
		i = 1;
		while(true) {
			// A backslash copies the next character literally, so \" or \% become part of the
			// text.
			if (c[i] == '\\') {
				i++;
				first += c[i];
			} 
			else if (c[i] == '"') {
				if (first.length() > 0) stringParts.add(first);
				break;
			}
			else if (c[i] != '%') {
				first += c[i];
			}
			else { // specifier
				i++;
				// A doubled %% is a literal percent sign and starts no specifier.
				if (c[i] == '%') {
					first += '%';
				}
				else {
					stringParts.add(first);
					first = "";

					String flags = "";
					// Only one flag character is read; a second flag would be taken as the width
					// or the conversion.
					if (c[i] == '-' || c[i] == '+' || c[i] == ' ' || c[i] == '#' || c[i] == ' ') {
						flags = "" + c[i];
						++i;
					}

					// width
					String minimumFieldWidth = "";
					if (c[i] == '*') {
						minimumFieldWidth = "*";
						++i;
					}
					else {
						while(c[i] >= '0' && c[i] <= '9') {
							minimumFieldWidth = minimumFieldWidth + c[i];
							++i;
						}
					}

					// precision
					String precision = "";
					if (c[i] == '.') {
						precision = ".";
						++i;
						if (c[i] == '*') {
							precision = precision + "*";
							++i;
						}
						else {
							while(c[i] >= '0' && c[i] <= '9') {
								precision = precision + c[i];
								++i;
							}
						}
					}

					String lengthModifier = "";
					// h and l may be doubled (hh, ll); the other modifiers are one character.
					if (c[i] == 'h' || c[i] == 'l' || c[i] == 'j' || c[i] == 'z' || c[i] == 't' || c[i] == 'L') {
						lengthModifier = "" + c[i];
						if (c[i] == 'h' || c[i] == 'l') {
							++i;
							if (c[i] == 'h' || c[i] == 'l') {
								lengthModifier += c[i];
								++i;
							}
						}
						else ++i;
					}

					// The character after the optional parts is the conversion. For "%-08.3lf"
					// this gives flags "-", width "08", precision ".3", length "l" and conversion
					// "f".
					Specifier s = new Specifier(flags, minimumFieldWidth, precision, lengthModifier, "" + c[i]);

					specifiers.add(s);
				}
			}
			i++;
		}
		// Skips the closing quote and the comma after it. For "a%db",x,y the quote is at index 5,
		// so the ids start at 7 and split into ["x","y"].
		i+=2;
		
		// With nothing after the format, there are no ids.
		if (action.length() > i) {
			String[] ids2 = action.substring(i).split(Pattern.quote(","));
			ids = ids2;
		}
		else ids = new String[0];
	}

}
