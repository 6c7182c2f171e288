/*
 * Drives an IR blaster through the LG hardware SDK. The blaster is obtained when the instance is
 * created, and its callback sets irBlasterReady once the hardware is usable. sendIRCode formats
 * the code and parses either space-separated hex words or a comma list into a frequency and an int
 * array. sendCmd then scales the array to microseconds, waits for readiness and sends the pattern;
 * releaseResources closes the blaster.
 */
package com.cydero.remot.model.ir;

import android.content.Context;
import android.util.Log;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.CodeProcessor;
import com.lge.hardware.IRBlaster.IRBlaster;
import com.lge.hardware.IRBlaster.IRBlasterCallback;

/**
 * @hide LG Specific
 */
public class LgIR extends IRCommunication {

	private transient boolean irBlasterReady = false;
	private transient Context mContext = ApplicationContext.getAppContext();

	private transient IRBlaster blaster = IRBlaster.getIRBlaster(mContext,
			new IRBlasterCallback() {

				@Override
				public void newDeviceId(int arg0) {
				}

				@Override
				public void learnIRCompleted(int arg0) {

				}

				@Override
				public void IRBlasterReady() {
					irBlasterReady = true;
					Log.d("#LGIR", "IRBlasterReady");
				}

			});

	transient CodeProcessor processor = new CodeProcessor();
	
	private String formatCode(String codeString) {
		if (!IRCommunication.Strings.isValidIR(codeString)) {
			codeString = processor.process(codeString, processor.encKey);
		}
		return codeString;
	}

	private static int getFrequency(String hexWord) {
		return (int) (1000000 / (Integer.parseInt(hexWord, 16) * 0.241246));
	}

	@Override
	public void sendIRCode(String irCode, int timesToRepeat, boolean isHex)
			throws InfraredException {
		irCode = formatCode(irCode);

		// Hex form: the second word gives the frequency through getFrequency, and words from the
		// fifth on are hex durations.
		if (isHex && irCode.contains(" ")) {
			try {
				irCode = irCode.replaceAll("  ", " ");
				String[] codes = irCode.split(" ");
				int[] buffReq = new int[codes.length - 4];
				int frequency = getFrequency(codes[1]);
				for (int i = 4; i < codes.length; i++) {
					buffReq[i - 4] = Integer.parseInt(codes[i], 16);
				}
				sendCmd(frequency, buffReq);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String[] codes = irCode.split(",");
			int frequency;
			try {
				frequency = Integer.parseInt(codes[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			boolean sizeModified = false;
			{
				int size = codes.length - 1;
				// An odd number of durations is padded to even with a final 254, so
				// "38000,10,20,30" becomes {10, 20, 30, 254}.
				if (size % 2 == 1) {
					size++;
					sizeModified = true;
				}
				int[] buffReq = new int[size];
				if (sizeModified) {
					buffReq[buffReq.length-1] = 254;
				}
				
				for (int i = 1; i < codes.length; i++) {
					buffReq[i - 1] = Integer.parseInt(codes[i]);
				}
				sendCmd(frequency, buffReq);
			}
		}
	}

	private void sendCmd(int freq, int[] cmd) {
		// Values are taken as carrier cycles and turned into microseconds: at 38000 Hz one cycle
		// is 26.3158 µs, so 10 becomes 263.
		float frq_per_loop = 1000000f / freq;
		for (int i = 0, len = cmd.length; i < len; ++i)
			cmd[i] = (int) (cmd[i] * frq_per_loop);
		try {
			int maxTimeToWait = 5000;
			int timeWaited = 0;
			// Waits up to 5000 ms in 50 ms steps for the ready callback, then sends even if it
			// never came.
			while (!irBlasterReady && timeWaited < maxTimeToWait) {
				int interval = 50;
				timeWaited += interval;
				try {
					Thread.sleep(interval);
				} catch (Exception e) {
				}
			}
			// Locking on the blaster serializes sends from different threads, and the 250 ms sleep
			// inside the lock spaces patterns apart.
			synchronized (blaster) {
				blaster.sendIRPattern(freq, cmd);
				Thread.sleep(250);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void waitForIRCode(IRCodeReceiver irCodeReceiver) {
		//not implemented for LG
	}

	@Override
	public boolean supportsIRLearning() {
		return false;
	}

	@Override
	public String processCode(String irCode) {
		
		return irCode;
	}

	@Override
	public void releaseResources() {
		if (blaster != null) {
			try {
				blaster.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
