/*
 * Turns a printf-style config such as printf("%d V", A.X) into literal text parts and format
 * specifiers, subscribes to the UI items named in its argument list, and builds the formatted
 * string when their values arrive. setAction parses the format and registers ProcessingItemTrigger
 * objects. getResult interleaves stringParts with each specifier, which getValue formats from
 * stringData or from the literal id text. Both run while holding a lock on stringParts, so a
 * reparse and a format never overlap. The item draws as a button background with its fixed text
 * centred, and saves its settings through VBDataStore.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

import java.util.Vector;
import java.util.regex.Pattern;

public class UiPrintf extends UiProcessingItem{

	public String config;	// example: printf("%d %d", A.X, B.Y);
	public String triggerString;	// if empty - any received var will trigger; else - only listed; example: "A.X, B.Y" or "AX, BY" (equals!)
	
	public String text;
	private float textSize;
	
	/**
	 * Rebuilt by each setAction; entry i formats argument i of ids.
	 */
	private Vector<Specifier> specifiers;
	/**
	 * Holds the literal text before each specifier, plus any trailing text. It is also the lock
	 * object, so it is created once in init and later only cleared, never replaced.
	 */
	private Vector<String> stringParts;
	
	private View view;
	

	@Override
	public String toString(){
		
		VBDataStore ds = new VBDataStore();
		
		// Stores the base-class parameters first so that fromString can read them back with
		// loadParams in the same order.
		storeParams(ds);
		ds.putString("config", config);
		ds.putString("triggerString", triggerString);
		ds.putString("text", text);
		ds.putFloat("textSize", textSize);
		
		return ds.toString();
	}

	
	public static UiPrintf fromString(String s){
		
		UiPrintf ipf = new UiPrintf();
		
		VBDataStore ds = VBDataStore.fromString(s);
		
		ipf.loadParams(ds);
		// The constructor has already run init, so any key that is missing keeps its init default.
		ipf.config = ds.getString("config", ipf.config);
		ipf.triggerString = ds.getString("triggerString", ipf.triggerString);
		ipf.text = ds.getString("text", ipf.text);
		ipf.textSize = ds.getFloat("textSize", Ui.getDefaultTextSize());
		
		return ipf;
	}
	
	
	
	
	public void init(){
		isInteractive = false;
		config = "printf(\"\")";
		triggerString = "";
		text = "printf()";
		textSize = Ui.getDefaultTextSize();
		
		// Only provides the background that paint draws; it is never attached to a layout.
		view = new View(VBWin.mainActivity);
		view.setBackgroundResource(R.drawable.btn2);
		
		stringParts = new Vector<String>();
	}
	
	public UiPrintf(float x, float y, float w, float h){
		init();
		setX(x);
		setY(y);
		setW(w);
		setH(h);
	}

	public UiPrintf(){
		init();
	}
	
	
	
	public void updateAction(){
		
		synchronized(this.stringParts){
			// Holding the lock keeps getResult from formatting while parts and specifiers are half
			// rebuilt.
			this.setAction(config);
		}
	}
	
	
	/**
	 * Trace for printf("%d V", A.X): s becomes "%d V", A.X inside its quotes, and stringParts
	 * becomes ["", " V"]. The specifiers are [d], and ids becomes ["A.X"].
	 */
	private void setAction(String action){
		
		// get printf string
		int index = action.indexOf("\"");
		// Everything from the first quote on is parsed; a trailing ");" or ")" is dropped, so the
		// text ends with the closing quote followed by the id list. Without a quote there is no
		// format.
		String s = index == -1 ? "" : action.substring(index);
		if(s.endsWith(");"))
			s = s.substring(0, s.length()-2);
		else if(s.endsWith(")"))
			s = s.substring(0, s.length()-1);
		
		
		// Two quotes past the end stop the parse where the closing quote is missing or the text
		// ends in \ or %.
		char c[] = new char[s.length() + 2];
		for(int i=0; i<s.length(); i++)
			c[i] = s.charAt(i);
		// The two padding quotes stop the parse when the closing quote is missing or the text ends
		// in \ or %.
		c[c.length-2] = c[c.length-1] = '"';
		

		// parse
		String s2 = "";
		specifiers = new Vector<UiPrintf.Specifier>();
		stringParts.setSize(0);
		
		// Starts at 1 to skip the opening quote; the loop ends only through the return on a quote.
		for(int i=1; ;i++){
			
			// \ character
			if(c[i]=='\\'){
				// The escaped character is copied literally, so \" keeps a quote in the text.
				s2 += c[++i];
				
			// " character - end
			}else if(c[i]=='"'){
				
				if(s2.length() > 0)
					stringParts.add(s2);
				
				// True only when at least two characters follow a real closing quote; a padding
				// quote sits past the end of s.
				if(s.length() > i+2){
					
					String idList = s.substring(i+1);
					idList = idList.replace(" ", "");
					idList = idList.replace("\n", "");
					// This assumes the first character after the quote is the comma.
					idList = idList.substring(1);			// remove comma
				
					this.ids = idList.split(Pattern.quote(","));
					
					// init
					this.stringData = new String[this.ids.length];
					for(int j=0; j<this.stringData.length; j++)
						this.stringData[j] = null;
					
					// subscribe outputs
					int count = ui.getItemCount();
					for(int k=0; k<count; k++){
						
						UiItem item = ui.getItem(k);
						
						if(item instanceof ProcessableUiItem){
							ProcessableUiItem p = (ProcessableUiItem)item;
							// Drops this printf's earlier triggers so a reparse does not subscribe
							// twice.
							p.removeAllTriggers(this);
							for(int j=0; j<this.ids.length; j++){
								
								// is this id inside processable item?
								String id = this.ids[j];
								
								// removing .B part from .B0 .B1 .B2 .B3 arguments
								int p_B = id.indexOf(".B");
								// A.B2 subscribes to A; getIntValue later extracts byte 2.
								if(p_B != -1)
									id = id.substring(0,  p_B);
								// A result of -1 means the item does not own this id; any other
								// value is passed into the trigger.
								int p_item = p.hasThisId(id);
								if(p_item != -1){
									
									// check trigger string (should this id trigger printf?)
									boolean trigger = false;
									
									// An empty trigger string makes every argument trigger output.
									if(this.triggerString.length()==0)
										trigger = true;
									else{
										
										String filter[];
										
										if(this.triggerString.indexOf(",")==-1)
											filter = new String[]{this.triggerString.replace(" ", "").replace("\n", "")};
										else
											filter = this.triggerString.replace(" ", "").replace("\n", "").split(Pattern.quote(","));
										
										// The filter is matched against the id after .B stripping,
										// so "A" triggers for A.B0.
										for(int f=0; f<filter.length; f++){
											if(id.equals(filter[f]))
												trigger = true;
										}
									}
									
									// Arguments that do not trigger are still subscribed, with the
									// flag set to false.
									p.addTrigger(new ProcessingItemTrigger(this, j, p_item, trigger), id);
									
									// Fills slot j from the item now, before any trigger arrives.
									this.stringData[j] = p.getValueForPrintf(id);	// set .value
								}
							}
						}
					}
				}else
					this.ids = new String[]{};
				
				return;
				
			// % character
			}else if(c[i]=='%'){
				
				// new %% - escaping % with itself
				if(c[++i] == '%'){
					s2 += "%";
					
				// new % specifier
				}else{
					
					// new specifier
					stringParts.add(s2);
					s2 = "";
					
					// flags
					String flags = "";
					// At most one flag character is taken.
					if(c[i]=='-' || c[i]=='+' || c[i]==' ' || c[i]=='#' || c[i]==' '){
						flags += c[i];
						i++;
					}
					
					// width
					String width = "";
					if(c[i]=='*'){
						width += "*";
						i++;
					}else
						while(c[i]>='0' && c[i]<='9')
							width += c[i++];
					
					// precision
					String precision = "";
					if(c[i]=='.'){
						precision += '.';
						i++;
						if(c[i]=='*'){
							precision += '*';
							i++;
						}else{
							while(c[i]>='0' && c[i]<='9'){
								precision += c[i];
								i++;
							}
						}
					}
						
					// length modifiers
					String length = "";
					// hh and ll are consumed as pairs; getValue leaves the length out of the Java
					// format.
					if(c[i] == 'h' || c[i] == 'l' || c[i]=='j' || c[i]=='z' || c[i]=='t' || c[i]=='L'){
						length += c[i];
						if(c[i] == 'h' || c[i] == 'l'){
							i++;
							if(c[i] == 'h' || c[i] == 'l'){
								length += c[i];
								i++;
							}
						}else
							i++;
					}
					
					// specifier
					String specifier = c[i] + "";
					
					specifiers.add(new Specifier(flags, width, precision, length, specifier));
				}
				
			// simple character
			}else
				s2 += c[i];
		}
	}
	
	
	
	/**
	 * Example: parts ["", " V"], ids ["A.X"] and stringData ["12"] give "12 V".
	 */
	public String getResult(){
		
		synchronized(this.stringParts){
		
			String result = "";
			
			int strCount = stringParts.size();
			int specCount = specifiers.size();
	
			// When there are fewer arguments than specifiers, the extra specifiers print nothing.
			if(ids.length < specCount)
				specCount = ids.length;
			
			for(int i=0; i<strCount; i++){
				result += stringParts.elementAt(i);
				if(i<specCount){	
					result += getValue(i, specifiers.elementAt(i));
				}
			}
			
			return result;
		}
	}
	
	
	
	/**
	 * Example: A.B1 receiving "0x1234" gives byteIndex 1 and value 4660, and (4660>>8)&0xff
	 * returns 18.
	 */
	private int getIntValue(int index){
		
		String cmd = ids[index];
		int byteIndex = -1;
		
		// check .B0, .B1, .B2, .B3 specifiers
		int dotIndex = cmd.indexOf(".B");
		if(dotIndex != -1){
			// Takes the digit right after .B as the byte number.
			byteIndex = cmd.charAt(dotIndex + 2) - '0';
			cmd = cmd.substring(0, dotIndex);
		}
		
		// string data received?
		if(stringData[index] != null)
			cmd = stringData[index];
		
		// convert to integer
		int value = 0;
		
		try{
			if(cmd.startsWith("0x"))
				value = Integer.parseInt(cmd.substring(2), 16);
			else
				value = Integer.parseInt(cmd);
		}catch(Exception e){
			// A value that cannot be parsed formats as 0.
			return 0;
		}
			
		// return
		if(byteIndex >= 0)
			return (value >> (byteIndex*8)) & 0xff;		// value for .B0, .B1, .B2, .B3
		else
			return value;	// value for 0,1,2,-2,-1,etc...
	}

	
	private float getFloatValue(int index){
		
		// Any non-numeric value formats as 0.0.
		String cmd = stringData[index] == null ? ids[index] : stringData[index];
		try{
			return Float.parseFloat(cmd);
		}catch(Exception e){
			return 0;
		}
	}	
	
	
	private String getValue(int index, Specifier specifier){
		
		// build string
		String s = "%" + specifier.sFlags;
		s += specifier.sWidth;
		s += specifier.sPrecision;

		// handle unsigned
		boolean unsigned = false;
		
		// Java has no %u, so the value goes out through %d as a masked long. For example, -1
		// prints 4294967295.
		if(specifier.sSpecifier.equals("u")){
			s += "d";
			unsigned = true;
		}else
			s += specifier.sSpecifier;
		
		// format
		try{
			if(specifier.isFloat){			// float / double
				float f = getFloatValue(index);
				return String.format(s, Float.valueOf(f));
			}else{
				if(unsigned){	// unsigned
					
					int i = getIntValue(index);
					long l = (long)i & 0xffffffffL;
					
					return String.format(s, Long.valueOf(l));
				}else{			// signed i / d
					int i = getIntValue(index);
					return String.format(s, Integer.valueOf(i));
				}
			}
		}catch(Exception e){
			// A format error raises the error dialog and leaves that slot empty.
			showError(e.toString());
			return "";
		}
	}


	@Override
	public String[] getEditOptions() {
		// These strings must match the ones tested in onEditOptionSelected exactly.
		return new String[] {
			    "config.",
				"set trigger",
				"set text",
				"set text size"
				};
	}

	
	public void onEditOptionSelected(String option) {

		if(option.equals("set text"))
			new StringInput(option, null, text)
			{
				@Override
				public void onOk(String s){
					text = s;
					onChanged();
				}
			}.show();
		
		if(option.equals("config."))
			new StringInput(option, null, config)
			{
				@Override
				public void onOk(String s){
					config = s;
					// Reparses so the subscriptions follow the new argument list.
					updateAction();
					onChanged();
				}
			}.show();
			
		if(option.equals("set trigger"))
			new StringInput(option, null, triggerString, "empty = any")
			{
				@Override
				public void onOk(String s){
					triggerString = s;
					updateAction();
					onChanged();
				}
			}.show();
		
		if(option.equals("set text size"))
			new StringInput(option, null, textSize + "")
			{
				@Override
				public void onOk(String s){
					s = s.replace(" ", "");
					// An unparsable size keeps the old value.
					try{ textSize = Float.parseFloat(s); }catch(Exception e){}
					onChanged();
				}
			}.show();
	}


	@Override
	public void onPointerDown(float x, float y) {
		
	}


	@Override
	public void onPointerMoved(float x, float y, float prevX, float prevY) {
		
	}


	@Override
	public void onPointerUp(float x, float y, float prevX, float prevY) {
	
	}


	@Override
	public void paint(Canvas canvas) {
		
		// Position and size are fractions of the window, scaled to pixels here.
		int x = (int)(getX() * VBWin.w);
		int y = (int)(getY() * VBWin.h);
		int w = (int)(getW() * VBWin.w);
		int h = (int)(getH() * VBWin.h);

		view.layout(0, 0, w, h);
		canvas.save();
		canvas.translate(x, y);
		view.draw(canvas);
		canvas.restore();
		
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setTextAlign(Paint.Align.CENTER);
		Ui.paint.setStrokeWidth(0);
		Ui.paint.setColor(0xff000000);
		Ui.setTextSize(textSize);
		// Draws the fixed label text, not getResult.
		canvas.drawText(text, x + w/2, y + h/2 + Ui.textOffsetY, Ui.paint);
		// Ui.paint is shared, so the default size is restored for other items.
		Ui.setDefaultTextSize();
	}

	
	
	
	
	
	/**
	 * Holds one parsed % conversion; the text fields have their spaces removed.
	 */
	private class Specifier{
		String sFlags="", sWidth="", sPrecision="", sLength="", sSpecifier="";
		boolean isFloat = false;
		
		public Specifier(String flags, String width, String precision, String length, String specifier){
			
			sFlags = flags;
			sWidth = width;
			sPrecision = precision;
			sLength = length;
		
			sWidth = sWidth.replace(" ", "");
			sPrecision = sPrecision.replace(" ", "");
			sLength = sLength.replace(" ", "");
			
			sSpecifier = specifier.replace(" ", "");
			// Java's formatter knows C's signed "i" as "d".
			if(sSpecifier.length()==0 || sSpecifier.equals("i"))
				sSpecifier = "d";
			
			// e, E, g, G and f read a float; every other conversion reads an integer.
			if(sSpecifier.startsWith("e") || sSpecifier.startsWith("E") || sSpecifier.startsWith("g") || sSpecifier.startsWith("G") || sSpecifier.startsWith("f"))
				isFloat = true;
			else
				isFloat = false;
			
		}
		
		@Override
		public String toString() {
			String s;
			
			s = "flags: " + sFlags + ", ";
			s += "width: " + sWidth + ", ";
			s += "prec: " + sPrecision + ", ";
			s += "len: " + sLength + ", ";
			s += "spec: " + sSpecifier + ", ";
			s += "isFloat: " + isFloat + ".";
			
			return s;
		}
	}
	
	
	private static void showError(String message){
		VBWin.mainActivity.showError("printf error", message);
	}
	
	
	private static void debug(String s){
		System.out.println(s);
	}
	
	private static void debug(String[] s){
		for(int i=0; i<s.length; i++)
			System.out.println(s[i]);
	}
}
