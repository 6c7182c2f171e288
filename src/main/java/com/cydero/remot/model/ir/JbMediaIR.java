/*
 * Sends infrared codes to a network device over HTTP. sendIRCode runs the code through formatCode,
 * rewrites a space-separated hex form as a comma list of frequency then durations, parses that
 * list, and hands it to sendCmd. sendCmd normalizes the durations, clamps the repeat count and
 * builds the request URL with JbMediaManager on a background thread. The static sending flag is
 * shared by all instances and spaces requests apart; learning is not supported.
 */
package com.cydero.remot.model.ir;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.externalir.JbMediaManager;
import com.cydero.remot.model.CodeProcessor;

import java.util.Random;

public class JbMediaIR extends IRCommunication  {

	private String name = null;
	private String ip = "";
	private String macAddress = "";
	
	private CodeProcessor processor = new CodeProcessor();
	
	public void setIp(String ip) {
		if (ip != null) {
			this.ip = ip;
		}
	}
	public String getIp() {
		return this.ip;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * If not a valid irCode, process it with the encoding key.
	 */
	public String formatCode(String codeString) {
		if (!IRCommunication.Strings.isValidIR(codeString)) {
			codeString = processor.process(codeString, processor.encKey);
		}
		return codeString;
	}
	
	/**
	 * Turns a hex word into a carrier frequency: 1000000 divided by the word times 0.241246,
	 * truncated. Example: "006D" is 109, 109 * 0.241246 = 26.2958, giving 38028.
	 */
	private static int getFrequency(String hexWord) {
		return (int) (1000000 / (Integer.parseInt(hexWord, 16) * 0.241246));
	}		
	
	@Override
	public void sendIRCode(String irCode, int timesToRepeat, boolean isHex)
			throws InfraredException {
		irCode = formatCode(irCode);
		
		// A space in the code selects the hex-word form whatever isHex says. The second word gives
		// the frequency, words from the fifth on are durations, and they are rewritten as
		// "frequency,d1,d2,...,".
		if (irCode.trim().contains(" ")) {
			try {
				irCode = irCode.replaceAll("  ", " ");
				String[] codes = irCode.split(" ");
				int[] buffReq = new int[codes.length-4];
				int frequency = getFrequency(codes[1]);
				irCode = frequency+",";
				for (int i = 4; i < codes.length; i++) {
					irCode += Integer.parseInt(codes[i], 16)+",";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The trailing comma left by the rewrite yields no empty field, since split drops trailing
		// empty strings.
		String[] codes = irCode.trim().split(",");
		int frequency = Integer.parseInt(codes[0]);
		int[] buffReq = new int[codes.length - 1];
		for (int i = 1; i < codes.length; i++) {
			buffReq[i - 1] = Integer.parseInt(codes[i]);
		}
		
		sendCmd(timesToRepeat, frequency, buffReq);
	}
		
	static boolean sending = false;
	private void sendCmd(int rpt, int freq, int[] cmd) {
		
		String toSend = "";
		int dummy = 0;
		// A first value of 3 or less makes the first two entries skipped, and remaining values
		// below 4 are raised to 4. Example: {1, 2, 340, 170, 2} gives "340,170,4,".
		if (cmd[0] <= 3) {
			dummy = 2;
		}
		int sz = 0;
		for (int i = dummy; i < cmd.length; i++) {
			int val = cmd[i];
			val = val > 3 ? val : 4;
			toSend+=val+",";
			sz++;
		}
		// An odd count gets a closing 100 so the list has even length; the example above becomes
		// "340,170,4,100,".
		if (sz % 2 == 1) {
			toSend+="100,";
		}
		Random rand = new Random();
		int rn = rand.nextInt(100);
		
		// Repeats are kept within 1 to 12: 0 becomes 1 and 20 becomes 12.
		if (rpt < 1) {
			rpt = 1;
		}
			rpt =12 > rpt ? rpt : 12;
		

		int maxTime = 2000;
		int waited = 0;
		// Waits in 30 ms steps while another request is in flight, but gives up after about 2000
		// ms and sends anyway.
		while(sending && waited < maxTime) {
			int toWait = 30;
			waited += toWait;
			try {
				Thread.sleep(toWait);
			}
			catch(Exception e) {}
		}
		sending = true;
		final String cmdToSend = toSend;
		final int rpt1 = rpt;
		new Thread() {
			public void run() {
				try {
					   String url = JbMediaManager.getUrlForCommand(ip, rpt1, cmdToSend);
					   
					    String res = HttpConnectionUtils.readFromUrl(url);
					    if (!res.trim().equalsIgnoreCase("ok")) {
					    }
					   
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared whether or not the request failed, so the next sendCmd does not wait out
				// the full timeout.
				sending =false;
			}
		}.start();

	}
	
	
	@Override
	public void waitForIRCode(IRCodeReceiver irCodeReceiver) {
		//not implemented for Jb
	}

	@Override
	public boolean supportsIRLearning() {
		return false;
	}

	@Override
	public String processCode(String irCode) {
		
		return null;
	}

	@Override
	public void releaseResources() {
		
		
	}

	
}
