/*
 * A window for browsing the folders under the external storage root. The user can tap a file to
 * choose it, press OK to choose the current folder, make a folder, or create a new empty file, and
 * the chosen path is reported through the abstract onSelected. All navigation changes the shared
 * field dir and then calls updateLayout, which rebuilds the title path and the list rows from it.
 * Whenever something is chosen, the folder is saved in the activity's preferences under the window
 * title. A later chooser with the same title and no initial folder reopens there.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public abstract class VBFileChooser extends VBWin {
	/**
	 * The storage root: "home" jumps here, and "up" does nothing while dir equals it exactly.
	 */
	private String homeDir;
	/**
	 * The folder currently listed. Child paths are built by appending '/' and the entry name.
	 */
	private String dir;
	/**
	 * Shown as the heading and also used as the preferences key for the remembered folder.
	 */
	private String title;
	private LinearLayout buttonLayout;
	private TextView currentPathView;
	/**
	 * One row per directory entry, rebuilt by updateLayout. optionPressed runs parallel to it with
	 * the same length and index, and marks a row that got a press not yet cancelled.
	 */
	private TextView tv[];
	private boolean[] optionPressed;
	private LinearLayout scrollViewLayout;
	private boolean showOnlyFolders;
	
	
	public VBFileChooser(String title, String initialDir, boolean showMkdir, boolean showOk, boolean showNew, boolean showOnlyFolders) {		
	    // remember parameters for later use
		this.showOnlyFolders=showOnlyFolders;
		this.title=title;
		
		// directory
		homeDir=Environment.getExternalStorageDirectory().getAbsolutePath();
		// A null initialDir means reopen the folder last stored for this title, falling back to
		// the storage root the first time. A given initialDir always wins over the stored one.
		SharedPreferences prefs=mainActivity.getPreferences(Context.MODE_PRIVATE);
		if(initialDir==null)
			dir=prefs.getString(title, homeDir);
		else
			// if initial dir was set, then don't use stored dir
			dir=""+initialDir;
		
		// title
    	TextView tvTitle=new TextView(ct);
    	tvTitle.setText(title);
    	tvTitle.setGravity(Gravity.CENTER);
    	tvTitle.setTextSize(20.0f);
    	tvTitle.setTextColor(colorTheme.titleColor);
    	tvTitle.setBackgroundColor(colorTheme.titleBgColor);
    	addView(tvTitle);
    	
    	// divider
    	addView(new Divider(ct, colorTheme.dividerColor));
    	
		// button panel
    	buttonLayout=new LinearLayout(ct);
    	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    	addView(buttonLayout);
    	
    	// buttons
    	LinearLayout.LayoutParams glp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	// Every button shares one layout object with weight 1, so whichever buttons are shown
    	// split the row width equally.
    	glp.weight=1.0f;
    	
    	VBButton bHome=new VBButton(ct);
    	bHome.setText("home");
    	bHome.setLayoutParams(glp);
    	
    	VBButton bUp=new VBButton(ct);
    	bUp.setText("up");
    	bUp.setLayoutParams(glp);

    	VBButton bMkdir=new VBButton(ct);
    	bMkdir.setText("mkdir");
    	bMkdir.setLayoutParams(glp);

    	VBButton bOk=new VBButton(ct);
    	bOk.setText("OK");
    	bOk.setLayoutParams(glp);
    	
    	VBButton bNew=new VBButton(ct);
    	bNew.setText("new");
    	bNew.setLayoutParams(glp);
    	
    	// add buttons
    	buttonLayout.addView(bHome);
    	buttonLayout.addView(bUp);
    	// home and up are always shown. The others appear only when their flag is set, in the
    	// order mkdir, new, OK.
    	if(showMkdir)
    		buttonLayout.addView(bMkdir);
    	if(showNew)
    		buttonLayout.addView(bNew);
    	if(showOk)
    		buttonLayout.addView(bOk);
    	
    	// button callbacks
    	bHome.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dir=""+homeDir;
				updateLayout();}
		});
    	
    	bUp.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(dir.equals(homeDir))
					return;
				
				// Drops the last path segment, so "/x/a/b" becomes "/x/a", and "/x" becomes the root
				// "/", the highest. Paths here are always joined with '/'.
				int pos=dir.lastIndexOf('/');
				dir=dir.substring(0, Math.max(pos, 1));
				updateLayout();
			}
		});
    	
    	bMkdir.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onMkdir();
			}
		});
    	
    	bNew.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onNewFile();
			}
		});
    	
    	bOk.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onOk();
			}
		});
    	
    	// current path
    	currentPathView=new TextView(ct);
    	currentPathView.setText(dir);
    	currentPathView.setTextSize(20.0f);
    	currentPathView.setTextColor(colorTheme.itemColor);
    	addView(currentPathView);

    	// divider
    	addView(new Divider(ct, colorTheme.dividerColor));

    	// scrollable items
    	ScrollView sv=new ScrollView(ct) {
    		@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// Any drag inside the list, such as a scroll, clears every pressed mark, so
				// lifting the finger after scrolling does not open the row where the drag began.
				if(ev.getActionMasked()==MotionEvent.ACTION_MOVE) {
					// deselect all items in case action has moved
					for(int i=0; i<tv.length; i++) {
						optionPressed[i]=false;
						unselectItem(i);
					}
				}
				return super.onTouchEvent(ev);
    		}
		};
		
		sv.setClickable(false);
		sv.setFocusable(false);
		LinearLayout.LayoutParams wlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// A weight of 0 lets the list take only its measured height inside the parent layout
		// rather than a share of the spare space.
		wlp.weight=0.0f;
    	sv.setLayoutParams(wlp);
		
		addView(sv);
		
		// The single vertical child of the scroll view, whose rows are replaced on each
		// updateLayout.
		scrollViewLayout=new LinearLayout(ct);
		scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(scrollViewLayout);
		
    	// update all the items on screen
    	updateLayout();
	}

	
	/**
	 * Must run after the constructor has built currentPathView and scrollViewLayout. It replaces
	 * tv and optionPressed with fresh arrays sized to the new listing.
	 */
	protected void updateLayout() {
		// update current path
		currentPathView.setText(dir);
		
		// remove all views
		scrollViewLayout.removeAllViews();
		
		// fill with new items
		File f=new File(dir);
		String[] s=null;
		if(showOnlyFolders) {
			// In folder-only mode, plain files are hidden, so the only way to choose something is
			// the OK button for the current folder.
			s=f.list(new FilenameFilter() {
			    public boolean accept(File dir, String filename) {
			        File sel=new File(dir, filename);
			        return(sel.isDirectory());
			    }
			});
		}
		else {
			s=f.list();
		}

		// File.list returns null when dir is not a readable directory, and that case is shown as
		// an empty list rather than failing.
		if(s==null) s=new String[] { };
		
		// sort items
		Arrays.sort(s);
		
		// create text views
		tv=new TextView[s.length];
		optionPressed=new boolean[s.length];
		for(int i=0; i<s.length; i++) {
			optionPressed[i]=false;
			// A final copy of the index, so each row's touch handler refers to its own slot in tv
			// and optionPressed.
			final int j=i;
	    	tv[i]=new TextView(ct) {
				@Override
				public boolean onTouchEvent(MotionEvent ev) {
					int action=ev.getActionMasked();
					// A row opens only on down, then up with no cancel in between. Moving
					// vertically outside the row cancels it: with a row 60 pixels high, y=70 or
					// y=-5 deselects it. Horizontal drift is not checked.
					if(action==MotionEvent.ACTION_DOWN) {
						VBWin.debug("text "+j+" pressed");
						optionPressed[j]=true;
						selectItem(j);
					}
					if(action==MotionEvent.ACTION_MOVE) {
						float y=ev.getY();

						// if y is outside of button, deselect button
						if(y<0 || y>getHeight()) {
							optionPressed[j]=false;
							unselectItem(j);
							VBWin.debug("text "+j+" deselected");
						}
					}
					if(action==MotionEvent.ACTION_UP) {
						if(optionPressed[j]) {
							optionPressed[j]=false;
							onItemSelected(tv[j]);
						}
					}
					
					
					return super.onTouchEvent(ev);
				}
		    };
		    	
			tv[i].setText(s[i]);
			tv[i].setTextSize(32);
			tv[i].setTextColor(colorTheme.itemColor);
			tv[i].setBackgroundColor(colorTheme.itemBgColor);
			tv[i].setGravity(Gravity.CENTER_VERTICAL);
			// Being clickable makes the base TextView accept ACTION_DOWN, so the row goes on
			// getting the MOVE and UP events of the same gesture.
			tv[i].setClickable(true);
			scrollViewLayout.addView(tv[i]);
		}
	}

	
	/**
	 * For example, dir "/sdcard" and row "Music" give "/sdcard/Music". A folder is entered and
	 * listed; a file has its parent folder remembered and its full path reported.
	 */
	private void onItemSelected(View view) {
    	String filename=((TextView)view).getText().toString();
    	String pathname=dir+'/'+filename;
    	File f=new File(pathname);
    	if(f.isDirectory()) {
    		dir=pathname;
    		updateLayout();
    	}
    	else {
    		storeAsDefaultPathForThisTitle(dir);
    		onSelected(pathname);
    	}
	}	
	
	public abstract void onSelected(String fileName);
	
	
	public void storeAsDefaultPathForThisTitle(String path) {
		SharedPreferences prefs=mainActivity.getPreferences(Context.MODE_PRIVATE);
		// An empty path is not stored. commit writes the preferences at once, before returning.
		if(path.length()>0)
			prefs.edit().putString(title, path).commit();
	}

	
	@Override
	public void backPressed() {
		;
	}
	
	
	/**
	 * The OK listener is set after show because an AlertDialog creates its buttons only when
	 * shown. Replacing the listener also stops the automatic dismiss, so the dialog is closed
	 * explicitly.
	 */
	private void onMkdir() {
		AlertDialog.Builder builder=new AlertDialog.Builder(ct);
		builder.setTitle("enter directory name");
		
		final EditText et=new EditText(ct);		
		builder.setView(et);
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		
		final AlertDialog alertDialog=builder.create();
		alertDialog.show();

		MainActivity.registerDialog(alertDialog);

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String newDir=dir+'/'+et.getText().toString();
				File f=new File(newDir);
				// If the folder already exists, the chooser simply moves into it.
				if(!f.exists())
					f.mkdir();
				dir=newDir;
				updateLayout();
				
				// ok button was pressed. now hide the dialog
				alertDialog.dismiss();
			}
		});
	}


	/**
	 * Reports the current folder itself, such as "/sdcard/Music", as the choice.
	 */
	private void onOk() {
		storeAsDefaultPathForThisTitle(dir);
		onSelected(dir);
	}


	/**
	 * The name dialog stays open until a name is accepted, so cancelling the Replace question
	 * leaves it up for another name.
	 */
	private void onNewFile() {
		// ask for file name
		AlertDialog.Builder builder=new AlertDialog.Builder(ct);
		builder.setTitle("enter file name");
		
		final EditText et=new EditText(ct);
		
		builder.setView(et);
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		
		final AlertDialog dialog=builder.create();
		dialog.show();

		MainActivity.registerDialog(dialog);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onNewFileNameEntered(dialog, et.getText().toString());
			}
		});
	}


	/**
	 * An existing name leads to a Replace question. Otherwise the name dialog closes and the file
	 * is created straight away.
	 */
	private void onNewFileNameEntered(final AlertDialog fnDialog, final String fn) {
		String fileName=dir+'/'+fn;
		
		File f=new File(fileName);
		if(f.exists()) {
			// file exists. overwrite?
			onNewFileNameExists(fnDialog, fn);
		}
		else {
			fnDialog.dismiss();
			onNewFileNameAccepted(fn);
		}
	}


	private void onNewFileNameExists(final AlertDialog fnDialog, final String fn) {
		// ask if existing file should be written over
		AlertDialog.Builder builder=new AlertDialog.Builder(ct);
		builder.setTitle("File exists. Replace?");
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		
		final AlertDialog alertDialog=builder.create();
		alertDialog.show();
		// OK closes both the question and the name dialog underneath it. Cancel closes only the
		// question.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				fnDialog.dismiss();
				alertDialog.dismiss();
				onNewFileNameAccepted(fn);
			}
		});
	}


	/**
	 * An existing file is deleted and recreated empty, so "replace" leaves a zero-length file. If
	 * creation throws, an error is shown, and neither the folder is remembered nor onSelected
	 * called.
	 */
	private void onNewFileNameAccepted(String fn) {
		String fileName=dir+'/'+fn;
		File f=new File(fileName);
		if(f.exists())
			f.delete();
		try {
			f.createNewFile();
			storeAsDefaultPathForThisTitle(dir);
			onSelected(fileName);
		} catch(Exception e) { VBWin.mainActivity.showError("file error", e.toString()); }
	}

	
	@SuppressWarnings("unused")
	private void askOverwrite(final String fn) {
		AlertDialog.Builder builder=new AlertDialog.Builder(ct);
		builder.setTitle("Overwrite "+fn+" ?");
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		
		final AlertDialog alertDialog=builder.create();
		alertDialog.show();

		MainActivity.registerDialog(alertDialog);

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				alertDialog.dismiss();
				onNewFileNameAccepted(fn);
			}
		});
	}

	/**
	 * Resetting every row first leaves at most one row highlighted.
	 */
	private void selectItem(int n) {
		// unselect all other items
		for(int i=0; i<tv.length; i++)
			unselectItem(i);

		// highlight selected item
		tv[n].setBackgroundColor(colorTheme.selectedItemBgColor);
		tv[n].setTextColor(colorTheme.selectedItemColor);
	}

	private void unselectItem(int n) {
		tv[n].setBackgroundColor(colorTheme.itemBgColor);
		tv[n].setTextColor(colorTheme.itemColor);
	}


	public String getDir() {
		return dir;
	}

	
	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}
	
	
	@Override
	public void paint(Canvas c) {
		;
	}
}
