/*
 * Builds a settings panel for choosing a button's press and release images, with keep-ratio and
 * filter options and a preview you can touch to see the press image. Each image is held twice: the
 * raw file bytes, which are handed back unchanged on OK, and a decoded Bitmap used only for the
 * preview. Checkbox changes, touches on the preview and newly picked files all go through
 * onChanged, which redraws the preview from the current bitmaps and checkbox states. OK passes the
 * bytes and both checkbox states to the subclass's onOk; Cancel and the phone's back button call
 * onCancel.
 */
package com.callelin.roboremofree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class ButtonImageSettingsInput extends VBWin
{
	/**
	 * Encoded image bytes exactly as read from the file or given to the constructor; null means no
	 * custom image, and null is what onOk receives in that case.
	 */
	private byte[] pressBitmapData, releaseBitmapData;
	private Button btnBrowsePressBitmap,btnBrowseReleaseBitmap;
	private VBCheckBox keepRatioCB,filterCB;
	/**
	 * Decoded copies of the byte arrays for the preview; null when no data was given or the data
	 * could not be decoded.
	 */
	private Bitmap pressBitmap, releaseBitmap;
	/**
	 * True while a finger is down on the preview, which selects the press image instead of the
	 * release image.
	 */
	private boolean btnPreviewPressed;
	private VBImageView previewView,pressView,releaseView;
	
	public ButtonImageSettingsInput(String title, byte[] _pressBitmapData, byte[] _releaseBitmapData, boolean _keepRatio, boolean _filter)
	{
		this.pressBitmapData=_pressBitmapData;
		this.releaseBitmapData=_releaseBitmapData;
		
		BitmapFactory.Options bitmapOptions=new BitmapFactory.Options();
		// ARGB_8888 keeps an alpha channel, so transparent areas of the image stay transparent in
		// the preview.
		bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		
		// decodeByteArray returns null for data it cannot decode, and the preview then falls back
		// to the built-in button drawable.
		if(pressBitmapData!=null) pressBitmap=BitmapFactory.decodeByteArray(pressBitmapData,0,pressBitmapData.length,bitmapOptions);
		if(releaseBitmapData!=null) releaseBitmap=BitmapFactory.decodeByteArray(releaseBitmapData,0,releaseBitmapData.length,bitmapOptions);
		
		TextView titleTV=new TextView(ct);
		titleTV.setText(title);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextSize(20);
		titleTV.setTextColor(colorTheme.titleColor);
		titleTV.setBackgroundColor(colorTheme.titleBgColor);
		addView(titleTV);
		addView(new Divider(ct,colorTheme.dividerColor));
		
		
		LinearLayout.LayoutParams lp_1_1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 on every child that uses these params makes the children in one row share its
		// width equally.
		lp_1_1.weight=1f;
		
		// Heights are fractions of the window height h; for example, with h=1000 the browse row is
		// 120 px and the preview 250 px.
		LinearLayout.LayoutParams lpBrowseButton=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , (int)(h*0.12));
		LinearLayout.LayoutParams lpPreviewView=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , (int)(h*0.25));
		
		LinearLayout buttonLayout=new LinearLayout(ct);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);		
		
		btnBrowsePressBitmap = new VBButton(ct);
		btnBrowsePressBitmap.setText("browse press img.");
		btnBrowsePressBitmap.setLayoutParams(lp_1_1);	
		buttonLayout.addView(btnBrowsePressBitmap);
		
		btnBrowseReleaseBitmap = new VBButton(ct);
		btnBrowseReleaseBitmap.setText("browse release img.");
		btnBrowseReleaseBitmap.setLayoutParams(lp_1_1);	
		buttonLayout.addView(btnBrowseReleaseBitmap);
		
		addView(buttonLayout);
		
		LinearLayout cbLayout=new LinearLayout(ct);
		cbLayout.setOrientation(LinearLayout.HORIZONTAL);
		keepRatioCB=new VBCheckBox(ct);
		keepRatioCB.setText(" keep ratio");
		keepRatioCB.setChecked(_keepRatio);
		keepRatioCB.setLayoutParams(lp_1_1);
		keepRatioCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onChanged();
			}
		});
		cbLayout.addView(keepRatioCB);
		
		filterCB=new VBCheckBox(ct);
		filterCB.setText(" filter");
		filterCB.setChecked(_filter);
		filterCB.setLayoutParams(lp_1_1);
		filterCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onChanged();
			}
		});
		cbLayout.addView(filterCB);
		
		addView(cbLayout);
		
		
		
		TextView previewTV=new TextView(ct);
		previewTV.setText(" preview:");
		previewTV.setTextSize(20);
		previewTV.setTextColor(colorTheme.selectedItemColor);
		addView(previewTV);
		
		LinearLayout previewLayout=new LinearLayout(ct);
		previewLayout.setOrientation(LinearLayout.HORIZONTAL);
		previewLayout.setLayoutParams(lpPreviewView);		
		
		previewView=new VBImageView(ct);
		// The listener is attached to the preview view rather than to the row that holds it.
		previewView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int action=event.getActionMasked();
		     
				if(action==MotionEvent.ACTION_DOWN)
				{
					btnPreviewPressed=true;
					onChanged();
				}
				if(action==MotionEvent.ACTION_UP)
				{
					btnPreviewPressed=false;
					onChanged();
				}
				// Returning true consumes ACTION_DOWN, which Android needs before it delivers the
				// matching ACTION_UP to this view; without it the preview would stay on the press
				// image.
				return true;
			}
		});
		
		previewLayout.addView(previewView);
		
		addView(previewLayout);
		
		// The variable is reused for a second, separate row that holds Cancel and OK.
		buttonLayout=new LinearLayout(ct);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		addView(buttonLayout);
		
		Button cancelButton=new VBButton(ct);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutParams(lp_1_1);
		
		Button okButton=new VBButton(ct);
		okButton.setText("OK");
		okButton.setLayoutParams(lp_1_1);
		
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(okButton);
		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sends whatever bytes are current, either the constructor's or the last
				// successfully read file, and not the decoded bitmaps.
				onOk(pressBitmapData,releaseBitmapData,keepRatioCB.isChecked(),filterCB.isChecked());
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}
		});
		
		// Inside the anonymous listeners, this refers to the listener, so this reference is what
		// lets them show the panel again.
		final ButtonImageSettingsInput settingsInput=this;// for onFileOpenedListener
		
		btnBrowsePressBitmap.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final String dialogTitle=mainActivity.getResources().getString(R.string.select_image);
				OnFileOpenedListener onFileSelectedListener=new OnFileOpenedListener()
				{
					public void onFileOpened(UniFile f)
					{    
						try
						{
							// The buffer is sized to the file length and kept only when all of it
							// was read.
							int len = (int) f.length();
							byte[] data = new byte[len];
							FileInputStream fis = f.getInputStream();
							new DataInputStream(fis).readFully(data);
							fis.close();
							// The bytes are stored before decoding; if the file is not a decodable
							// image, pressBitmap becomes null and the preview shows the default
							// pressed drawable.
							pressBitmapData = data;
							BitmapFactory.Options bitmapOptions=new BitmapFactory.Options();
							bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
							pressBitmap=BitmapFactory.decodeByteArray(pressBitmapData,0,len,bitmapOptions);							
							onChanged();							
							// The panel is shown again in every outcome: after a successful read,
							// after an IOException and after onFileNotOpened.
							settingsInput.show();
						}
						catch(IOException e)
						{
							settingsInput.show();
							// The panel is shown first and the error message after it.
							mainActivity.showError(dialogTitle,"Error: " +e.toString());
						}
					}

					public void onFileNotOpened(String errorMessage)
					{
						settingsInput.show();
						// A null message means nothing was opened and there is no error to report,
						// so only the panel is restored.
						if(errorMessage!=null)
						{
							mainActivity.showError(dialogTitle,"Error: " +errorMessage);							
						}						
					}
				};

				mainActivity.tryOpenFile(dialogTitle, "ui_btn_press_img_import", null, "image/*", onFileSelectedListener, false, false);
			}
		});
		
		// Same flow as the press handler, but it writes releaseBitmapData and releaseBitmap.
		btnBrowseReleaseBitmap.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final String dialogTitle=mainActivity.getResources().getString(R.string.select_image);
				OnFileOpenedListener onFileSelectedListener=new OnFileOpenedListener()
				{
					public void onFileOpened(UniFile f)
					{    			
						try
						{
							int len=(int)f.length();
							byte[] data=new byte[len];
							FileInputStream fis=f.getInputStream();
							new DataInputStream(fis).readFully(data);
							fis.close();
							releaseBitmapData=data;
							BitmapFactory.Options bitmapOptions=new BitmapFactory.Options();
							bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
							releaseBitmap=BitmapFactory.decodeByteArray(releaseBitmapData,0,len,bitmapOptions);
							
							onChanged();							
							settingsInput.show();
						}
						catch(IOException e)
						{
							settingsInput.show();
							mainActivity.showError(dialogTitle,"Error: " +e.toString());
						}
					}

					public void onFileNotOpened(String errorMessage)
					{
						settingsInput.show();
						if(errorMessage!=null)
						{
							mainActivity.showError(dialogTitle,"Error: " +errorMessage);							
						}						
					}
				};

				mainActivity.tryOpenFile(dialogTitle, "ui_btn_release_img_import", null, "image/*", onFileSelectedListener, false, false);
			}
		});
		
		// Runs last because updatePreviewView reads previewView and both checkboxes; the
		// setChecked calls above run before their listeners are attached, so they cause no update
		// on a half-built panel.
		onChanged();//init preview
	}

	/**
	 * Draws nothing itself; everything visible comes from the child views.
	 */
	@Override
	public void paint(Canvas c)
	{		
	}

	//called when back button on phone is pressed
	public void backPressed()
	{
		onCancel();		
	}

	/**
	 * Picks the press or release bitmap from btnPreviewPressed; when that bitmap is null, it
	 * decodes the matching default drawable again on every call, then applies the keep-ratio and
	 * filter settings.
	 */
	private void updatePreviewView()
	{
		Bitmap bmp;
		
		if(btnPreviewPressed)
		{
			bmp=pressBitmap;
			if(bmp==null) bmp=BitmapFactory.decodeResource(previewView.getResources(),R.drawable.btn_pressed2);
		}
		else
		{
			bmp=releaseBitmap;
			if(bmp==null) bmp=BitmapFactory.decodeResource(previewView.getResources(),R.drawable.btn2);
		}
				
		previewView.setBitmap(bmp,keepRatioCB.isChecked(),filterCB.isChecked());
	}	
	
	
	private void onChanged()
	{
		updatePreviewView();
	}

	/**
	 * Receives the raw bytes, either of which may be null, and the two checkbox states.
	 */
	abstract public void onOk(byte[] pressBitmapData, byte[] releaseBitmapData, boolean keepRatio, boolean filter);
	abstract public void onCancel();
}
