/*
 * Defines the abstract IR transport that HtcIR and other blasters implement: send a code, wait for
 * a learned code, release the hardware and report learning support. Each instance is identified by
 * its id, which drives compareTo, equals and hashCode. toConfig copies the id, along with the name
 * and type, into a RemoteIrConfig. The nested Strings helpers classify code strings and convert
 * between the comma decimal form and the space-separated hex word form.
 */
package com.cydero.remot.model.ir;

import android.util.Log;

import com.cydero.remot.pojo.RemoteConfig;
import com.cydero.remot.pojo.RemoteIrConfig;

public abstract class IRCommunication implements Comparable<IRCommunication> {


	/**
	 * Implemented by callers of waitForIRCode; times is the repeat count reported with the code.
	 */
	public static interface IRCodeReceiver {
		/**
		 * Called when an IR code has been received by an IR interface
		 */
		public void onIRCodeReceived(int times, String code);
	}
	
	public abstract String processCode(String code);
	public abstract void sendIRCode(String code, int timesToRepeat, boolean useHex) throws InfraredException;
	public abstract void waitForIRCode(IRCodeReceiver receiver);
	public abstract void releaseResources();
	public abstract boolean supportsIRLearning();
	private String id;
	private boolean internal;
	private String type;
	private String name;
	
	
	
	/**
	 * Replaces a null id with an empty string on first read, so the comparison and hashing below
	 * work on a string.
	 */
	public String getId() {
		if(id == null){
			id = "";
		}
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isInternal() {
		return internal;
	}
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Orders transports by id string, with an unset id treated as empty.
	 */
	@Override
	public int compareTo(IRCommunication another) {
		return getId().compareTo(another.getId());
	}
	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : 0;
	}
	@Override
	public boolean equals(Object o) {
		if(o instanceof IRCommunication){
			IRCommunication other = (IRCommunication) o;
			if(getId() == null){
				super.equals(o);
			}
			return getId().equals(other.getId());
		}
		return false;
	}
	
	/**
	 * Every config gets type anymote and carries this transport's type as extra. AnyMoteIR adds
	 * its device MAC and IP with port 9009; GlobalCacheIR adds its IP and MAC with port 4998.
	 */
	public RemoteIrConfig toConfig(){
		RemoteIrConfig remote = new RemoteIrConfig();
		remote.setId(getId());
		remote.setName(getName());
		remote.setExtra(getType());
        remote.setType(RemoteConfig.Type.anymote);
		if(this instanceof AnyMoteIR){
			AnyMoteIR anymote = (AnyMoteIR) this;
			remote.setMac(anymote.getAnymoteDevice().getAddress());
			remote.setLast_known_ip(anymote.getAnymoteDevice().getIpAddress());
			remote.setLast_known_port(9009);
		}
		if(this instanceof GlobalCacheIR){
			GlobalCacheIR gc = (GlobalCacheIR) this;
			remote.setLast_known_ip(gc.getIp());
			remote.setLast_known_port(4998);
			remote.setMac(gc.getMacAddress());
		}
		return remote;
	}


	
	public static class Strings {
		/**
		 * True when commas and spaces make up at least one in six characters, using integer
		 * division. For example, "38000,100,200" has 13 characters, 13/6 = 2, and it contains two
		 * commas, so the result is true.
		 */
		public static boolean isValidIR(String s){
			int contains = 0;
			for(int i = 0; i < s.length(); i++ ){
				char c = s.charAt(i);
				if(c == ',' || c == ' '){
					contains++;
				}
			}
			
			return contains >= (s.length() / 6);
		}
		
		/**
		 * Treats spaces as commas and parses each token as decimal, or else as hex. It returns
		 * false for a negative value or for a token neither parse accepts, including an empty
		 * token from a leading separator.
		 */
		public static boolean isValidLearn(String s){
			try {
				String[] strings = s.replaceAll("  ", " ").replaceAll(" ",",").split(",");
				for(String str : strings ){
					int read;
					try {
						read = Integer.parseInt(str);
					} catch (Exception e) {
						read = Integer.parseInt(str, 16);
					}
					if(read < 0 ){
						Log.e("#invalid", str + " ");
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		public static int getFrequency(String hex) {
			Integer result = (int) (1000000 / (0.241246 * Integer
					.parseInt(hex, 16)));
			return result;
		}
		
		/**
		 * More than seven words, after collapsing double spaces, counts as the hex word form.
		 */
		public static boolean isPronto(String s) {
			return s.replaceAll("  ", " ").split(" ").length > 7;
		}


		/**
		 * Builds the comma form: the frequency from word 1, then each word from index 4 as a
		 * decimal duration followed by a comma. A word that fails to parse becomes 1.
		 */
		public static String hexToInts(String s) {
		String[] codes = s.replaceAll("  ", " ").split(" ");

		int freq = getFrequency(codes[1]);

		StringBuffer cmd = new StringBuffer();
		cmd.append(freq + ",");
		for (int i = 4; i < codes.length; i += 1) {
			try {
				cmd.append(Integer.parseInt(codes[i], 16) + ",");
			} catch (Exception e) {
				cmd.append("1" + ",");
			}
		}

		return cmd.toString();
	}

	}
}
