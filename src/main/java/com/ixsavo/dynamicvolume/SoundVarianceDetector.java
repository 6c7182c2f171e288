/*
 * Polls the microphone on a background thread and reports sudden loudness changes to a
 * SoundVarianceListener. startListening opens a MediaRecorder writing to /dev/null. Every 150 ms
 * it reads the peak amplitude, smooths it with an exponential moving average and pushes it into a
 * 15-slot window. Once the window is full, each new value is compared with the window average, and
 * large relative deviations fire onSpikeUp or onSpikeDown. stopListening interrupts the thread and
 * releases the recorder.
 */
package com.ixsavo.dynamicvolume;

import android.media.MediaRecorder;
import android.util.Log;

public class SoundVarianceDetector {

	/**
	 * Weight of the newest sample; the previous smoothed value keeps the remaining 0.4.
	 */
	final private double EMA_FILTER = 0.6;

	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private SoundVarianceListener listener;
	private volatile boolean keepRunning = false;
	private Thread runner;
	
	/**
	 * Sliding window of recent smoothed values; totalQueue counts filled slots and stops growing
	 * at the window length.
	 */
	private double[] queue = new double[15];
	int totalQueue = 0;
	
	public SoundVarianceDetector() {


	}

	private void start() {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile("/dev/null");
			try {
				mRecorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mRecorder.start();

			} catch (Exception e) {

			}
			mEMA = 0.0;
		}

	}

	private void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {

			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	private double getAmplitude() {
		double temp = 0.0;
		if (mRecorder != null) {
			try {
				temp = (mRecorder.getMaxAmplitude()) / 2700.0;
			} catch (Exception e) {

			}
		}
		return temp;

	}

	private double getAmplitudeEMA() {
		double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	public void startListening(SoundVarianceListener listener) {
		this.listener = listener;
		keepRunning = true;
		this.start();
		runner = new Thread() {
			public void run() {
				while (keepRunning && !this.isInterrupted()) {
					try {
						Thread.sleep(150);
					} catch (Exception e) {

					}
					if (listener == null)
						break;
					double ampl = SoundVarianceDetector.this.getAmplitudeEMA();
					addToQ(ampl);
					if (totalQueue >= queue.length) {
						double avg = getQAverage();
						
						double dif = (Math.abs(avg - ampl));
						double perc = dif / avg;
						// Readings below the average are divided by the current value instead, so
						// a drop from an average of 3 to 1 gives -2 before adjustment.
						if(ampl < avg)
                            perc = -dif / ampl;
                        // Shrinks rises and deepens drops by a tenth: an average of 1.0 and a
                        // reading of 3.5 give 2.5, then 2.25, which exceeds 2 and fires onSpikeUp.
                        perc -= (Math.abs(perc) / 10f);
						if(Math.abs(perc) > 2f) {
							if(perc < 0f)
                                listener.onSpikeDown();
							else
                                listener.onSpikeUp();
						}

						Log.e("#sound", "dif: "+perc);

					}

				}
			}
		};
		runner.start();
	}

	
	public void stopListening() {
		if (runner != null) {
			runner.interrupt();
		}
		keepRunning = false;

		this.stop();

	}
	
	private void addToQ(double val) {
		// When full, everything shifts left and the oldest value is dropped.
		if (totalQueue > queue.length - 1) { //Queue is full
			for(int i = 1;i < queue.length;i++) { 
				queue[i - 1] = queue[i];
			}
			queue[queue.length - 1] = val;
		} else {
			queue[totalQueue] = val;
			totalQueue++;
		}
	}
	
	private double getQAverage() {
		double total = 0;
		for(int i = 0;i < queue.length;i++) {
			total += queue[i]; 			
		}
		return total / queue.length;
	}
}
