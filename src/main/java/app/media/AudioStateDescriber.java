/*
 * Turns the current audio routing into short Chinese phrases and keeps a small in-memory debug
 * log. deviceTypeName maps AudioDeviceInfo types to names and is reused by the playback and
 * recording describers, which read AudioManager, swallow every error and return whatever text they
 * built before it.
 */
package app.media;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import app.launcher.StrBuild;
import app.playback.VoiceMic;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class AudioStateDescriber {
	public static String lastAudioTag;
	public static boolean audioDebugOn = false;
	/**
	 * Holds at most 40 lines, oldest first. Writers synchronize on the list itself, and readers
	 * need the same lock.
	 */
	public static final ArrayList debugLog = new ArrayList();

	public static String deviceTypeName(int deviceType) {
		switch (deviceType) {
			// Types not listed here get text built from the raw type number.
			default: return StrBuild.concat("设备类型 ", deviceType);
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "车机喇叭";
			case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "有线耳机";
			case AudioDeviceInfo.TYPE_LINE_ANALOG: case AudioDeviceInfo.TYPE_LINE_DIGITAL: case AudioDeviceInfo.TYPE_AUX_LINE: return "线路";
			case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "蓝牙通话";
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "蓝牙音频";
			case AudioDeviceInfo.TYPE_USB_DEVICE: case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB";
			case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "内置麦克风";
			case AudioDeviceInfo.TYPE_BUS: return "车机总线";
		}
	}

	public static void log(String message) {
		// Uptime in whole seconds: 125000 ms gives 125 s, printed as 2 分 5 秒.
		long elapsedSeconds = SystemClock.elapsedRealtime() / 1000;
		ArrayList log = debugLog;
		synchronized (log) {
			// At 40 entries the oldest is dropped before the new one is added, so the size stays
			// at 40.
			if (log.size() >= 40) log.remove(0);
			log.add("  开机 " + (elapsedSeconds / 60) + " 分 " + (elapsedSeconds % 60) + " 秒：" + message);
		}
	}

	public static String activePlaybackDevices(AudioManager audioManager) {
		// Insertion-ordered set, so each device name appears once, in first-seen order; the result
		// is empty when nothing is playing.
		LinkedHashSet deviceNames = new LinkedHashSet();
		try {
			for (AudioPlaybackConfiguration config : audioManager.getActivePlaybackConfigurations()) {
				// The device is read by reflection. A missing method or a failed call ends the
				// loop through the catch, keeping the names already collected.
				Object deviceObj = config.getClass().getMethod("getAudioDeviceInfo").invoke(config);
				if (deviceObj instanceof AudioDeviceInfo) deviceNames.add(deviceTypeName(((AudioDeviceInfo) deviceObj).getType()));
			}
		} catch (Throwable t) {
		}
		return String.join("、", deviceNames);
	}

	public static String activeRecordingDescription(AudioManager audioManager) {
		StringBuilder sb = new StringBuilder();
		try {
			for (AudioRecordingConfiguration config : audioManager.getActiveRecordingConfigurations()) {
				if (sb.length() > 0) sb.append("；");
				// Marks the client as this app only when its session id equals
				// VoiceMic.audioSessionId and is nonzero, so two zero ids do not count as a match.
				sb.append(config.getClientAudioSessionId() == VoiceMic.audioSessionId && config.getClientAudioSessionId() != 0 ? "野菜" : "别的应用").append(' ');
				switch (config.getClientAudioSource()) {
					case MediaRecorder.AudioSource.DEFAULT: sb.append("默认通道"); break;
					case MediaRecorder.AudioSource.MIC: sb.append("普通麦克风通道"); break;
					case MediaRecorder.AudioSource.CAMCORDER: sb.append("录像通道"); break;
					case MediaRecorder.AudioSource.VOICE_RECOGNITION: sb.append("语音识别通道"); break;
					case MediaRecorder.AudioSource.VOICE_COMMUNICATION: sb.append("通话通道"); break;
					case 1999: sb.append("唤醒词通道"); break;
					default: sb.append("通道 ").append(config.getClientAudioSource());
				}
				AudioDeviceInfo device = config.getAudioDevice();
				if (device != null) sb.append(' ').append(deviceTypeName(device.getType()));
				// Silencing is read by reflection only on Android 10 and later; if the call fails,
				// the client counts as not silenced.
				if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q) {
					boolean isSilenced = false;
					try { isSilenced = (boolean) config.getClass().getMethod("isClientSilenced").invoke(config); } catch (Throwable t) { }
					if (isSilenced) sb.append(" 被静音");
				}
			}
		} catch (Throwable t) {
		}
		return sb.toString();
	}
}
