/*
 * A soundboard playback service built on AudioService; onStartCommand maps the soundboard action
 * strings onto the base class's playback calls. On API 26 and above, audio focus is requested as
 * transient with ducking, through one lazily built AudioFocusRequest that is reused for both
 * gaining and abandoning focus. Older versions use the legacy stream-based focus calls instead. A
 * receiver registered in onCreate and removed in onDestroy turns the audio-becoming-noisy
 * broadcast into a pause routed through onStartCommand.
 */
package com.garvevik.gong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest = null;



	@Override
	final void play(Intent intent) {
		
		// While a sound is playing, this seeks the current player back to 0 before delegating to
		// super.play. A player without SEEK_TO is left where it is.
		if (state == State.Playing) {
			if (player != null) {
				if (this.player.supports(Playback.Capability.SEEK_TO)) {
					this.player.seekTo(0);
				}
			}
		}
		
		super.play(intent);
	}



	@Override
	protected final void onSourceChanged(String mediaPath) {
		// not used
	}

	@Override
	protected final void onPlaybackCompleted() {
		// not used
	}

	@Override
	protected final void onPlaybackPaused() {
		// not used
	}

	@Override
	protected final void onPlaybackStarted() {
		// not used
	}

	@Override
	protected final void onPlaybackStopped() {
		// not used
	}

	@Override
	protected final void onStatus(String message, long time) {
		// not used
	}

	/**
	 * These strings must match the ones compared in onStartCommand, or commands sent with them
	 * fall through unhandled.
	 */
	@Override
	public final String getPlayAction() {
		return "com.garvevik.gong.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.garvevik.gong.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.garvevik.gong.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.garvevik.gong.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.garvevik.gong.soundboard.action.REWIND";
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	final AudioFocusRequest getFocusRequest() {
		// Built once and cached, so abandonFocus passes the same object that requestFocus used to
		// gain focus.
		if (this.focusRequest == null ) {
			this.focusRequest = new AudioFocusRequest.Builder(
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		} 
		return this.focusRequest;
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// audioFocus becomes Focused only when the helper reports success, so after a failed
			// request a later call tries again.
			if (this.audioFocus != AudioFocus.Focused && this.focusHelper != null) {
				if (this.focusHelper
						.requestFocus(getFocusRequest())) {
					this.audioFocus = AudioFocus.Focused;
				}
			}
		} else {
			// Before API 26, focus is requested for the music stream through the helper's legacy
			// call.
			if (this.audioFocus != AudioFocus.Focused && this.focusHelper != null) {
				if (this.focusHelper
						.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
					this.audioFocus = AudioFocus.Focused;
				}
			}
		}
	}

	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is only abandoned while held, and if abandoning fails, audioFocus stays
			// Focused.
			if (audioFocus == AudioFocus.Focused && focusHelper != null) {
				if (focusHelper.abandonFocus(
						getFocusRequest())) {
					audioFocus = AudioFocus.NoFocus;
				}
			}
		} else {
			if (audioFocus == AudioFocus.Focused && focusHelper != null) {
				if (focusHelper.abandonLegacyFocus()) {
					audioFocus = AudioFocus.NoFocus;
				}
			}
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Disconnecting headphones - pause playback
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.garvevik.gong.soundboard.action.PAUSE", null, context,
						AudioService.class);
				pauseIntent.putExtra(
						"com.garvevik.gong.extra.IGNORE_PAUSE_IF_STOPPED",
						true);
				// Calling onStartCommand directly runs the PAUSE branch in this instance rather
				// than sending the intent through the system.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	public void onCreate() {
		super.onCreate();
		// Register the noisy-intent receiver defined above, to pause playback
		// when the headphones are disconnected
		try {
			// Registration uses the application context, so onDestroy must unregister from that
			// same context. If registration fails, the error is swallowed and the service runs
			// without pausing on noisy audio.
			getApplicationContext().registerReceiver(
					noisyReceiver,
					new IntentFilter(
							AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
			// unable to register broadcast receiver!
		}

	}

	public void onDestroy() {
		super.onDestroy();

		try {
			// The catch also covers the case where registration in onCreate failed, since
			// unregistering an unknown receiver throws.
			getApplicationContext().unregisterReceiver(
					noisyReceiver);
		} catch (Exception e) {
			// unable to unregister broadcast receiver!
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or an unrecognised action falls through with no effect.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.garvevik.gong.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.garvevik.gong.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.garvevik.gong.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.garvevik.gong.soundboard.action.STOP".equals(action)) {
				stop();

			} else if ("com.garvevik.gong.soundboard.action.REWIND".equals(action)) {
				rewind();

			} else if ("com.garvevik.gong.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.garvevik.gong.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.garvevik.gong.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// If the process is killed, the system does not recreate the service until a new command
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Runs once the MediaPlayer has finished preparing; the state and notification are set to
		// Playing before startPlayer begins output.
		setState(AudioService.State.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}


}
