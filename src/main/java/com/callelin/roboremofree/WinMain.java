/*
 * Main window: loads stored options from prefs into static setting holders and, on the first
 * settings load, builds the shared UI core and runs app start-up. Static helpers let code on any
 * thread post toasts and debug log lines through the activity's UI thread. Debug logging does
 * nothing until setDebugTextLog has supplied a log view.
 */
package com.callelin.roboremofree;

import android.annotation.SuppressLint;
import android.widget.Toast;
import com.callelin.vbwin.BaseWin;
import ui.AppUiCore;
import views.DebugTextLog;

@SuppressLint("ViewConstructor")
public class WinMain extends BaseWin {

    public String appName = getResources().getString(AppStrings.appNameId);
    public String version = "2.5.3";

    private static boolean appStarted = false;

    private static DebugTextLog debugTextLog = null;

    private static AppUiCore uiCore;

    /**
     * Drops the message when no log view is set; otherwise queues the append on the UI thread, so
     * worker threads may call it.
     */
    public static void logDebug(String s) {
        if (debugTextLog == null)
            return;
        activity.runOnUiThread(() -> appendDebugLog(s));
    }

    private static void appendDebugLog(String s) {
        debugTextLog.append("\n" + s, true);
        // Requests a redraw so the new log text becomes visible.
        getUiCore().getView().postInvalidate();
    }

    private static void showToast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    public static void showToastRes(int resId) {
        showToastOnUiThread(activity.getResources().getString(resId));
    }

    public static void showToastOnUiThread(final String msg) {
        activity.runOnUiThread(() -> showToast(msg));
    }

    public static DebugTextLog getDebugTextLog() {
        return debugTextLog;
    }
    public static AppUiCore getUiCore() { return uiCore; }

    private void initUiCore() {
        // Order matters: the core is configured by AppInit, then its view is refreshed and
        // restored before AppInit.start runs.
        uiCore = new AppUiCore(prefs);
        AppInit.init(uiCore);
        AppInit.setup(prefs);
        uiCore.getView().refresh();
        uiCore.getView().restore();
        AppInit.start();
    }

    public static void setDebugTextLog(DebugTextLog dlog) {
        debugTextLog = dlog;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        SettingsFlags.charDelay = prefs.getInt("charDelay", 0);
        // These flags depend only on whether the key exists, not on its stored value.
        SettingsFlags.wConBackDisabled = prefs.contains("wConBackDis");
        SettingsFlags.wConMenuDisabled = prefs.contains("wConMenuDis");
        EditorSettings.undoOnBack = prefs.contains("editorBackUndo");
        // The UI core is set up only once, on the first settings load
        if (!appStarted) {
            appStarted = true;
            initUiCore();
        }
    }

    /**
     * Passing false makes the next loadSettings build a new UI core.
     */
    public static void setAppStarted(boolean appStarted) {
        WinMain.appStarted = appStarted;
    }
}
