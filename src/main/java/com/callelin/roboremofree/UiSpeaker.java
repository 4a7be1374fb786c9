/*
 * A layout item that shows a speaker image with a caption and plays tones when it receives
 * commands. exe reads an empty command as the default frequency and duration, or "freq ms" as two
 * integers, and hands them to beep. beep builds one mono PCM buffer from the waveform, volume,
 * sample rate and sample size and plays it on a static AudioTrack that a helper thread releases
 * afterwards. receiveData writes raw bytes to the streaming track only when that track exists.
 * toString and fromString save and restore the settings through VBDataStore, and
 * onEditOptionSelected opens dialogs that change them and call onChanged.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiSpeaker extends UiItem
{
	public String id;
	public String label;
	
	private int defaultFreq;
	
	private int defaultDuration;
	private String waveForm; //"sine" or "square"
	
	/**
	 * Sample buffer reused across beeps; it is replaced only when a longer beep needs more bytes,
	 * so it can be longer than the current sound.
	 */
	private byte[] beepBuffer;
	public String mode; //"buzzer" or "stream"
	private int sampleRate;
	private int bitsPerSample; //8 or 16
	/**
	 * 100 maps to full sample amplitude; beep clamps higher values to that maximum.
	 */
	private int volume; //in percents
	private AudioTrack streamingAudioTrack;

	private View view;
	
	public void start()
	{
		
	}
	public void stop()
	{
		
	}
	
	public void paint(Canvas canvas)
	{
		// Item geometry is scaled by VBWin.w and VBWin.h into pixels. The view is laid out at the
		// origin at the item's size and moved onto the canvas by translation.
		int px = (int)(getX()*VBWin.w);
		int py = (int)(getY()*VBWin.h);
		int pw = (int)(getW()*VBWin.w);
		int ph = (int)(getH()*VBWin.h);
			
		view.layout(0, 0, pw, ph);
		canvas.save();
		canvas.translate(px, py);
		view.draw(canvas);
		canvas.restore();	
		
		
		Ui.paint.setStrokeWidth(0);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setColor(Color.BLACK);
		
		// The caption baseline sits 5 px below the box, adjusted by Ui.fontAscent, and the text is
		// drawn at the box's horizontal midpoint.
		float dy = py + ph + 5 - Ui.fontAscent;
		
		canvas.drawText(label, px + pw/2, dy, Ui.paint);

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
	
	public void exe(String toBeReceived)
	{
		if(toBeReceived.length()==0)
		{
			beep(defaultFreq, defaultDuration);
		}
		else
		{
			// Only exactly two space-separated parts are played, so "440 200" plays 440 Hz for 200
			// ms. Other part counts, non-integer parts and exceptions from beep are ignored
			// without feedback.
			String[] expl = toBeReceived.split(" ");
			if(expl.length == 2)
			{
				try
				{
					beep(Integer.parseInt(expl[0]), Integer.parseInt(expl[1]));
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
	
	public void receiveData(byte[] data, int len, boolean receivedFromBT)
	{
		if(streamingAudioTrack != null)
		{
			// Writes are serialised on the track object so that concurrent receives don't
			// interleave their bytes.
			synchronized (streamingAudioTrack)
			{
				streamingAudioTrack.write(data, 0, len);
			}
		}
	}
	
	@Override
    public String toString()
    {
		VBDataStore store = new VBDataStore();
		storeParams(store);
		
		store.putString("id", id);
		store.putString("label", label);
		store.putInt("freq", defaultFreq);
		store.putInt("duration", defaultDuration);
		store.putString("waveForm", waveForm);
		store.putString("mode", mode);
		store.putInt("sampleRate", sampleRate);
		store.putInt("bitsPerSample", bitsPerSample);
		store.putInt("volume", volume);

		return store.toString();
    }
    
    public static UiSpeaker fromString(String value)
    {
    	// The no-argument constructor runs init first, so every key missing from the store falls
    	// back to the init defaults.
    	UiSpeaker newButton = new UiSpeaker();
    	
    	VBDataStore store = VBDataStore.fromString(value);
    	newButton.loadParams(store);

    	newButton.id = store.getString("id", "");
    	newButton.label = store.getString("label", "");
    	newButton.defaultFreq = store.getInt("freq", newButton.defaultFreq);
    	newButton.defaultDuration = store.getInt("duration", newButton.defaultDuration);
    	newButton.waveForm = store.getString("waveForm", newButton.waveForm);
    	newButton.mode = store.getString("mode", newButton.mode);
    	newButton.sampleRate = store.getInt("sampleRate", newButton.sampleRate);
    	newButton.bitsPerSample = store.getInt("bitsPerSample", newButton.bitsPerSample);
    	newButton.volume = store.getInt("volume", newButton.volume);

    	return newButton;
    }
    
    public UiSpeaker(float ax, float ay, float aw, float ah)
	{
		setX(ax);
		setY(ay);
		setW(aw);
		setH(ah);
		
		init();
	}
    
    public UiSpeaker()
    {
    	init();
    }
    
    private void init()
    {
    	// The pointer handlers are empty; sound is produced only through exe.
    	isInteractive = false;
		
		id = "";
		label = "";
		
		defaultFreq = 1000;
		defaultDuration = 500;
		waveForm = "square";
		mode = "buzzer";
		
		sampleRate = 44100;
		bitsPerSample = 16;
		volume = 50;
		
		// The speaker drawable is shown through a plain View, which paint lays out and draws on
		// each call.
		view = new View(VBWin.mainActivity);
		view.setBackgroundResource(R.drawable.speaker);
    }
    
    public String[] getEditOptions()
	{
    	return new String[]
    	{
    		"set id",
    		"set label",
    		"set volume",
    		"set sample rate",
    		"set def. freq.",
    		"set def. duration",
    		"set waveform",
    	};
	}
    
    public void onEditOptionSelected(String optName)
    {
    	// Options are matched by prefix. Each dialog's onOk stores the new value and then calls
    	// onChanged so the change is reported.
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
    	
    	if(optName.startsWith("set def. freq."))
    	{
    		new IntInput(optName + " (Hz)", null, defaultFreq)
    		{
    			public void onOk(int newVal)
    			{
    				defaultFreq = newVal;
    				onChanged();;
    			}
    		}.show();
    	}
    	
    	if(optName.startsWith("set def. duration"))
    	{
    		new DurationInput(optName + " (ms)", null, "" + defaultDuration)
    		{
    			public void onOk(String dStr)
    			{
    				// An empty duration is treated as 0 ms.
    				if(dStr.length() == 0) dStr = "0";
    				defaultDuration = Integer.parseInt(dStr);
    				onChanged();
    			}
    		}.show();
    	}
    	
    	if(optName.startsWith("set sample rate"))
    	{
    		new IntInput(optName + " (Hz)", null, sampleRate)
    		{
    			public void onOk(int val)
    			{
    				sampleRate = val;
    				onChanged();
    			}
    		}.show();
    	}
    	
    	if(optName.startsWith("set waveform"))
    	{
    		// Maps the current waveform to a list index; any other value leaves index 0, which is
    		// sine.
    		int sel = 0;
    		if(waveForm.equals("sine")) sel = 0;
    		if(waveForm.equals("square")) sel = 1;
    		if(waveForm.equals("triangle")) sel = 2;
    		
    		new ChooserInput("set waveform", null, new String[] {"sine", "square"}, sel)
    		{
    		   public void onOk(String entry, int selInd)
    		   {
    			   if(selInd == 0)
    			   {
    				   waveForm = "sine";
    			   }
    			   if(selInd == 1)
    			   {
    				   waveForm = "square";
    			   }
    			   if(selInd == 2)
    			   {
    				   waveForm = "triangle";
    			   }
    			   
    	    	   onChanged();
    		   }
    		}.show();
    	}
    	
    	if(optName.startsWith("set sample size"))
    	{
    		int sel = bitsPerSample==16 ? 1 : 0;
    		
    		new ChooserInput("set sample size", null, new String[] {"8-bit", "16-bit"}, sel)
    		{
    			public void onOk(String entry, int selInd)
    			{
    				if(selInd == 0)
    	 			{
    					bitsPerSample = 8;
    	 			}
    				if(selInd == 1)
    	 			{
    					bitsPerSample = 16;
    	 			}
    				
    				onChanged();
    			}
    		}.show();
    	}
    	
    	if(optName.startsWith("set volume"))
    	{
    		new IntInput(optName, null, volume)
    		{
    			@Override
    			public void onOk(int val)
    			{
    				volume = val;
			    	onChanged();
    			};
    		}.show();
    	}
    	
    	if(optName.startsWith("set label"))
    	{
    		new StringInput(optName, null, label)
    		{
    			public void onOk(String newVal)
    			{
    				label = newVal;
    				onChanged();
    			}
    		}.show();
    	}
    	
    	
    	
    	
    	if(optName.startsWith("set mode"))
    	{
    		int defInd = 0;
    		if(mode.equals("buzzer")) defInd = 0;
    		if(mode.equals("stream")) defInd = 1;
    		new ChooserInput("set mode", null, new String[] {"buzzer", "stream"}, defInd)
    		{
    			public void onOk(String opt, int selInd)
    			{
    				if(selInd==0)
    				{
    					mode = "buzzer";
    				}
    				if(selInd==1)
    				{
    					mode = "stream";
    				}
    				onChanged();
    			}
    		}.show();
    	}
    }
    
	private void beep(int freq, int len)
	{
		// Phase step per sample is 2πf/fs, so 1000 Hz at 44100 Hz advances about 0.1425 rad per
		// sample.
		double radsPerBeep = (double)freq * (2 * Math.PI) / sampleRate;
		// y2 and fs2 feed the integer square-wave test below.
		int y2 = 2 * freq;
		int fs2 = 2*sampleRate;
		
		// Peak amplitudes come from the volume percentage, rounded: volume 50 gives 16384 for
		// 16-bit and 64 for 8-bit. The negated copies are the square wave's low level.
		int sv = (int)(32767.0f*(float)volume/100.0f+0.5f);
		int svb = (int)(127.0f*(float)volume/100.0f+0.5f); 
		if(sv > 32767) sv = 32767;
		if(svb > 127) svb = 127;
		int svn = -sv;
		int svbn = -svb;

		//store lengths as even - it's easier due to buffer encoding
		int bufLenEv = (int)((double)sampleRate*(double)len/1000.0+0.5)/2*2;

		// The sample count is rate*ms/1000, rounded and then floored to even: 44100 Hz and 500 ms
		// give 22050 samples, which is 44100 bytes at 16 bits and 22050 bytes at 8 bits.
		int streamLen;
		if(bitsPerSample == 16) streamLen = 2*bufLenEv;
		else streamLen = bufLenEv;
		
		if(beepBuffer == null)
		{
			beepBuffer = new byte[streamLen];
		}
		if(beepBuffer.length < streamLen)
		{
			beepBuffer = new byte[streamLen];
		}
		
		
		if(bitsPerSample == 16)
		{
			if(waveForm.equals("sine"))
			{
				int i;
				for(i=0; i<bufLenEv; i++)
				{
					int sraw = (int)(sv * Math.sin((double)i*radsPerBeep));
					// 16-bit samples are signed and written low byte first, two bytes per sample.
					beepBuffer[2*i] = (byte)(sraw & 0x00FF); 
					beepBuffer[2*i+1] = (byte)((sraw>>8) & 0x00FF);
				}
			}
			
			if(waveForm.equals("square"))
			{
				int i;
				for(i=0; i<bufLenEv; i++)
				{
					// Integer half-period test: with f=1000 and fs=44100 a cycle is 44.1 samples,
					// and the sample stays positive while (i*2f) mod 2fs is at most fs. The
					// product is taken in long so that long beeps don't overflow.
					int hv = (int)(((long)i*y2) % fs2);
					int s = sv;
					if(hv > sampleRate) s = svn;
					
					beepBuffer[2*i] = (byte)(s & 0x00FF); 
					beepBuffer[2*i+1] = (byte)((s>>8) & 0x00FF);
				}
			}
		}
		else
		{
			if(waveForm.equals("sine"))
			{
				int i;
				for(i=0; i<bufLenEv; i++)
				{
					double dsv = (double)svb;
					double waves = (double)i*radsPerBeep;
					int sraw = (int)(dsv * Math.sin(waves));
					// 8-bit PCM is unsigned, so samples are shifted by 128 to put silence at 128.
					sraw += 128;
					beepBuffer[i] = (byte)(sraw & 0x00FF); 
				}
			}
			
			if(waveForm.equals("square"))
			{
				int i;
				for(i=0; i<bufLenEv; i++)
				{
					int hv = (int)(((long)i*y2) % fs2);
					int s = svb;
					if(hv > sampleRate) s = svbn;
					s += 128;
					beepBuffer[i] = (byte)(s & 0x00FF); 
				}
			}
		}
		
		
		try
		{
			int encodingMode = AudioFormat.ENCODING_PCM_16BIT;
			if(bitsPerSample == 8) encodingMode = AudioFormat.ENCODING_PCM_8BIT;

			// In MODE_STATIC the track's buffer is sized to streamLen bytes, and the whole sound
			// is written before play starts.
			AudioTrack at = new
			AudioTrack(AudioManager.STREAM_MUSIC,
			sampleRate,
			AudioFormat.CHANNEL_OUT_MONO,
			encodingMode,
			streamLen,
			AudioTrack.MODE_STATIC);

			at.setStereoVolume(1.0f, 1.0f);
			at.write(beepBuffer, 0, streamLen);
			at.play();
			
			final AudioTrack track = at;
			final int duration = len;
			// A helper thread waits the beep length plus 200 ms, then stops, flushes and releases
			// the track, so each beep frees its own track. Failures here and while building the
			// track are ignored.
			Thread t = new Thread()
			{
				public void run()
				{
					try
				    {
						sleep(duration + 200);
						track.stop();
						track.flush();
						track.release();
				    }
					catch(Exception e)
					{
						
					}
				}
			};
			t.start();
		}
		catch(Exception e)
		{
			
		}
	}
}
