/*
 * Loads asset sound files into one shared SoundPool of up to 20 streams and wraps each loaded id
 * in a Sound that replays it at the volume given, on both channels.
 */
package app.game;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import framework.Audio;
import framework.Sound;

import java.io.IOException;

/**
 * Plays short sounds from the assets through one SoundPool.
 */
public class ActivityAudioPlayer implements Audio {
	AssetManager assets;
	SoundPool soundPool;

	public ActivityAudioPlayer(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		assets = activity.getAssets();
		soundPool = new SoundPool.Builder().setMaxStreams(20).build();
	}

	@Override
	public Sound newSound(String fileName) {
		try (AssetFileDescriptor descriptor = assets.openFd(fileName)) {
			int soundId = soundPool.load(descriptor, 0);
			// The lambda captures soundId and plays it with priority 0, no loop and rate 1.
			return volume -> soundPool.play(soundId, volume, volume, 0, 0, 1);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load sound '" + fileName + "'");
		}
	}
}
