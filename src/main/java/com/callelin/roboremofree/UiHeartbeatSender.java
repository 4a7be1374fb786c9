/*
 * A non-interactive item that repeatedly sends its id as a heartbeat while started. The
 * VBPeriodicTask built in init runs the heartbeat, and start, stop and a repeat-period edit
 * restart or stop it. Each beat with a non-empty id swaps the drawn image to the active one and
 * sends the id. A short-lived thread swaps the image back after a quarter of the period. Label, id
 * and period persist through toString and fromString as VBDataStore text.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiHeartbeatSender extends ProcessableUiItem {
    /**
     * Runs the heartbeat runnable built in init; restarted with repeatPeriod by start and by the
     * period edit.
     */
    private VBPeriodicTask task;

    // save
    private String label;
    private String id;
    /**
     * Heartbeat interval in milliseconds, also used to size the active flash.
     */
    public int repeatPeriod;

    // live
    private View inactiveView;
    private View activeView;
    /**
     * Points at either inactiveView or activeView; it is switched from the heartbeat and from the
     * reset thread.
     */
    private View view;

    //#######################################################################################
    @Override
    public UiItem clone() {
        return super.clone();
    }


    //#######################################################################################
    @Override
    public String toString() {
        VBDataStore ds = new VBDataStore();
        storeParams(ds);

        ds.putInt("repeatPeriod", repeatPeriod);
        ds.putString("id", id);
        ds.putString("label", label);

        return ds.toString();
    }

    //#######################################################################################
    public static UiHeartbeatSender fromString(String sds) {
        UiHeartbeatSender fs = new UiHeartbeatSender();

        VBDataStore ds = VBDataStore.fromString(sds);
        fs.loadParams(ds);

        fs.label = ds.getString("label", "");
        // Falls back to the empty id set by init, which disables sending until an id is set.
        fs.id = ds.getString("id", fs.id);
        fs.repeatPeriod = ds.getInt("repeatPeriod", 1000);

        return fs;
    }



    //#######################################################################################
    public void init() {
        isInteractive = false;

        label = "";
        id = "";
        repeatPeriod = 1000;

        activeView = new View(VBWin.mainActivity);
        activeView.setBackgroundResource(R.drawable.heartbeat_active);

        inactiveView = new View(VBWin.mainActivity);
        inactiveView.setBackgroundResource(R.drawable.heartbeat);

        // Every item starts showing the inactive image.
        view = inactiveView;



        // periodic heartbeat
        task = new VBPeriodicTask(new Runnable() {
            @Override
            public void run() {
                // send heartbeat
                if(id.length()>0) {
                    view = activeView;
                    onChanged();

                    // keep active for 25% period
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The flash lasts a quarter of the period, for example 250 ms at
                                // the default 1000 ms; an interrupted sleep is ignored and the
                                // image is still reset.
                                long sleepTime = (long)(0.25d * repeatPeriod);
                                sleep(sleepTime);
                            } catch (Exception ex) {
                            }
                            view = inactiveView;
                            onChanged();
                        }
                    }.start();

                    // The id is sent right after the reset thread starts, without waiting for the
                    // flash to end.
                    send(id);
                }
            }
        });
    }


    //#######################################################################################
    public UiHeartbeatSender(float x, float y, float w, float h) {
        // init runs first here, and it does not touch geometry, so the setters that follow keep
        // the given position and size.
        init();

        setX(x);
        setY(y);
        setW(w);
        setH(h);
    }


    //#######################################################################################
    public UiHeartbeatSender() {
        init();
    }


    //#######################################################################################
    @Override
    public void paint(Canvas c) {
        int uix = (int) (getX() * VBWin.w);
        int uiy = (int) (getY() * VBWin.h);
        int uiw = (int) (getW() * VBWin.w);
        int uih = (int) (getH() * VBWin.h);

        // This outer save pairs with the final restore, so the label drawing is wrapped as well.
        c.save();

        view.layout(0, 0, uiw, uih);
        c.save();
        c.translate(uix, uiy);
        view.draw(c);
        c.restore();

        // label
        Ui.paint.setStrokeWidth(0);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setColor(Color.BLACK);
        c.drawText(label, uix + uiw / 2, uiy + uih + 5 - Ui.fontAscent, Ui.paint);
        c.restore();
    }


    //#######################################################################################
    @Override
    public void onPointerDown(float downx, float downy) {
    }


    @Override
    public void onPointerUp(float x, float y, float x0, float y0) {
    }


    @Override
    public void onPointerMoved(float x, float y, float x0, float y0) {
    }


    @Override
    public void onEditOptionSelected(String option) {
        if (option.startsWith("set id")) {
            // id
            new StringInput(option, null, id) {
                @Override
                public void onOk(String i) {
                    // save
                    id = i;
                    // onIdChanged runs before onChanged whenever a new id is saved.
                    onIdChanged();

                    // save param change
                    onChanged();
                }
            }.show();
        }

        if (option.startsWith("set label")) {
            // label
            new StringInput(option, null, label) {
                @Override
                public void onOk(String i) {
                    // save
                    label = i;

                    // save param change
                    onChanged();
                }
            }.show();
        }

        // Unlike the other branches this is an exact match, so it must equal the string in
        // getEditOptions.
        if(option.equals("set repeat period")) {
            // period
            new DurationInput(option + " (ms)", null, "" + repeatPeriod) {
                @Override
                public void onOk(String i) {
                    // save
                    if(i.length()==0) i="0";
                    repeatPeriod = Integer.parseInt(i);
                    task.restart(repeatPeriod);

                    // save param change
                    onChanged();
                }
            }.show();
        }
    }


    @Override
    public int hasThisId(String cid) {
        // Returns 0 only for an exact id match, and -1 for any other id.
        if (id.equals(cid)) return 0;
        return -1;
    }


    @Override
    public String getValueForPrintf(String valueName) {
        // A heartbeat has no value, so printf lookups always get "0".
        return "0";
    }


    @Override
    public void stop() {
        task.stopTask();
    }


    @Override
    public void start() {
        // Starting resumes beats at the saved period.
        task.restart(repeatPeriod);
    }


    @Override
    protected void updateFromVersion(String version) {
        // unversioned data: clamp a negative repeat period
        if (version.length() == 0 && repeatPeriod<0) repeatPeriod = 0;
    }


    @Override
    public String[] getEditOptions() {
        String[] otext = {
                "set id",
                "set label",
                "set repeat period"
        };
        return otext;
    }




}
