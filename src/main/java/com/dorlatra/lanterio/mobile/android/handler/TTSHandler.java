/*
 * Wraps Android text-to-speech for a host Activity. initTTS launches the engine's data check with
 * request code MY_TTS_CODE_CHECK, and the host must forward that result to onActivityResultForTTS.
 * When the check passes, a new TextToSpeech engine is created with this object as its init
 * listener. onInit then applies the locale and marks the handler ready, and only after that does
 * speakWords produce speech. When the check fails, the data installer is launched instead.
 * clearTTSReference stops and releases the engine and resets readiness, so a new round of initTTS
 * is needed afterwards.
 */
package com.dorlatra.lanterio.mobile.android.handler;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class TTSHandler implements TextToSpeech.OnInitListener {
	public static int MY_TTS_CODE_CHECK = 0;
	public static enum FAILURE_CAUSE {};
	private Activity activity ;
	private Locale textToSpeechLocale;
	private TextToSpeech textToSpeech;
	private Boolean isInitSuccess = false;
	private FAILURE_CAUSE failure;
	
	public TTSHandler(Activity activity,final Locale toLocale) {
		super();
		this.activity = activity;
		if(toLocale == null) {
			// A null locale falls back to US English.
			this.textToSpeechLocale =  Locale.US;
		} else {
			this.textToSpeechLocale = toLocale;
		}
	}
	
	/*
	 * Starts the check for TTS data; the result is handled in
	 * onActivityResultForTTS.
	 */
	
	public void initTTS() {
		// Once the engine has reported success, repeat calls do nothing, so no second check
		// activity is started.
		if (isInitSuccess == false) {
			Intent checkTTSIntent = new Intent();
			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			activity.startActivityForResult(checkTTSIntent, MY_TTS_CODE_CHECK);
		}
	}
	
	public boolean speakWords(String speech) {
		boolean check = false;
		// This returns false until onInit has succeeded, so text passed earlier is dropped rather
		// than queued.
		if (isInitSuccess == true) {
			if (textToSpeech != null) {
				// QUEUE_FLUSH discards any speech still pending, so each call interrupts the
				// previous utterance.
				textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
				check = true;
			}
		} else {
			System.out.println("it was false");
		}
		return check;
	}

	public void onActivityResultForTTS(int requestCode, int resultCode,
			Intent data) {
		// requestCode is not examined, so the host should forward only results for
		// MY_TTS_CODE_CHECK.
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			if (activity != null && !activity.isFinishing()) {
				// Any earlier engine is shut down first, so only one engine exists, and readiness
				// stays false until the new engine's onInit arrives.
				clearTTSReference();
				textToSpeech = new TextToSpeech(activity.getApplicationContext(), this);
				// 0.8 is slower than the normal rate of 1.0.
				textToSpeech.setSpeechRate((float) 0.8);
			}

		} else {
			// missing data, install it
			Intent installTTSIntent = new Intent();
			installTTSIntent
					.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			activity.startActivity(installTTSIntent);
		}
	}
	
	public void clearTTSReference() {
		if (textToSpeech != null) {
			isInitSuccess = false;
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
	}
	
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				// The locale can only be set once the engine is ready. On ERROR a toast is shown
				// and the handler stays not ready.
				textToSpeech.setLanguage(textToSpeechLocale);
				isInitSuccess = true;
			} else if (status == TextToSpeech.ERROR) {
				Toast.makeText(activity, "Sorry! Text To Speech failed...",Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
