/*
 * Wraps a MediaPlayer built from a file path or a raw resource, and can hold the music stream at a
 * chosen volume percentage while it plays. With volume control enabled, play() starts a thread
 * whose VolumeControl reapplies that volume every 200 ms until stop(), release() or the next
 * play() ends it. stopVolumeControl joins that thread, so any saved volume is restored before
 * those calls return. The original volume is saved when VolumeControl is constructed and restored
 * when its loop ends, each only while restoreVolume is true. setVolume and setVolumeControlEnabled
 * take effect at the next play().
 */
package com.syvetra.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.io.File;

public class SoundPlayer {
    private static final String TAG = "SoundPlayer";
    MediaPlayer mediaPlayer;
    boolean volumeControlEnabled = false;
    int volumePercent = 0;
    boolean volumeThreadRunning = false;
    VolumeControl volumeControl = null;
    Thread volumeThread = null;
    Context context = null;
    boolean restoreVolume = true;


    public SoundPlayer(String path, Context context) {
        this.context = context;
        // MediaPlayer.create returns null on failure; every method checks for null, so the object
        // stays usable but silent.
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        if (mediaPlayer == null) {
            Log.i(TAG, "Error creating player from path " + path);
        }
    }

    public SoundPlayer(int raw_file_id, Context context) {
        this.context = context;
        mediaPlayer = MediaPlayer.create(context, raw_file_id);
    }

    public void play() {
        Log.i(TAG, "Start playing sound");
        if (mediaPlayer != null) {
            if (volumeControlEnabled) {
                // The previous thread must finish first: it restores the saved volume, and only
                // then does the new VolumeControl save the current one. Otherwise the forced level
                // would be stored as the original.
                stopVolumeControl();
                // The constructor saves the original volume here on the calling thread, before the
                // thread starts.
                volumeControl = new VolumeControl(volumePercent, 200);
                volumeThreadRunning = true;
                volumeThread = new Thread(volumeControl);
                volumeThread.start();
                Log.i(TAG, "Volume control thread started");
            }
            mediaPlayer.start();
        }
    }

    public void setVolume(int volume_percent) {
        Log.i(TAG, "set volume " + volume_percent + "%");
        // The percentage is not clamped; applyVolume scales it against the stream maximum.
        volumePercent = volume_percent;
    }

    public void setRestoreVolume(boolean b) {
        restoreVolume = b;
    }

    public void stop() {
        Log.i(TAG, "Stop playing sound");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // Runs even when mediaPlayer is null, so a running volume thread is still ended.
        stopVolumeControl();
    }

    // This asks the thread to end, wakes it and waits until it has restored the saved volume on
    // that thread.
    private void stopVolumeControl() {
        if (volumeThreadRunning) {
            // Stop volume control thread
            volumeControl.requestStop();
            // The stop flag is set first. The interrupt then wakes the thread from its sleep, so
            // it sees the flag without waiting out the interval.
            volumeThread.interrupt();
            try {
                // Blocks the caller until the thread has restored the original volume and exited.
                volumeThread.join();
            } catch (InterruptedException ex) {
                Log.exception(ex);
            }
            volumeControl = null;
            volumeThread = null;
            volumeThreadRunning = false;
            Log.i(TAG, "Volume control thread stopped");
        }
    }
    public void setLooping(boolean b) {
        Log.i(TAG, "Set looping " + b);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(b);
        }
    }

    /**
     * Volume control is stopped before the player is freed; mediaPlayer is then nulled, so later
     * calls do nothing.
     */
    public void release() {
        stopVolumeControl();
        if(mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Set the specified percent to the audio stream
     *
     * @param vol_percent
     */
    private void applyVolume(int vol_percent) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        if (audiomanager != null) {
            // Get max volume
            int maxVol = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int finalVol;

            // Integer math truncates; with maxVol 15 and 50%, 15*50/100 = 7. Flags 0 set the
            // volume without showing the system volume UI.
            finalVol = (int) (maxVol * vol_percent / 100);

            Log.i(TAG, "maxVol " + maxVol + " vol_percent " + vol_percent + " finalVol " + finalVol);

            // Set new volume
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVol, 0);
        }
    }

    private void saveOriginalVolume() {
        AudioManager audiomanager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        if (audiomanager != null) {
            int curr_vol = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            SettingsManager settings_man = new SettingsManager(App.getAppContext());
            // Stored through SettingsManager rather than a field; restoreOriginalVolume reads the
            // value back from there.
            settings_man.setConfigInt(PreferenceKeys.soundPlayerOriginalVolume, curr_vol);
            Log.i(TAG, "saving original volume " + curr_vol);
        }
    }

    private void restoreOriginalVolume() {
        AudioManager audiomanager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        if (audiomanager != null) {
            SettingsManager settings_man = new SettingsManager(App.getAppContext());
            // Get original volume
            int orig_vol = settings_man.getConfigInt(PreferenceKeys.soundPlayerOriginalVolume, 0);
            Log.i(TAG, "restoring original volume " + orig_vol);
            // Set original volume
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, orig_vol, 0);
            // Removing the key keeps a later restore from reusing a stale value.
            settings_man.removeItem(PreferenceKeys.soundPlayerOriginalVolume);
        }
    }


    private class VolumeControl implements Runnable {
        private static final String TAG = "VolumeControlRunnable";
        /**
         * Volatile so the flag written by requestStop on the caller's thread is seen by the loop
         * thread.
         */
        private volatile boolean stopped = false;
        int intervalMs = 500;
        int volume = 0;

        public VolumeControl(int volume, int intervalMs) {
            // A 0 interval keeps the 500 ms default; play() passes 200.
            if( intervalMs != 0 ) {
                this.intervalMs = intervalMs;
            }
            this.volume = volume;

            // save original volume
            if (restoreVolume) {
                saveOriginalVolume();
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "Thread started");

            controlLoop();

            Log.i(TAG, "Thread stopped");
        }

        private void controlLoop() {
            // Reapplying on every pass overrides any change made to the music volume by the user
            // or other apps within one interval. A caught interrupt only logs, and the loop
            // rechecks the flag.
            while (!stopped) {
                try {
                    // Apply requested volume
                    applyVolume(volume);
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ex) {
                    Log.exception(ex);
                }
            }

            // restore original volume
            if (restoreVolume) {
                // Runs on the volume thread before it ends, which is why the join in
                // stopVolumeControl waits for the restore.
                restoreOriginalVolume();
            }
        }

        public void requestStop() {
            Log.i(TAG, "stop thread");
            stopped = true;
        }
    }

    public void setVolumeControlEnabled(boolean b) {
        volumeControlEnabled = b;
    }
}
