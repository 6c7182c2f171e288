package com.cydero.remot.model.ir;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.CodeProcessor;

/**
 * The phone's own IR blaster through Android's ConsumerIrManager (API 19 and up). Codes come as
 * "frequency,count,count,..." with the durations in carrier cycles, or as Pronto hex; the manager
 * takes the durations in microseconds. It cannot learn.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatIR extends IRCommunication {

	private String formatCode(String code) {
		if (!IRCommunication.Strings.isValidIR(code)) {
			code = CodeProcessor.process(code, CodeProcessor.encKey);
		}
		return code;
	}

	@Override
	public void sendIRCode(String code, int timesToRepeat, boolean isHex) throws InfraredException {
		code = formatCode(code);
		if (isHex && IRCommunication.Strings.isPronto(code)) {
			code = IRCommunication.Strings.hexToInts(code);
		}
		String[] parts = code.trim().split(",");
		int frequency;
		int[] pattern = new int[parts.length - 1];
		try {
			frequency = Integer.parseInt(parts[0].trim());
			for (int i = 1; i < parts.length; i++) {
				// cycles of the carrier to microseconds
				pattern[i - 1] = (int) (Long.parseLong(parts[i].trim()) * 1000000L / frequency);
			}
		} catch (Exception e) {
			throw new InfraredException(InfraredException.IRA_WRITE_ERROR);
		}
		ConsumerIrManager manager = (ConsumerIrManager) ApplicationContext.getAppContext()
				.getSystemService(Context.CONSUMER_IR_SERVICE);
		if (manager == null || !manager.hasIrEmitter()) {
			throw new InfraredException(InfraredException.IRA_SYSTEM_SERVICE);
		}
		for (int i = 0; i < Math.max(1, timesToRepeat); i++) {
			manager.transmit(frequency, pattern);
		}
	}

	@Override
	public String processCode(String code) {
		return code;
	}

	@Override
	public void waitForIRCode(IRCodeReceiver receiver) {
		// ConsumerIrManager only transmits
	}

	@Override
	public boolean supportsIRLearning() {
		return false;
	}

	@Override
	public void releaseResources() {
	}
}
