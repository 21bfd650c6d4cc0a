// Stand-in for the iFlytek speech SDK: a recognition error, handed to onEnd.
package com.iflytek.speech;

public class SpeechError {
}
