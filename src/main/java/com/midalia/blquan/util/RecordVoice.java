/*
 * Records microphone audio as AMR-NB at 8000 Hz into a file path fixed at construction, using one
 * MediaRecorder. start checks storage, creates the parent folder, configures the recorder and
 * starts it. stop stops and releases it, and getAmplitude reads the peak level while the recorder
 * exists. Because stop releases and nulls the recorder, each instance records only once.
 */
package com.midalia.blquan.util;

import android.media.MediaRecorder;
import android.os.Environment;

import com.midalia.blquan.xmpp.XmppApplication;

import java.io.File;
import java.io.IOException;

public class RecordVoice {

    private static final int SAMPLE_RATE_IN_HZ = 8000;

    private MediaRecorder recorder = new MediaRecorder();

    /**
     * Set only after both prepare and start succeed. stop does nothing while it is false.
     */
    private boolean isRecording;

    private String path;

    public RecordVoice(String path) {
        this.path = path;
    }

    public void start() {
        String sdState = Environment.getExternalStorageState();
        // A storage state other than mounted only shows a message, and recording setup still goes
        // ahead.
        if (! sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            Tools.showMessage(XmppApplication.getInstance(), "SD卡未就绪,状态[" + sdState + "]");
        }

        File parentFile = new File(path).getParentFile();
        if (! parentFile.exists()) {
            if (! parentFile.mkdirs()) {
                Tools.showMessage(XmppApplication.getInstance(), "不能创建音频文件，路径[" + parentFile + "]");
            }
        }

        // MediaRecorder requires this order: source, then output format, then encoder, and all of
        // them before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
        recorder.setOutputFile(path);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // stop releases the recorder here, so after an error getAmplitude returns 0.
                stop();
                Tools.showMessage(XmppApplication.getInstance(), "录音时发生错误");
            }
        });

        try {
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (isRecording) {
            // stop throws when nothing was captured yet (stopped right after start); the recorder
            // is released all the same.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            isRecording = false;
        }
    }

    public double getAmplitude() {
        // MediaRecorder.getMaxAmplitude gives the peak since the previous call. After stop, this
        // method returns 0.
        return (recorder != null) ? recorder.getMaxAmplitude() : 0;
    }

}
