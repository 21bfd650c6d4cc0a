// Stand-in for the iFlytek speech SDK: the recording sample rates.
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate16k
	}
}
