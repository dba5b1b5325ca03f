// Stand-in for the WebRTC plugin's AudioSwitchManager setting (the plugin itself is not served):
// it keeps whether the plugin may manage the audio session.
package com.cloudwebrtc.webrtc.audio;

public class AudioSwitchManager {
    private static boolean audioSessionManagementEnabled = true;

    public static void setAudioSessionManagementEnabled(Boolean enabled) {
        audioSessionManagementEnabled = enabled;
    }

    public static boolean isAudioSessionManagementEnabled() {
        return audioSessionManagementEnabled;
    }
}
