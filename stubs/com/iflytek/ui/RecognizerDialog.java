// Stand-in for the iFlytek speech SDK: the voice-input dialog. It recognises nothing itself; its
// caller hands it results with deliverResults, which go to the listener.
package com.iflytek.ui;

import java.util.ArrayList;

import android.app.Dialog;
import android.content.Context;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

public class RecognizerDialog extends Dialog {
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
		super(context);
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/** Results arrive: the listener gets them, and after the last ones onEnd(null). */
	public void deliverResults(ArrayList<RecognizerResult> results, boolean isLast) {
		listener.onResults(results, isLast);
		if (isLast) {
			listener.onEnd(null);
		}
	}
}
