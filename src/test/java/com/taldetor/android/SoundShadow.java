package com.taldetor.android;

import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Keeps the sound effects that SinContext.SoundMethods has the AudioManager play (Robolectric's shadow drops them). */
@Implements(AudioManager.class)
public class SoundShadow extends ShadowAudioManager {

	/**
	 * Sounds may be played from background threads while a test reads the list, hence the
	 * copy-on-write list. It is static, so tests clear it before they rely on it.
	 */
	public static final List<Integer> PLAYED = new CopyOnWriteArrayList<Integer>();

	@Implementation
	protected void playSoundEffect(int effectType) {
		// Records the effect without playing it.
		PLAYED.add(effectType);
	}
}
