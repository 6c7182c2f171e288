/*
 * Finds HTTP IR bridges by probing every last-octet address from 0 to 254 on the phone's own
 * network prefix. Each probe requests an irtrans command with db "5,5", and a body of "ok" makes a
 * JbMediaIR, keyed by the MAC looked up for that IP, which is reported to the current listener. A
 * generation counter lets a newer startDiscovery end older scan loops, and stopDiscovery nulls the
 * listener. makeRequest is a separate TCP line reader on port 4998 that feeds each reply line to a
 * callback.
 */
package com.cydero.remot.externalir;

import com.welvivio.anymotesdk.wifi.WifiManager;
import com.cydero.remot.Logger;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.ir.IrDeviceDiscoveryListener;
import com.cydero.remot.model.ir.JbMediaIR;
import com.cydero.remot.wifi.network.MacAddress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class JbMediaManager {
	private static final String SEND_COMMAND_URL="http://%s/control?cmd=irtrans&repeat=%s&db=%s";
	
	public static String getUrlForCommand(final String ip,final int repeat,final String code){
		return String.format(SEND_COMMAND_URL,ip,""+repeat,code);
	}
	
	private static ArrayList<String> searchedIps=new ArrayList<String>();
	private static InetAddress group=null;
	private static IrDeviceDiscoveryListener currentListener=null;
	/**
	 * Volatile so each scan thread sees a later start's increment and stops.
	 */
	private static volatile int discoveryGeneration=0;
	  public static void startDiscovery(IrDeviceDiscoveryListener listener) {
		  currentListener=listener;
		  final int generation=++discoveryGeneration;
		  searchedIps.clear();
		  new Thread(){
		    	public void run(){
				    try
				    {
				    	String localhost=WifiManager.getIPAddress(true);
				    	
				    	//cut off end
				    	localhost=localhost.substring(0,localhost.lastIndexOf('.')+1);
				    	for (int i=0; i<255;i++){
				    		String ip=localhost+i;
				    		searchedIps.add(ip);
				    		// Each probe runs on its own thread, so with the 50 ms spacing up to
				    		// 255 probes start over about 12.75 s.
				    		checkForValidWifiBridge(ip);
				    		Thread.sleep(50);
				    		// Ends this scan after a stop or once a newer start has bumped the
				    		// generation.
				    		if (currentListener==null || generation!=discoveryGeneration) return;
				    	}
				    	
				    }
				    catch(Exception ex)
				    {
				    	ex.printStackTrace();
				    }
				    
		    	}
		    }.start();
	  }
	  
	  private static void checkForValidWifiBridge(final String ip) {
		  new Thread(){
			  public void run(){
				  try{
					  String res=HttpConnectionUtils.readFromUrl(getUrlForCommand(ip,1,"5,5"));
					  // The listener is checked here too, so probes still in flight after a stop
					  // report nothing.
					  if (currentListener!=null && res.trim().equalsIgnoreCase("ok")){
						  JbMediaIR ir=new JbMediaIR();
						  ir.setIp(ip);
						  ir.setName("JB Media WiFi Bridge");
						  ir.setInternal(false);
						  ir.setType("type_jb_media");
						  ir.setMacAddress(MacAddress.getHardwareAddress(ip));
						  // The id depends on the MAC lookup, so two bridges with the same
						  // looked-up MAC share an id.
						  ir.setId(ir.getMacAddress()+"jbmedia");
						  publishDiscovery(ir);
					  }
				  } catch (Exception e){
					  e.printStackTrace();
				  }
			  }
		  }.start();
	  }
	  
	  private static void publishDiscovery(JbMediaIR res) {
			if (currentListener != null) {
				currentListener.onDeviceFound(res);
			}
	  }
	  
	  /**
	   * Only the listener is cleared; the scan loop exits at its next check, and probes already
	   * started still run.
	   */
	  public static void stopDiscovery() {
		  currentListener = null;
	  }
	  
	  public static interface LineReadListener {
		  void onLineRead(Socket sock, String line);
	  }
	  
	  /**
	   * Sends the command with a trailing CRLF and passes each reply line to the listener until a
	   * read fails. A five-second read timeout ends the loop through SocketTimeoutException.
	   */
	  public static void makeRequest(final String data, final String ip, final LineReadListener listener){
	    	new Thread() {
	            public void run() {
	            	try {
	            		   InetAddress serverAddr = InetAddress.getByName(ip);
	            		   Socket socket = new Socket(serverAddr, 4998);
	            		   try {
	            			 socket.setSoTimeout(5000);
	            		     Logger.e("#ClientActivity", "C: Sending command to " + ip);   
	            		     
	            		     PrintWriter out = new PrintWriter(new BufferedWriter(
	            		         new OutputStreamWriter(socket.getOutputStream())),
	            		         true);
	            		    
	            		     // WHERE YOU ISSUE THE COMMANDS
	            		     out.println(data + "\r\n");
	            		     Logger.e("#ClientActivity", "C: Sent.");
	            		    
	            		    // WHERE YOU READ THE DATA
	            		     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	            		     try {
		            		     while (true) {
			            		     listener.onLineRead(socket, in.readLine());
		            		     }
		            		 } catch (IOException ioe) {
		            		 }
	            		    
	            		   } catch(Exception e) {
	            		   	   Logger.e("#ClientActivity", "S: Error "+e.getMessage());
	            		    
	            		   } finally {
	            		     socket.close();
	            		   }
	            		
	            	} catch(Exception e){
	            		Logger.e("#ClientActivity", "C: Error "+e.getMessage());
	            	}
	            }
	    	}.start();
	    }
}
