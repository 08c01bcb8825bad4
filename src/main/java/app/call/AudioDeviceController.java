/*
 * Keeps the phone's audio routed for a call and tells one listener which device is in use. The
 * constructor first saves the current mode and speakerphone setting, then switches to
 * communication mode, starts listening for headset plug broadcasts and applies the first routing.
 * Each plug event and each setListener call recompute the routing in update, and release restores
 * the saved settings and drops the listener.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio: speaker phone by default for video, the earpiece otherwise, and a wired
 * headset while one is plugged in.
 */
public class AudioDeviceController {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE
    }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selected, Set<AudioDevice> available);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final AudioDevice defaultDevice;
    /**
     * Saved before the constructor changes them, so release can put them back.
     */
    private final int savedMode;
    private final boolean savedSpeakerphone;
    private boolean headsetPlugged;
    private AudioDeviceListener listener;

    /**
     * A field initialiser, so the receiver already exists when the constructor registers it.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's state extra is 1 when plugged and 0 when unplugged; a missing extra
            // counts as unplugged.
            headsetPlugged = intent.getIntExtra("state", 0) == 1;
            update();
        }
    };

    private AudioDeviceController(Context context, boolean isVideo) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultDevice = isVideo ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        headsetPlugged = audioManager.isWiredHeadsetOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        update();
    }

    public static AudioDeviceController create(Context context, boolean isVideo) {
        return new AudioDeviceController(context, isVideo);
    }

    /**
     * The listener hears the current devices at once, and again on every change.
     */
    public void setListener(AudioDeviceListener listener) {
        this.listener = listener;
        update();
    }

    private void update() {
        // Example: a video call with no headset selects SPEAKER_PHONE and turns the speaker on;
        // plugging in a headset selects WIRED_HEADSET and turns the speaker off.
        AudioDevice selected = headsetPlugged ? AudioDevice.WIRED_HEADSET : defaultDevice;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        // The speaker is always listed, together with the headset while one is plugged in, or else
        // the earpiece.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, headsetPlugged ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
        if (listener != null) {
            listener.onAudioDeviceChanged(selected, available);
        }
    }

    public void release() {
        context.unregisterReceiver(headsetReceiver);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        listener = null;
    }
}
