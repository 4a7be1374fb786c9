/*
 * Shows a browsable directory list inside a VBWin, letting the user move between folders, create
 * folders or files, and pick a file or the current folder. The current directory lives in cDir;
 * every navigation or panel change sets it or the panel flags, calls saveInstanceState to hand a
 * serialized snapshot to the subclass's saveState, then calls listFiles to rebuild the rows.
 * restoreState reads that snapshot back, reopening the create panel if it was showing. Subclasses
 * receive the chosen UniFile through onSelected, whether it came from a row click, the Ok button,
 * a newly created file or the optional save-name row.
 */
package com.callelin.vbui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callelin.roboremofree.R;
import com.callelin.roboremofree.VBWin;
import com.callelin.vbfile.FileManager;
import com.callelin.vbfile.UniFile;
import com.callelin.vbfile.UniFileFilter;
import com.callelin.vbutil.VBDataStore;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileChooser extends VBWin {


    private ImageButton btnHome;
    private ImageButton btnUp;
    private ImageButton btnMkdir;
    private ImageButton btnMkfile;
    private ImageButton btnOk;

    private TextView tvPath;

    private LinearLayout llFileChooser;
    private ScrollView svFileList;
    private LinearLayout llFileList;
    private LinearLayout llNew;
    private TextView tvTitle;
    private TextView tvNewTitle;
    private EditText etNewName;
    private ImageButton btnNewCancel;
    private ImageButton btnNewOk;



    /**
     * Directory whose entries are shown; it is the single source for the path label, the listing
     * and the saved state.
     */
    private UniFile cDir;

    /**
     * Both flags track which create panel is open, so the state can be saved and restored and the
     * back key can close the panel.
     */
    private boolean isDisplayingMkDir;
    private boolean isDisplayingMkFile;

    /**
     * Null means the listing is unfiltered.
     */
    private UniFileFilter fileFilter;

    /**
     * Colors a row while it is pressed and clears it on release; returning false lets the row's
     * click listener still fire.
     */
    private static View.OnTouchListener selectionColorChanger = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(v.getResources().getColor(R.color.colorSelected));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(0);
                    break;
            }
            return false;
        }
    };


    private LayoutInflater inflater;


    /**
     * @param initPathAbsoluteOrUri  (optional) abs path or uri (can be null)
     */
    public FileChooser(Context context, String title, boolean showMkdir, boolean showMkfile, boolean showOk, String initPathAbsoluteOrUri) {

        super();

        UniFile initDir;
        if (initPathAbsoluteOrUri != null) {
            // Null is passed to getDefaultDir on purpose: that branch returns the external storage
            // root.
            initDir = new UniFile(context, initPathAbsoluteOrUri, true);
        }
        else {
            initDir = getDefaultDir(null);
        }


        // The layout is inflated into a full-size FrameLayout added to this view, so fv can find
        // its views through findViewById.
        FrameLayout originalContainer = new FrameLayout(context);
        originalContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(originalContainer);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.file_chooser, originalContainer);



        tvTitle = (TextView) fv(R.id.tv_title);
        btnHome = (ImageButton) fv(R.id.btn_home);
        btnUp = (ImageButton) fv(R.id.btn_up);
        btnMkdir = (ImageButton) fv(R.id.btn_mkdir);
        btnMkfile = (ImageButton) fv(R.id.btn_mkfile);
        btnOk = (ImageButton) fv(R.id.btn_ok);

        tvPath = (TextView) fv(R.id.tv_path);

        llFileChooser = (LinearLayout) fv(R.id.ll_file_chooser);
        svFileList = (ScrollView) fv(R.id.sv_file_list);
        llFileList = (LinearLayout) fv(R.id.ll_file_list);
        llNew = (LinearLayout) fv(R.id.ll_new);
        tvNewTitle = (TextView) fv(R.id.tv_new_title);
        etNewName = (EditText) fv(R.id.et_new_name);
        btnNewCancel = (ImageButton) fv(R.id.btn_new_cancel);
        btnNewOk = (ImageButton) fv(R.id.btn_new_ok);



        tvTitle.setText(title);


        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cDir = getDefaultDir(cDir);


                // Saving before relisting records the new directory even if the listing then shows
                // nothing.
                saveInstanceState();

                listFiles();
            }
        });

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A null parent means there is no level above, so the click does nothing.
                UniFile parent = FileManager.getParent(cDir);
                if (parent == null) {
                    return;
                }
                cDir = parent;


                saveInstanceState();

                listFiles();
            }
        });






        // The row listener only handles DOWN and UP, so a press that ends another way would keep
        // its color; on any release over the list, this clears every row's background.
        svFileList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        int count = llFileList.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View nextChild = llFileList.getChildAt(i);
                            nextChild.setBackgroundColor(0);
                        }
                        break;
                }
                return false;
            }
        });


        llNew.setVisibility(View.GONE);


        llNew.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // prevent clicks from passing through to file list

                mkDismiss();

                return true;
            }
        });



        etNewName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {


                // Each edit is saved, so a half-typed name survives a restore.
                saveInstanceState();

            }
        });






        // One listener serves three buttons and tells them apart by view identity; Ok selects the
        // directory being shown, not a file.
        View.OnClickListener to = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnMkdir) {
                    onMkDir();
                }
                else if (v == btnMkfile) {
                    onMkFile();
                }
                else if (v == btnOk) {
                    onSelected(cDir);
                }
            }
        };
        btnMkdir.setOnClickListener(to);
        btnMkfile.setOnClickListener(to);
        btnOk.setOnClickListener(to);


        if (showMkdir == false) {
            btnMkdir.setVisibility(View.GONE);
        }
        if (showMkfile == false) {
            btnMkfile.setVisibility(View.GONE);
        }
        if (showOk == false) {
            btnOk.setVisibility(View.GONE);
        }




        // Here cDir is still unset, so a null initDir falls back to the external storage root.
        if (initDir == null) {
            initDir = getDefaultDir(cDir);
        }

        cDir = initDir;

        listFiles();


    }



    public void setTitle(String title) {
        tvTitle.setText(title);
    }



    /**
     * Chooses the home directory: external storage for a null or legacy current directory, or for
     * a document-tree directory the top-most ancestor reached by repeated getParent calls, e.g.
     * three levels deep means three steps up. Any other kind gives null.
     */
    private UniFile getDefaultDir(UniFile curDir) {

        if (curDir == null) {
            // init
            File external = Environment.getExternalStorageDirectory();
            return new UniFile(getContext(), external);
        }

        else if (curDir.isLegacyFile()) {
            // legacy, external
            File external = Environment.getExternalStorageDirectory();
            return new UniFile(curDir.getContext(), external);
        }

        else if (curDir.isDocumentFile()) {
            // saf
            // if home, not allowed to go up anymore
            UniFile parent;
            UniFile top = curDir;
            while ((parent = FileManager.getParent(top)) != null) {
                top = parent;
            }
            return top;
        }

        return null;
    }




    /**
     * Rebuilds the rows for cDir and updates the path label; it must run after every change to
     * cDir or the filter.
     */
    public void listFiles() {

        tvPath.setText(cDir.getAbsolutePathOrUri());

        UniFile list[];

        if (fileFilter == null) {
            list = cDir.listFiles();
        }
        else {
            list = cDir.listFiles(fileFilter);
        }


        // Rows are cleared before the null and empty checks, so an unreadable or empty directory
        // shows an empty list rather than the old rows.
        llFileList.removeAllViews();
        if (list == null) {
            return;
        }
        if (list.length == 0) {
            return;
        }


        // Directories sort before files, then each group by lowercase name; e.g. a folder "b",
        // "C.txt" and "a.txt" order as b, a.txt, C.txt.
        Arrays.sort(list, new Comparator<UniFile>() {
            @Override
            public int compare(UniFile o1, UniFile o2) {
                if (o1.isDirectory() && !o2.isDirectory()) {
                    return -1;
                }
                if (!o1.isDirectory() && o2.isDirectory()) {
                    return 1;
                }
                return o1.getFileNameLowerCase().compareTo(o2.getFileNameLowerCase());
            }
        });


        // list them
        for (int i = 0; i < list.length; i++) {
            UniFile f = list[i];

            // skip the /storage/self/ entry
            if (f.getAbsolutePathOrUri().equals("/storage/self/")) {
                continue;
            }


            LinearLayout ll = getFileView(f);
            llFileList.addView(ll);

        }
    }



    /**
     * Builds one row: folders navigate on click, other files either fill the save-name field or
     * are selected.
     */
    private LinearLayout getFileView(final UniFile f) {

        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.file_chooser_file, null);
        ImageView iv = ll.findViewById(R.id.iv_icon);
        TextView tv = ll.findViewById(R.id.tv_name);
        tv.setText(FileManager.getFileName(f));


        // set icon
        // set click listener
        View.OnClickListener ocl = null;

        if (f.isDirectory()) {
            iv.setImageResource(R.drawable.fc_folder);

            ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // navigate
                    cDir = f;


                    // /storage/emulated/ redirects to the default dir
                    if (cDir.getAbsolutePathOrUri().equals("/storage/emulated/")) {
                        cDir = getDefaultDir(cDir);
                    }


                    saveInstanceState();

                    listFiles();
                }
            };
        }
        else {

            // Only images under 100*1000 bytes are decoded for a 35 by 35 thumbnail; larger ones,
            // undecodable data or a read error fall back to the generic file icon.
            if (FileManager.isImage(f) && f.length() < 100*1000) {
                try {
                    InputStream in = f.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp == null) iv.setImageResource(R.drawable.fc_file);
                    else iv.setImageBitmap(ThumbnailUtils.extractThumbnail(bmp, 35, 35));
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    iv.setImageResource(R.drawable.fc_file);
                }
            }
            else {
                iv.setImageResource(R.drawable.fc_file);
            }


            ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The save-name field only exists after setDefaultSaveFileName, so its
                    // presence switches a click from selecting the file to copying its name.
                    EditText etSaveFileName = (EditText) fv(R.id.et_save_file_name);
                    if (etSaveFileName != null) {
                        etSaveFileName.setText(f.getName());
                    }
                    else {
                        onSelected(f);
                    }
                }
            };

        }

        ll.setOnClickListener(ocl);


        ll.setOnTouchListener(selectionColorChanger);

        return ll;
    }




    /**
     * Opens the shared name panel; callers set its title and Ok action.
     */
    private void onMk() {

        llNew.setVisibility(View.VISIBLE);

        etNewName.requestFocus();
        // A synthetic press and release at (0,0) makes the field react as if the user tapped it,
        // as a real tap would.
        etNewName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        etNewName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));


        // The cancel listener is replaced on each opening; only the latest one is kept.
        btnNewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mkDismiss();
            }
        });


    }


    /**
     * Clearing the text first triggers a save while the flags are still set; the final save after
     * resetting them leaves the stored state with no panel open and an empty name.
     */
    private void mkDismiss() {

        etNewName.setText("");

        InputMethodManager imm = (InputMethodManager) etNewName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNewName.getWindowToken(), 0);
        llNew.setVisibility(View.GONE);
        isDisplayingMkDir = false;
        isDisplayingMkFile = false;


        saveInstanceState();

    }


    private void onMkDir() {

        tvNewTitle.setText(getResources().getString(R.string.new_folder));

        onMk();

        // The Ok listener is replaced every time the panel opens, so the latest of onMkDir or
        // onMkFile decides what Ok creates.
        btnNewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mkName = etNewName.getText().toString();
                if (mkName.length() == 0) {
                    return;
                }
                // The trailing slash is dropped for the existence check and added back below; e.g.
                // "docs/" is checked as "docs" and created as "docs/".
                if (mkName.endsWith("/")) {
                    mkName = mkName.substring(0, mkName.length() - 1);
                }

                // An existing name closes the panel without creating anything or showing an error.
                if (cDir.containsFile(mkName)) {
                    // already exists as dir or file
                    mkDismiss();
                    return;
                }


                mkDismiss();

                if (!mkName.endsWith("/")) {
                    mkName = mkName + "/";
                }

                // cDir becomes the created folder, so the chooser moves into it.
                cDir = cDir.createNewFile(mkName);


                saveInstanceState();

                listFiles();
            }
        });

        isDisplayingMkDir = true;


        saveInstanceState();

    }


    private void onMkFile() {

        tvNewTitle.setText(getResources().getString(R.string.new_file));

        onMk();

        btnNewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mkName = etNewName.getText().toString();
                // The slash is stripped before the empty check, so an input of just "/" is
                // ignored; unlike onMkDir, the bare name is passed to createNewFile.
                if (mkName.endsWith("/")) {
                    mkName = mkName.substring(0, mkName.length() - 1);
                }

                if (mkName.length() == 0) {
                    return;
                }

                if (cDir.containsFile(mkName)) {
                    // already exists as dir or file
                    mkDismiss();
                    return;
                }


                mkDismiss();


                // The new file goes straight to onSelected. If creation throws, the error is
                // shown and the chooser stays open.
                try {
                    UniFile f = cDir.createNewFile(mkName);

                    onSelected(f);
                } catch (Exception e) {
                    VBWin.mainActivity.showError("file error", e.toString());
                }
            }
        });

        isDisplayingMkFile = true;


        saveInstanceState();

    }





    /**
     * Takes effect on the next listFiles call; the constructor has already listed once unfiltered.
     */
    public void setFileFilter(UniFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }







    /**
     * The keys written here must match those read in restoreState, spelling included, or restored
     * values fall back to defaults.
     */
    private void saveInstanceState() {

        VBDataStore vbds = new VBDataStore();

        vbds.putString("cDir", cDir.getAbsolutePathOrUri());
        vbds.putBoolean("isDiplayingMkDir", isDisplayingMkDir);
        vbds.putBoolean("isDisplayingMkFile", isDisplayingMkFile);
        vbds.putString("newName", etNewName.getText().toString());

        String str = vbds.toString();

        saveState(str);

    }



    /**
     * A null state only refreshes the list. Missing keys keep the current values.
     */
    public void restoreState(String state) {

        if (state == null) {
            listFiles();
            return;
        }


        VBDataStore vbds = VBDataStore.fromString(state);

        String path = vbds.getString("cDir", cDir.getAbsolutePathOrUri());
        // cDir is set before the name text, because setText triggers a save that writes cDir.
        cDir = new UniFile(getContext(), path, true);

        isDisplayingMkDir = vbds.getBoolean("isDiplayingMkDir", isDisplayingMkDir);
        isDisplayingMkFile = vbds.getBoolean("isDisplayingMkFile", isDisplayingMkFile);

        // onMk does not clear the field, so this restored name stays visible when the panel is
        // reopened below.
        etNewName.setText(vbds.getString("newName", ""));

        listFiles();

        // Reopening the panel sets its flag again and saves.
        if (isDisplayingMkDir) {
            onMkDir();
        }
        else if (isDisplayingMkFile) {
            onMkFile();
        }
    }



    /**
     * Receives the chosen directory or file; saveState receives the string that restoreState later
     * reads.
     */
    public abstract void onSelected(UniFile f);
    public abstract void saveState(String state);





    private View fv(int resId) {
        return findViewById(resId);
    }


    /**
     * Left empty; the chooser draws through its child views.
     */
    @Override
    public void paint(Canvas c) {

    }


    /**
     * Adds a name field and save button under the chooser; once present, file clicks fill the
     * field instead of selecting.
     */
    public void setDefaultSaveFileName(String defaultName) {

        inflater.inflate(R.layout.file_chooser_save_file_name, llFileChooser);
        final EditText etSaveFileName = (EditText) fv(R.id.et_save_file_name);
        Button btnSaveFile = (Button) fv(R.id.btn_save_file);

        etSaveFileName.setText(defaultName);
        btnSaveFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fName = etSaveFileName.getText().toString();


                // An existing entry with that name is selected; otherwise a new file is created in
                // cDir and selected.
                UniFile f = cDir.findFile(fName);
                if (f != null) {
                    onSelected(f);
                }
                else {
                    onSelected(cDir.createNewFile(fName));
                }
            }
        });

    }





    /**
     * Returns true when the key closed an open create panel, false when the caller should handle
     * it.
     */
    public boolean onBackPressed() {

        if (isDisplayingMkDir) {
            mkDismiss();
        }
        else if (isDisplayingMkFile) {
            mkDismiss();
        }
        else {
            // no action
            return false;
        }

        return true;
    }

}
