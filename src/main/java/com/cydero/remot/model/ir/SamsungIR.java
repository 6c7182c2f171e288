/*
 * Sends IR codes through the "irda" system service, reached by reflection through its
 * write_irsend(String) method. sendIRCode formats the code, converts codes flagged as Pronto hex
 * to an int string using the repeat count, and invokes the method. The service and method are
 * looked up on the first call and kept in fields. Without the method, the code goes to a KitKatIR
 * backup when one exists, and invocation failures surface as InfraredException with
 * IRA_WRITE_ERROR.
 */
package com.cydero.remot.model.ir;

import android.content.Context;
import android.os.Build;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.CodeProcessor;

import java.lang.reflect.Method;

public class SamsungIR extends IRCommunication {
	transient Object irService = null;
	Method sendIR = null;
	transient CodeProcessor processor = new CodeProcessor();
	transient Context ctx = ApplicationContext.getAppContext();
	/**
	 * Created only on API 19 (KitKat) and later; otherwise it stays null and the fallback path
	 * sends nothing through it.
	 */
	transient IRCommunication backupIr;

	public SamsungIR() {
		super();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			backupIr = new KitKatIR();
		}
	}

	private String formatCode(String codeString) {
		if (!IRCommunication.Strings.isValidIR(codeString)) {
			codeString = processor.process(codeString, processor.encKey);
		}
		return codeString;
	}

	/**
	 * Unlike sendIRCode, looks the service up on every call and passes the formatted code without
	 * conversion.
	 */
	public void sendRawIRCode(String irCode) throws InfraredException {
		irCode = formatCode(irCode);
		Object irda = null;
		try {
			irda = ApplicationContext.getAppContext().getSystemService("irda");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (irda != null) {
			Class irdaClass = irda.getClass();
			Class[] paramTypes = { String.class };
			Method writeIrsend = null;
			try {
				writeIrsend = irdaClass.getMethod("write_irsend", paramTypes);
				writeIrsend.invoke(irda, irCode);
			} catch (Exception e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_WRITE_ERROR);
			}
		} else {
			try {
				sendRootCode(irCode);
			} catch (Exception e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_WRITE_ERROR);
			}
		}
	}

	private void sendRootCode(String irCode) {
		irCode = formatCode(irCode);

	}

	@Override
	public void waitForIRCode(IRCodeReceiver irCodeReceiver) {
		// Not implemented for Samsung

	}

	@Override
	public boolean supportsIRLearning() {

		return false;
	}

	@Override
	public void sendIRCode(String code, int timesToRepeat, boolean isProntoHex)
			throws InfraredException {
		code = formatCode(code);

		// The " 0000" suffix is added before conversion, so it becomes part of the hex string
		// handed to Utils.
		if (isProntoHex)
			code += " 0000";

		processCode(code);

		// Lookup runs only while both fields are null. If the service is found but write_irsend is
		// not, later calls skip the lookup and take the backup path.
		if (sendIR == null && irService == null) {
			try {

				irService = ApplicationContext.getAppContext().getSystemService(
						"irda");
			} catch (Exception e) {

				try {

					irService = ctx.getSystemService("irda");
				} catch (Exception e2) {
				}
			}
			if (irService != null) {
				Class irdaClass = irService.getClass();
				Class[] paramTypes = { String.class };

				try {
					sendIR = irdaClass.getMethod("write_irsend", paramTypes);

				} catch (Exception e) {

				}
			}
		}

		if (sendIR != null) {
			try {
				Logger.d("CODE " + isProntoHex + " before convert");
				if (isProntoHex)
					code = Utils.convertProntoHexStringToIntString(code,
							timesToRepeat);
				if (Logger.isLogOn) {
					Logger.e("CODE", " " + code.hashCode());
				}
				sendIR.invoke(irService, code);
			} catch (Exception e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_WRITE_ERROR);
			}
		} else {
			try {
				Logger.d("CODE " + isProntoHex + " before convert");
				if (isProntoHex)
					code = Utils.convertProntoHexStringToIntString(code,
							timesToRepeat);

				if (backupIr != null) {
					// The backup gets the already converted int string, hence isHex false.
					backupIr.sendIRCode(code, timesToRepeat, false);
				}
				sendRootCode(code);
			} catch (Exception e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_WRITE_ERROR);
			}
		}
	}

	@Override
	public String processCode(String irCode) {
		
		return irCode;
	}

	@Override
	public void releaseResources() {
		// Not implemented for Samsung
		
	}
}
