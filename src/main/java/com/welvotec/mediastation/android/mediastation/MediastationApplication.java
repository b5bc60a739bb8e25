/*
 * Application object that holds the display mode, the player mode and the remote UID, and keeps
 * them in settings.json in the app's files directory. Every setter calls save(). load() raises a
 * loading flag so that the setters it calls do not write the file back while it is being read.
 * Once loaded, a saved remote UID that is no longer among remotePods falls back to the local
 * player. Static helpers cast an activity's or service's Application to this class.
 */
package com.welvotec.mediastation.android.mediastation;

import android.app.Activity;
import android.app.Service;
import android.os.Environment;

import com.welvotec.mediastation.android.medialib.MediastationBaseApplication;
import com.welvotec.mediastation.android.medialib.StationPlayerBase;
import com.welvotec.mediastation.android.medialib.model.PodPlayer;
import com.welvotec.mediastation.android.mediastation.db.DbHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class MediastationApplication extends MediastationBaseApplication {

    public static String LOG_TAG = "Mediastation";
    public static String DATA_DIR = "Mediastation";
    public static int QUITABLE_ACTIVITY = 1;
    /**
     * Result code that quit() hands back to the calling activity.
     */
    public static int RES_APP_QUIT = 12;

    public static MediastationBaseApplication get(Activity activity) {
        return getInstance(activity);
    }

    public static MediastationBaseApplication get(Service service) {
        return getFromService(service);
    }

    public MediastationApplication() {
        // Registers StationPlayer as the player service class with the base application.
        super(StationPlayer.class);
    }

    public static MediastationApplication getInstance(Activity activity) {
        return (MediastationApplication)activity.getApplication();
    }

    public static MediastationApplication getFromService(Service service) {
        return (MediastationApplication)service.getApplication();
    }

    public static String getDataDirPath() {
        // Path on external storage, with a trailing slash so file names can be appended directly.
        return Environment.getExternalStorageDirectory() + "/" + DATA_DIR + "/";
    }

    @Override
    public void onCreate() {
        // Create data and database directories
        new File(getDataDirPath()).mkdir();
        // The mkdir results are ignored, so directories that already exist cause no error; mkdirs
        // also creates missing parent directories.
        new File(DbHelper.getDatabaseDir()).mkdirs();
    }

    @Override
    public void setRemoteUID(String remoteUID) {
        super.setRemoteUID(remoteUID);
        this.save();
    }

    @Override
    protected void setPlayer(Player player, String remoteUID) {
        super.setPlayer(player, remoteUID);
        this.save();
    }

    public enum Display {LIST, GRID};

    /**
     * True only while load() runs; it stops save() from rewriting the file with half-restored
     * values.
     */
    private boolean   loading = false;
    private Display display = Display.LIST;

    public void setDisplay(Display display) {
        this.display = display;
        this.save();
    }

    public Display getDisplayMode() {
        return this.display;
    }

    public void toggleDisplay() {
        if (this.display == Display.LIST) {
            setDisplay(Display.GRID);
        }
        else {
            setDisplay(Display.LIST);
        }
    }

    private String getSettingsFile() {
        File appDir = this.getFilesDir();
        return appDir.getAbsolutePath()+"/settings.json";
    }

    /**
     * Writes the whole file each time: display 0 is LIST and 1 is GRID, player_mode 0 is LOCAL and
     * 1 is REMOTE. Any failure is printed and dropped.
     */
    public void save() {
        if (!this.loading) {
            try {
                JSONObject jsonSettings = new JSONObject();

                jsonSettings.put("display", display == Display.LIST ? 0 : 1);
                jsonSettings.put("player_mode", player == Player.LOCAL ? 0 : 1);
                jsonSettings.put("remote_uid", remoteUID);

                FileWriter settingsFileWriter = new FileWriter(getSettingsFile());
                settingsFileWriter.write(jsonSettings.toString());
                settingsFileWriter.close();
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Reads only the first line as JSON. If the file is missing or invalid, the exception is
     * caught and the current values stay as they are.
     */
    public void load() {
        this.loading = true;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(getSettingsFile()));
            JSONObject jsonSettings = new JSONObject(reader.readLine());

            // optInt and optString defaults mean that missing keys give LIST, LOCAL and an empty
            // UID.
            setDisplay(jsonSettings.optInt("display", 0) == 1 ? Display.GRID : Display.LIST);
            setPlayer(
                jsonSettings.optInt("player_mode", 0) == 1 ? Player.REMOTE : Player.LOCAL,
                jsonSettings.optString("remote_uid", "")
            );

            // If remote is selected, check if the saved UID is still valid
            if (player == Player.REMOTE) {
                // Refreshes remotePods before the saved UID is matched against it.
                updateRemotingPossibilitiesIfRequired();
                boolean validId = false;

                for(PodPlayer pod : remotePods) {
                    if (pod.getUID().equals(remoteUID)) {
                        validId = true;
                        break;
                    }
                }

                if (!validId) {
                    // A UID no pod reports is dropped for the local player; because loading is
                    // still true, the change is not saved here.
                    setPlayer(Player.LOCAL, "");
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception exc) { exc.printStackTrace(); }
            }
        }

        this.loading = false;
    }

    /**
     * Clears the remote-control state, stops the StationPlayer service, and returns RES_APP_QUIT
     * to the caller before closing the activity.
     */
    @Override
    public void quit(Activity activity) {
        remoteControlAllowed = null;
        StationPlayerBase.stopService(activity, StationPlayer.class, null);
        activity.setResult(RES_APP_QUIT);
        activity.finish();
    }
}
