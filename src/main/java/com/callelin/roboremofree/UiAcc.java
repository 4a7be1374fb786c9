/*
 * Turns the device accelerometer into a non-interactive screen item that samples three axes on a
 * timer, maps each reading onto a configured output range and sends the results. init builds the
 * per-axis settings with defaults, a background View and a periodic task. Each time it runs, the
 * task reads VBAcc, applies gain, maps from -9.8..9.8 to float or rounded int output, optionally
 * clamps, formats the values into accDataStrings and passes them to send with the ids of enabled
 * axes. start starts the sensor and (re)starts the task at repeatPeriod, and stop halts the task.
 * toString and fromString round-trip the settings through VBDataStore, and the edit options change
 * sendSpace, the period, or one axis's settings.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiAcc extends ProcessableUiItem{

    /**
     * Per-axis settings. The task reads these fields on every tick, so replacing an axis with a
     * clone from its dialog takes effect on the next sample without rebuilding the task.
     */
    public AccAxisSettings xAxis;
    public AccAxisSettings yAxis;
    public AccAxisSettings zAxis;

    /**
     * Sampling interval in milliseconds, passed to task.restart. It defaults to 20.
     */
    public int repeatPeriod;

    private View view;

    /**
     * Created once in init and restarted by start or by a period edit.
     */
    private VBPeriodicTask task;

    /**
     * Buffer reused on every tick: VBAcc.getAcc fills it, then gain and float mapping overwrite it
     * in place. xyzInt holds the rounded results for axes that do not output floats.
     */
    private float xyz[];
    private int xyzInt[];
    /**
     * Last formatted value per axis, with index 0, 1 and 2 for x, y and z. Each starts as "0", and
     * a disabled axis keeps its previous string, which getValueForPrintf still returns.
     */
    private String accDataStrings[];

    /**
     * Passed to send on every tick, toggled from the edit menu and saved by toString.
     */
    private boolean sendSpace = true;

    /**
     * Label drawn in the centre of the chip.
     */
    private String text = "acc.";

    public UiAcc(){
        init();
    }

    /**
     * Position and size are fractions of the window, which paint multiplies by VBWin.w and
     * VBWin.h.
     */
    public UiAcc(float x, float y, float w, float h){
        init();
        setX(x);
        setY(y);
        setW(w);
        setH(h);
    }

    @Override
    public String toString(){
        // Base item fields go in first via storeParams, then each axis field under an
        // x/y/z-prefixed key. fromString reads the same keys, so renaming one here stops saved
        // values from loading.
        VBDataStore ds = new VBDataStore();
        storeParams(ds);
        ds.putString("xId", xAxis.id);
        ds.putString("yId", yAxis.id);
        ds.putString("zId", zAxis.id);
        ds.putFloat("xGain", xAxis.gain);
        ds.putFloat("yGain", yAxis.gain);
        ds.putFloat("zGain", zAxis.gain);

        ds.putBoolean("xOutputFloat", xAxis.outputFloat);
        ds.putBoolean("yOutputFloat", yAxis.outputFloat);
        ds.putBoolean("zOutputFloat", zAxis.outputFloat);

        ds.putFloat("xMinFloat", xAxis.minFloat);
        ds.putFloat("yMinFloat", yAxis.minFloat);
        ds.putFloat("zMinFloat", zAxis.minFloat);

        ds.putFloat("xMaxFloat", xAxis.maxFloat);
        ds.putFloat("yMaxFloat", yAxis.maxFloat);
        ds.putFloat("zMaxFloat", zAxis.maxFloat);

        ds.putInt("xMinInt", xAxis.minInt);
        ds.putInt("yMinInt", yAxis.minInt);
        ds.putInt("zMinInt", zAxis.minInt);

        ds.putInt("xMaxInt", xAxis.maxInt);
        ds.putInt("yMaxInt", yAxis.maxInt);
        ds.putInt("zMaxInt", zAxis.maxInt);

        ds.putBoolean("xLimit", xAxis.limit);
        ds.putBoolean("yLimit", yAxis.limit);
        ds.putBoolean("zLimit", zAxis.limit);

        ds.putInt("repeatPeriod", repeatPeriod);
        ds.putBoolean("sendSpace", sendSpace);

        return ds.toString();
    }

    public static UiAcc fromString(String s){
        UiAcc d = new UiAcc();

        // Every missing key falls back to the same default init sets. A missing id falls back to
        // the current id, which init made "".
        VBDataStore ds = VBDataStore.fromString(s);
        d.loadParams(ds);
        d.xAxis.setId(ds.getString("xId", d.xAxis.id));
        d.yAxis.setId(ds.getString("yId", d.yAxis.id));
        d.zAxis.setId(ds.getString("zId", d.zAxis.id));
        d.xAxis.gain = ds.getFloat("xGain", 1);
        d.yAxis.gain = ds.getFloat("yGain", 1);
        d.zAxis.gain = ds.getFloat("zGain", 1);

        d.xAxis.outputFloat = ds.getBoolean("xOutputFloat", true);
        d.yAxis.outputFloat = ds.getBoolean("yOutputFloat", true);
        d.zAxis.outputFloat = ds.getBoolean("zOutputFloat", true);

        d.xAxis.minFloat = ds.getFloat("xMinFloat", -9.8f);
        d.yAxis.minFloat = ds.getFloat("yMinFloat", -9.8f);
        d.zAxis.minFloat = ds.getFloat("zMinFloat", -9.8f);

        d.xAxis.maxFloat = ds.getFloat("xMaxFloat", 9.8f);
        d.yAxis.maxFloat = ds.getFloat("yMaxFloat", 9.8f);
        d.zAxis.maxFloat = ds.getFloat("zMaxFloat", 9.8f);

        d.xAxis.minInt = ds.getInt("xMinInt", 0);
        d.yAxis.minInt = ds.getInt("yMinInt", 0);
        d.zAxis.minInt = ds.getInt("zMinInt", 0);

        d.xAxis.maxInt = ds.getInt("xMaxInt", 255);
        d.yAxis.maxInt = ds.getInt("yMaxInt", 255);
        d.zAxis.maxInt = ds.getInt("zMaxInt", 255);

        d.xAxis.limit = ds.getBoolean("xLimit", false);
        d.yAxis.limit = ds.getBoolean("yLimit", false);
        d.zAxis.limit = ds.getBoolean("zLimit", false);

        d.repeatPeriod = ds.getInt("repeatPeriod", 20);
        d.sendSpace = ds.getBoolean("sendSpace", true);

        return d;
    }

    /**
     * Both constructors call this to set all defaults and build the task. The task is built here
     * but not started until start runs.
     */
    public void init(){

        // The item ignores touch, so the pointer handlers below are empty.
        isInteractive = false;

        xAxis = new AccAxisSettings();
        yAxis = new AccAxisSettings();
        zAxis = new AccAxisSettings();

        xAxis.setId("");
        yAxis.setId("");
        zAxis.setId("");

        this.xyz = new float[3];
        this.xyzInt = new int[3];

        repeatPeriod = 20;

        xAxis.gain = 1;
        yAxis.gain = 1;
        zAxis.gain = 1;

        xAxis.outputFloat = true;
        yAxis.outputFloat = true;
        zAxis.outputFloat = true;

        xAxis.minFloat = -9.8f;
        yAxis.minFloat = -9.8f;
        zAxis.minFloat = -9.8f;

        xAxis.maxFloat = 9.8f;
        yAxis.maxFloat = 9.8f;
        zAxis.maxFloat = 9.8f;

        xAxis.minInt = 0;
        yAxis.minInt = 0;
        zAxis.minInt = 0;

        xAxis.maxInt = 255;
        yAxis.maxInt = 255;
        zAxis.maxInt = 255;

        xAxis.limit = false;
        yAxis.limit = false;
        zAxis.limit = false;

        accDataStrings = new String[3];
        this.accDataStrings[0] = "0";
        this.accDataStrings[1] = "0";
        this.accDataStrings[2] = "0";

        // The chip background View is created with VBWin.mainActivity as its context, so that must
        // already be set when an item is built.
        this.view = new View(VBWin.mainActivity);
        this.view.setBackgroundResource(R.drawable.chip);

        // One array captured by the runnable and refilled on every tick. A null entry marks a
        // disabled axis for send.
        final String[] ids = new String[3];

        this.task = new VBPeriodicTask(new Runnable() {
            @Override
            public void run() {

                // Overwrites all three entries of xyz with a fresh reading.
                VBAcc.getAcc(xyz);

                // Gain is applied before mapping. For example, a gain of 2 turns a reading of 4.9
                // into 9.8, which maps to the top of the range.
                xyz[0] *= xAxis.gain;
                xyz[1] *= yAxis.gain;
                xyz[2] *= zAxis.gain;

                // each axis maps the -9.8..9.8 sensor range linearly onto min..max

                if(xAxis.outputFloat){

                    // Linear map from -9.8..9.8 to minFloat..maxFloat. The defaults give an
                    // identity map. With min 0 and max 100, a reading of 4.9 gives (4.9+9.8)/19.6
                    // = 0.75, so the result is 75. When max < min the direction is reversed.
                    xyz[0] = xAxis.minFloat + (xyz[0] + 9.8f) / (9.8f + 9.8f) * (xAxis.maxFloat - xAxis.minFloat);

                    if(xAxis.limit){

                        // The clamp depends on which bound is larger. When maxFloat < minFloat,
                        // maxFloat is the lower bound, so the comparisons swap.
                        if(xAxis.maxFloat > xAxis.minFloat){
                            if(xyz[0] > xAxis.maxFloat) xyz[0] = xAxis.maxFloat;
                            if(xyz[0] < xAxis.minFloat) xyz[0] = xAxis.minFloat;
                        }else{
                            if(xyz[0] < xAxis.maxFloat) xyz[0] = xAxis.maxFloat;
                            if(xyz[0] > xAxis.minFloat) xyz[0] = xAxis.minFloat;
                        }

                    }

                }else{

                    // The same map in int, with 0.5 added before the truncating cast. With 0..255
                    // and a reading of 0, the result is 0 + 0.5*255 + 0.5 = 128.0, giving 128. A
                    // reversed range such as 255..0 subtracts 0.5 instead: 255 - 127.5 - 0.5 =
                    // 127.
                    if(xAxis.maxInt > xAxis.minInt){
                        xyzInt[0] = (int)((float)xAxis.minInt + (xyz[0] + 9.8f) / (9.8f + 9.8f) * (xAxis.maxInt - xAxis.minInt) + 0.5f);
                    }else{
                        xyzInt[0] = (int)((float)xAxis.minInt + (xyz[0] + 9.8f) / (9.8f + 9.8f) * (xAxis.maxInt - xAxis.minInt) - 0.5f);
                    }

                    // Clamps the int result to the configured range, with bounds swapped for a
                    // reversed range as in the float case.
                    if(xAxis.limit){

                        if(xAxis.maxInt > xAxis.minInt){
                            if(xyzInt[0] > xAxis.maxInt) xyzInt[0] = xAxis.maxInt;
                            if(xyzInt[0] < xAxis.minInt) xyzInt[0] = xAxis.minInt;
                        }else{
                            if(xyzInt[0] < xAxis.maxInt) xyzInt[0] = xAxis.maxInt;
                            if(xyzInt[0] > xAxis.minInt) xyzInt[0] = xAxis.minInt;
                        }

                    }

                }

                // y uses the same float and int steps as x, with its own settings and slot 1.
                if(yAxis.outputFloat){

                    xyz[1] = yAxis.minFloat + (xyz[1] + 9.8f) / (9.8f + 9.8f) * (yAxis.maxFloat - yAxis.minFloat);

                    if(yAxis.limit){

                        if(yAxis.maxFloat > yAxis.minFloat){
                            if(xyz[1] > yAxis.maxFloat) xyz[1] = yAxis.maxFloat;
                            if(xyz[1] < yAxis.minFloat) xyz[1] = yAxis.minFloat;
                        }else{
                            if(xyz[1] < yAxis.maxFloat) xyz[1] = yAxis.maxFloat;
                            if(xyz[1] > yAxis.minFloat) xyz[1] = yAxis.minFloat;
                        }

                    }

                }else{

                    if(yAxis.maxInt > yAxis.minInt){
                        xyzInt[1] = (int)((float)yAxis.minInt + (xyz[1] + 9.8f) / (9.8f + 9.8f) * (yAxis.maxInt - yAxis.minInt) + 0.5f);
                    }else{
                        xyzInt[1] = (int)((float)yAxis.minInt + (xyz[1] + 9.8f) / (9.8f + 9.8f) * (yAxis.maxInt - yAxis.minInt) - 0.5f);
                    }

                    if(yAxis.limit){

                        if(yAxis.maxInt > yAxis.minInt){
                            if(xyzInt[1] > yAxis.maxInt) xyzInt[1] = yAxis.maxInt;
                            if(xyzInt[1] < yAxis.minInt) xyzInt[1] = yAxis.minInt;
                        }else{
                            if(xyzInt[1] < yAxis.maxInt) xyzInt[1] = yAxis.maxInt;
                            if(xyzInt[1] > yAxis.minInt) xyzInt[1] = yAxis.minInt;
                        }

                    }

                }

                // z uses the same float and int steps as x, with its own settings and slot 2.
                if(zAxis.outputFloat){

                    xyz[2] = zAxis.minFloat + (xyz[2] + 9.8f) / (9.8f + 9.8f) * (zAxis.maxFloat - zAxis.minFloat);

                    if(zAxis.limit){

                        if(zAxis.maxFloat > zAxis.minFloat){
                            if(xyz[2] > zAxis.maxFloat) xyz[2] = zAxis.maxFloat;
                            if(xyz[2] < zAxis.minFloat) xyz[2] = zAxis.minFloat;
                        }else{
                            if(xyz[2] < zAxis.maxFloat) xyz[2] = zAxis.maxFloat;
                            if(xyz[2] > zAxis.minFloat) xyz[2] = zAxis.minFloat;
                        }

                    }

                }else{

                    if(zAxis.maxInt > zAxis.minInt){
                        xyzInt[2] = (int)((float)zAxis.minInt + (xyz[2] + 9.8f) / (9.8f + 9.8f) * (zAxis.maxInt - zAxis.minInt) + 0.5f);
                    }else{
                        xyzInt[2] = (int)((float)zAxis.minInt + (xyz[2] + 9.8f) / (9.8f + 9.8f) * (zAxis.maxInt - zAxis.minInt) - 0.5f);
                    }

                    if(zAxis.limit){

                        if(zAxis.maxInt > zAxis.minInt){
                            if(xyzInt[2] > zAxis.maxInt) xyzInt[2] = zAxis.maxInt;
                            if(xyzInt[2] < zAxis.minInt) xyzInt[2] = zAxis.minInt;
                        }else{
                            if(xyzInt[2] < zAxis.maxInt) xyzInt[2] = zAxis.maxInt;
                            if(xyzInt[2] > zAxis.minInt) xyzInt[2] = zAxis.minInt;
                        }

                    }

                }


                // Only an enabled axis refreshes its string and puts its id into ids. The float or
                // int choice decides whether xyz or xyzInt is formatted.
                if(xAxis.enabled){
                    if(xAxis.outputFloat) accDataStrings[0] = "" + xyz[0]; else  accDataStrings[0] = "" + xyzInt[0];
                    ids[0] = xAxis.id;
                }else{
                    ids[0] = null;
                }

                if(yAxis.enabled){
                    if(yAxis.outputFloat) accDataStrings[1] = "" + xyz[1]; else  accDataStrings[1] = "" + xyzInt[1];
                    ids[1] = yAxis.id;
                }else{
                    ids[1] = null;
                }

                if(zAxis.enabled){
                    if(zAxis.outputFloat) accDataStrings[2] = "" + xyz[2]; else  accDataStrings[2] = "" + xyzInt[2];
                    ids[2] = zAxis.id;
                }else{
                    ids[2] = null;
                }

                // Receives all three strings on every tick, and disabled axes are marked by their
                // null ids.
                send(ids, accDataStrings, sendSpace);

            }
        });

    }

    @Override
    public String getValueForPrintf(String id) {

        // Returns the last value sent for the matching id. Ids are checked in x, y, z order, so a
        // shared id resolves to the earliest axis. An unknown id gives "0".
        if(xAxis.id.equals(id)) return accDataStrings[0];
        if(yAxis.id.equals(id)) return accDataStrings[1];
        if(zAxis.id.equals(id)) return accDataStrings[2];

        return "0";
    }

    @Override
    public int hasThisId(String id){
        // Gives the axis index 0..2 for the id, in the same x, y, z order, or -1 when none
        // matches.
        if(xAxis.id.equals(id)) return (0);
        if(yAxis.id.equals(id)) return (1);
        if(zAxis.id.equals(id)) return (2);
        return(-1);
    }



    @Override
    public void paint(Canvas canvas){

        // Converts the fractional geometry to pixels.
        int x = (int)( getX() * VBWin.w );
        int y = (int)( getY() * VBWin.h );
        int w = (int)( getW() * VBWin.w );
        int h = (int)( getH() * VBWin.h );

        // The outer save/restore wraps the whole paint. The inner pair undoes the translate used
        // to draw the View, so the text is placed with absolute x and y.
        canvas.save();
        view.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restore();

        // Ui.paint is shared, so style, alignment, width and colour are set before drawing the
        // text.
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setTextAlign(Paint.Align.CENTER);
        Ui.paint.setStrokeWidth(0);

        Ui.paint.setColor(0xFF000000);
        canvas.drawText(text, x + w / 2, y + h / 2 + Ui.textOffsetY, Ui.paint);
        canvas.restore();

    }

    @Override
    public void onPointerDown(float x, float y) {

    }

    @Override
    public void onPointerMoved(float x, float y, float dx, float dy) {

    }

    @Override
    public void onPointerUp(float x, float y, float dx, float dy) {

    }

    @Override
    public String[] getEditOptions(){

        // Entry 4 shows the opposite of the current sendSpace, so picking it toggles the setting.
        String o[] = {"x config.", "y config.", "z config.", "set repeat period", "send space"};

        if(sendSpace){ o[4] = "don't send space"; }else{ o[4] = "send space"; }

        return(o);
    }

    @Override
    public void onEditOptionSelected(String option){

        // Matched with startsWith. "don't send space" does not start with "send space", so at most
        // one of these two branches runs.
        if(option.startsWith("send space")){
            sendSpace = true;
            onChanged();
        }

        if(option.startsWith("don't send space")){
            sendSpace = false;
            onChanged();
        }

        // Exact match: opens a duration dialog seeded with the current period.
        if(option.equals("set repeat period")){

            new DurationInput(option + " (ms)", null, "" + repeatPeriod){
                @Override
                public void onOk(String input) {

                    // An empty entry is taken as 0.
                    if(input.length() == 0) input = "0";

                    UiAcc.this.repeatPeriod = Integer.parseInt(input);

                    // Restarting applies the new period at once, not just at the next start.
                    UiAcc.this.task.restart(UiAcc.this.repeatPeriod);

                    UiAcc.this.onChanged();
                }
            }.show();

        }

        // The x, y and z options each open the same axis dialog for their own axis.
        if(option.startsWith("x config.")){

            new AccAxisSettingsInput("x axis config.", xAxis){
                @Override
                public void onOk(AccAxisSettings settings) {
                    // Stores a clone, so later edits to the dialog's object do not reach the live
                    // axis. onIdChanged is called because the dialog may have changed the id. The
                    // previous window is shown again before onChanged.
                    UiAcc.this.xAxis = settings.clone();
                    UiAcc.this.onIdChanged();
                    UiAcc.this.prevWin.show();
                    UiAcc.this.onChanged();
                }
                @Override
                public void onCancel(){
                    // Cancel leaves the axis untouched and only goes back to the previous window.
                    UiAcc.this.prevWin.show();
                }
            }.show();

        }

        if(option.startsWith("y config.")){

            new AccAxisSettingsInput("y axis config.", yAxis){
                @Override
                public void onOk(AccAxisSettings settings) {
                    UiAcc.this.yAxis = settings.clone();
                    UiAcc.this.onIdChanged();
                    UiAcc.this.prevWin.show();
                    UiAcc.this.onChanged();
                }
                @Override
                public void onCancel(){
                    UiAcc.this.prevWin.show();
                }
            }.show();

        }

        if(option.startsWith("z config.")){

            new AccAxisSettingsInput("z axis config.", zAxis){
                @Override
                public void onOk(AccAxisSettings settings) {
                    UiAcc.this.zAxis = settings.clone();
                    UiAcc.this.onIdChanged();
                    UiAcc.this.prevWin.show();
                    UiAcc.this.onChanged();
                }
                @Override
                public void onCancel(){
                    UiAcc.this.prevWin.show();
                }
            }.show();

        }

    }

    @Override
    public void stop(){

        // Only halts the task, and the sensor is not stopped here.
        task.stopTask();

    }

    @Override
    public void start(){

        // The sensor is started before the task is restarted, so sampling begins after
        // VBAcc.start.
        VBAcc.start();

        task.restart(repeatPeriod);

    }

    @Override
    protected void updateFromVersion(String loadedFromVersion){
        // For loaded settings whose version string is empty, a negative repeatPeriod is raised to
        // 0.
        if(loadedFromVersion.length() == 0){
            if(repeatPeriod < 0) repeatPeriod = 0;
        }
    }

}
