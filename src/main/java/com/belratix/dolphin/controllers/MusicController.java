package com.belratix.dolphin.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

public class MusicController {
	protected static MusicController instance;

	public static MusicController instance() {
		if (instance == null) {
			instance = new MusicController();
		}

		return instance;
	}

	protected MusicController() {

	}

	/*************************************************************************/
	/** Internal Helper Variables ********************************************/
	/*************************************************************************/
	protected MediaPlayer musicAudioPlayer = null;
	protected boolean otherAudioIsPlaying;
	protected boolean playing;
	protected boolean interruptedWhilePlaying;

	/*************************************************************************/
	/** Audio ****************************************************************/
	/*************************************************************************/

	public void syncMusicSettings() {

		// Music plays only when enabled and no other app is playing audio; before load the stored
		// preference decides, after load the game must be running with the screen on.
		if (
		(
		// not yet loaded: use the stored preference
		(!AppBase.hasLoaded && AppBase.instance().getPreferences()
				.getBoolean("isMusicSoundEnabled", true))
				|| (
				// loaded
				AppBase.hasLoaded &&
						// not stopped
						!GameController.instance().isGameStopped() &&
						// not screen off
						!GameController.instance().isScreenOff()
						// not disabled
						&& GameContext.instance().userInfo != null
						&& GameContext.instance().userInfo.isMusicSoundEnabled) )
				&& !otherAudioIsPlaying) {
			// A player created here loops until paused or released.
			if (musicAudioPlayer == null) {
				try {
					musicAudioPlayer = MediaPlayer.create(AppBase.instance(),
							R.raw.farm_2r1);
					musicAudioPlayer.setLooping(true);
					musicAudioPlayer.start();
				} catch (final Exception e) {
					Log.e("Storm8", "Can't start music playback", e);
				}
			} else {
				// the player stopped on its own, so restart it manually
				if (!musicAudioPlayer.isPlaying()) {
					try {
						// Pausing a player that has stopped can itself fail, so errors are
						// ignored.
						musicAudioPlayer.pause();
					} catch (final Exception e) {

					}
					// if we couldn't stop it, we're going to manually restart
					// it
					if (!musicAudioPlayer.isPlaying()) {
						try {
							// Release the old player before replacing it so its native resources
							// are freed.
							musicAudioPlayer.release();
							musicAudioPlayer = MediaPlayer.create(
									AppBase.instance(), R.raw.farm_2r1);
							musicAudioPlayer.setLooping(true);
							musicAudioPlayer.start();
						} catch (final Exception e) {

						}
					}
				}
			}

		} else {
			if (musicAudioPlayer != null && musicAudioPlayer.isPlaying()) {
				try {
					musicAudioPlayer.pause();
				} catch (final Exception e) {

				}
			}
		}
	}

	public void initialize() {
		final AudioManager audioManager = (AudioManager) AppBase.instance()
				.getSystemService(Context.AUDIO_SERVICE);

		// music is active while our player isn't playing: other audio is on
		this.otherAudioIsPlaying = (musicAudioPlayer == null || !musicAudioPlayer
				.isPlaying()) && audioManager.isMusicActive();
		this.syncMusicSettings();

	}

	/**
	 * Check status of media players with the system. If detected that the player
	 * has changed status then start or stop depends on the state of player.
	 */
	public void checkAudioStatus() {
		final AudioManager audioManager = (AudioManager) AppBase.instance()
				.getSystemService(Context.AUDIO_SERVICE);

		// music is active while our player isn't playing: other audio is on
		final boolean newOtherAudioIsPlaying = (musicAudioPlayer == null || !musicAudioPlayer
				.isPlaying()) && audioManager.isMusicActive();

		// Only a change in other audio triggers a resync, which avoids restarting the player on
		// every check.
		if (newOtherAudioIsPlaying != this.otherAudioIsPlaying) {

			this.otherAudioIsPlaying = newOtherAudioIsPlaying;
			this.syncMusicSettings();

			// if we are not playing anything, stop checking audio status
			if (!this.otherAudioIsPlaying) {
				// Once other audio has stopped, the game-loop poll is removed; it has to be
				// re-registered by its caller.
				GameController.instance().removeGameLoopTimerSelector(
						"MusicController.checkAudioStatus()");
			}
		}
	}

	public void releaseResource() {
		if (musicAudioPlayer != null) {
			try {
				musicAudioPlayer.stop();
				musicAudioPlayer.release();
			} catch (final Exception e) {

			}
			// Cleared even when stop or release throws, so the next sync creates a fresh player.
			musicAudioPlayer = null;
		}

	}

}
