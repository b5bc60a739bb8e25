/*
 * Player service that shows a foreground notification while the selected player is playing and
 * removes it otherwise. It also pauses playback when a call rings or is taken, and plays a locally
 * cached copy of a file when one exists. The call listener is registered only after the base
 * service starts successfully, and is unregistered in onDestroy.
 */
package com.welvotec.mediastation.android.mediastation;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welvotec.mediastation.android.medialib.StationPlayerBase;
import com.welvotec.mediastation.android.medialib.model.MediaItem;

public class StationPlayer extends StationPlayerBase {

    /**
     * A fixed id, so each new notification replaces the previous one.
     */
    private static int notificationRefId = 12;
    private TelephonyManager phoneManager;

    private String getRemoteUID() {
        return MediastationApplication.getFromService(this).getRemoteUID();
    }

    private boolean isCurrentRemoteUID(String remoteUID) {
        return StationPlayerBase.isSameRemoteUID(remoteUID, this.getRemoteUID());
    }

    private PlayerState getState() {
        return getPlayerState(this.getRemoteUID());
    }

    @Override
    protected void onPlayerStatusChanged(String remoteUID) {
        // Only status changes for the currently selected UID affect the notification; every change
        // is still passed on to the base class.
        if (isCurrentRemoteUID(remoteUID)) {
            if (this.getState().currentState == State.PLAYING) {
                this.displayNotification();
            }
            else {
                // Removes the notification as well as leaving the foreground state.
                stopForeground(true);
            }
        }

        super.onPlayerStatusChanged(remoteUID);
    }

    protected void displayNotification() {
        PlayerState state = this.getState();

        // Nothing is shown without a playlist or a current item; the text reads "title / artist".
        if (state.playlist != null) {
            MediaItem item = state.getCurrentItem();

            if (item != null) {
                super.displayNotification(
                    notificationRefId,
                    AudioPlayer.class,
                    R.drawable.notification,
                    getString(R.string.app_name),
                    item.getTitle() + " / " + item.getArtist()
                );
            }
        }
    }

    @Override
    protected boolean onStartService(String remoteUID) {
        boolean rc = super.onStartService(remoteUID);

        // The listener is only attached when the base start succeeded, which is why onDestroy
        // checks for null.
        if (rc) {
            phoneManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        return rc;
    }

    @Override
    public void onDestroy() {
        // The call listener goes with the service
        if (phoneManager != null) {
            // LISTEN_NONE detaches the listener so it does not outlive the service.
            phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public void notifyCurrentLocalItem() {
        super.notifyCurrentLocalItem();

        // Checks the state stored under a null UID, the same key the call listener uses when it
        // records PAUSED.
        if (getPlayerState(null).currentState == State.PLAYING) {
            this.displayNotification();
        }
    }

    // Pause playback on incoming or active calls
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            switch(state){
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                    // Only a playing player is paused. Returning to CALL_STATE_IDLE does nothing,
                    // so playback does not resume after the call.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        setPlayerStatus(null, StationPlayerBase.State.PAUSED, false);
                    }
                    break;
            }
        }
    };

    @Override
    protected String getMediaItemPath(MediaItem item) {
        // The cache is looked up on every call; when no cached file exists, the base class's path
        // is used.
        LocalCacheManager cacheMgr = new LocalCacheManager(this);
        LocalCacheManager.LocalCacheFile cachedFile = cacheMgr.getLocalCachedFile(item);
        return (cachedFile != null) ? cachedFile.getFullPath() : super.getMediaItemPath(item);
    }
}
