package com.cydero.remot.externalir;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.ir.GlobalCacheIR;
import com.cydero.remot.model.ir.IrDeviceDiscoveryListener;
import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.network.HostBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GlobalCacheManager {

	/**
	 * IPs already queried in this run, shared by the multicast and host-walk threads and guarded
	 * by synchronizing on the list itself; cleared at each start.
	 */
	private static ArrayList<String> searchedIps=new ArrayList<String>();
	private static MulticastSocket ss=null;
	private static InetAddress group=null;
	/**
	 * The lock's identity serves as the token of the current run: stopMulticastListen releases it
	 * and sets it to null, which the listener and timer threads check.
	 */
	private static MulticastLock multicastLock=null;
	private static IrDeviceDiscoveryListener currentListener=null;
	  /**
	   * Tears down any earlier listen before replacing the listener, so no stale socket or lock
	   * survives into the new run.
	   */
	  public static void startDiscovery(final IrDeviceDiscoveryListener listener) {
		  stopMulticastListen();
		  currentListener=listener;
		  searchedIps.clear();
		  WifiManager wm = (WifiManager) ApplicationContext.getAppContext().getSystemService(Context.WIFI_SERVICE);
		  multicastLock= wm.createMulticastLock("GlobalCache iTach Network Scanner");
		  // With reference counting, each acquire needs its own release; here there is one acquire
		  // and stopMulticastListen releases once while it is held.
		  multicastLock.setReferenceCounted(true);
		  multicastLock.acquire();
		  // Captured so the listener thread can tell after its one-second sleep whether this run
		  // was stopped or replaced in the meantime.
		  final MulticastLock myLock=multicastLock;
		  
		   //waits for incoming udp packages
		    new Thread(){
		    	public void run(){
				    try
				    {
				    	Thread.sleep(1000);
				    	// Locks on the class, as the static synchronized stopMulticastListen does,
				    	// so the token check and socket creation cannot interleave with teardown.
				    	synchronized (GlobalCacheManager.class) {
				    	// A stop during the wait drops this lock, so no socket is opened then.
				    	if (multicastLock!=myLock) return;
					  // Socket and group are kept in static fields so stopMulticastListen can
					  // leave the group and close the socket from another thread.
					  ss = new MulticastSocket(9131);

			            group = InetAddress.getByName("239.255.250.250");
			            ss.joinGroup(group);
				    	}
					    
					    Logger.e("#start", "listening");
					    // Text is cut at the first zero byte, if any, and otherwise runs to the
					    // received length.
					    byte[] recBuf = new byte[256];
					    Arrays.fill(recBuf,(byte)0);
						
					    DatagramPacket dgram = new DatagramPacket(recBuf, recBuf.length);
		                String pack="";
					    // new String never yields null, so this loop ends only by exception, for
					    // example when stopMulticastListen closes the socket and receive throws.
					    while (pack!=null){
					    	ss.receive(dgram);   
		                    pack = new String (dgram.getData(), 0, dgram.getLength());
		                    int zero=pack.indexOf((char)0);
		                    if (zero>=0) pack=pack.substring(0,zero);
		                   
		                    processPackage(pack);
					    }
					    
					    ss.leaveGroup(group);
					    ss.close();
				    }
				    catch(Exception ex)
				    {
				    	ex.printStackTrace();
				    }
				    // Runs after any exit from the receive loop, so the lock is released and the
				    // static socket cleared.
				    stopMulticastListen();
		    	}
		    }.start();
		    
		    //automatically quits the search after 2 minutes
		    new Thread(){
		    	public void run(){
				    try
				    {
				    	// 50 ms ticks up to 120000 ms gives 2400 ticks, with a log line every 20
				    	// ticks. The loop also ends early once a stop nulls the lock.
				    	int curWaitTime=0;
				    	int tick=50;
				    	int maxWaitTime=1000*120;
				    	while (curWaitTime<maxWaitTime && multicastLock!=null){
							curWaitTime+=tick;
							Thread.sleep(tick);
							if (curWaitTime%1000==0){
								Logger.e("#waiting", "sec: "+(curWaitTime/1000));
							}
						}
				    }
				    catch(Exception ex)
				    {
				    	ex.printStackTrace();
				    }
				    
				    // Reaching the limit closes the socket, which makes the listener thread's
				    // receive throw and end.
				    stopMulticastListen();
		    	}
		    }.start();
		  
		  new Thread(){
		    	public void run(){
				    try
				    {
				    	// Each host is claimed in searchedIps under the list's lock before it is
				    	// queried, so an announcement for the same IP is skipped, and the reverse.
				    	ArrayList<HostBean> hosts=NetworkInitializer.getComputersOnNetwork();
				    	for (HostBean host:hosts){
				    		synchronized (searchedIps) {
				    			if (searchedIps.contains(host.ipAddress)) continue;
				    			searchedIps.add(host.ipAddress);
				    		}
				    		// An empty params map tells loadBlastersForGc to read UUID and Model
				    		// from the device's own config page.
				    		loadBlastersForGc(host.ipAddress, new HashMap<String, String>());
				    		Thread.sleep(50);
				    		// stopDiscovery nulls the listener, which ends this walk after the
				    		// current host.
				    		if (currentListener==null) return;
				    	}
				    	
				    }
				    catch(Exception ex)
				    {
				    	ex.printStackTrace();
				    }
				    
		    	}
		    }.start();
	  }
	  
	  private static void processPackage(String pack) {
		  // This test ignores case, but the lookup below needs the exact key "Config-URL".
		  if (pack.toLowerCase().contains("config-url")){
			  try {
					HashMap<String, String> params = new HashMap<String, String>();

					String[] rows = pack.replace("AMXB", "").split(">");
					for (String row : rows) {
						if (row.trim().length() < 3) continue;

						row = row.substring(2);
						String[] parts = row.split("=");
						params.put(parts[0], parts[1]);

					}
					String ip = params.get("Config-URL").toLowerCase().replace("http://", "");
					synchronized (searchedIps) {
						if (searchedIps.contains(ip)) {
							Logger.e("#ip skip", "already scanned, skipping: " + ip);
							return;
						}
						searchedIps.add(ip);
					}
					loadBlastersForGc(ip, params);
			  } catch (Exception e) {
					e.printStackTrace();
			  }
		  }
	  }

	/**
	 * Reply lines arrive on makeRequest's thread. The same params map is reused for every line, so
	 * the config page is fetched at most once per device once it has filled the map.
	 */
	private static void loadBlastersForGc(final String ip, final HashMap<String, String> params) {
		  makeRequest("getdevices",ip,new LineReadListener() {
				
				@Override
				public void onLineRead(Socket sock, String line) {
					// Closing the socket makes the next readLine throw and ends makeRequest's
					// loop. At end of stream, line is null and trim throws a NullPointerException,
					// which makeRequest's outer catch logs.
					if (line.trim().equalsIgnoreCase("endlistdevices")) {
						try {
							sock.close();
						} catch (Exception e) {}
					}

					String[] lineParts = line.split(" ");
					if (lineParts.length > 1) {
						if (lineParts[1].trim().toLowerCase().equals("ir")) {
							// For a line "device,1,3 IR", lineParts[0] is "device,1,3"; this gives
							// "1:3", and the next line keeps only "1".
							String addr = lineParts[0].replace("device,", "").replace(",", ":");
							addr = addr.charAt(0) + "";

							if (params.size() == 0) {
								try {
									String contents = HttpConnectionUtils.readFromUrl("http://" + ip + "/config.htm");
									// Takes the text after the MAC field's value=" up to the next
									// quote. A MAC of aa:bb:cc yields UUID "GlobalCache_AABBCC".
									// If the fetch fails, params stays empty, and the UUID lookups
									// below throw, ending the read.
									String mac = contents.split("name=\"MAC\" size=\"18\" value=\"")[1];
									mac = mac.substring(0, mac.indexOf('"'));

									params.put("UUID", "GlobalCache_" + mac.replaceAll(":", "").toUpperCase());

									try {
										params.put("Model", "iTach " + mac.replaceAll(":", "").toUpperCase());
									} catch (Exception e) {
										params.put("Model", "Global Cache iTach");
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// One entry per connector 1 to 3; for UUID "GlobalCache_AABBCC" and
							// module "1", the first id is "GlobalCache_AABBCC1:1".
							String connectorAddr = addr + ":1";
							GlobalCacheIR ir = new GlobalCacheIR();
							ir.setIp(ip);
							ir.setName(params.get("Model") + " " + params.get("UUID").replace("GlobalCache_", "") + " " + connectorAddr);
							ir.setConnectorAddr(connectorAddr);
							ir.setInternal(false);
							ir.setType("type_global_cache");
							ir.setId(params.get("UUID") + connectorAddr);
							ir.setMacAddress(params.get("UUID").replace("GlobalCache_", ""));
							publishDiscovery(ir);

							connectorAddr = addr + ":2";
							ir = new GlobalCacheIR();
							ir.setIp(ip);
							ir.setName(params.get("Model") + " " + params.get("UUID").replace("GlobalCache_", "") + " " + connectorAddr);
							ir.setConnectorAddr(connectorAddr);
							ir.setInternal(false);
							ir.setType("type_global_cache");
							ir.setId(params.get("UUID") + connectorAddr);
							ir.setMacAddress(params.get("UUID").replace("GlobalCache_", ""));
							publishDiscovery(ir);

							connectorAddr = addr + ":3";
							ir = new GlobalCacheIR();
							ir.setIp(ip);
							ir.setName(params.get("Model") + " " + params.get("UUID").replace("GlobalCache_", "") + " " + connectorAddr);
							ir.setConnectorAddr(connectorAddr);
							ir.setInternal(false);
							ir.setType("type_global_cache");
							ir.setId(params.get("UUID") + connectorAddr);
							ir.setMacAddress(params.get("UUID").replace("GlobalCache_", ""));
							publishDiscovery(ir);
						}
					}
				}
			});
	  }
	  
	  /**
	   * The listener is checked at each find, so devices found after stopDiscovery are dropped.
	   */
	  private static void publishDiscovery(GlobalCacheIR res) {
			if (currentListener != null) {
				currentListener.onDeviceFound(res);
			}
	  }
	  
	  public static void stopDiscovery() {
		  stopMulticastListen();
		  currentListener = null;
	  }
	  
	  /**
	   * Each step swallows its own errors so teardown goes on. The lock is nulled only when it is
	   * still held.
	   */
	  private static synchronized void stopMulticastListen() {
		    try {
		    	if (ss != null) {
		            ss.leaveGroup(group);
		            ss.close();
		            ss = null;
		    	}
		    } catch (Exception e) {}
		    
		    try {
			    if (multicastLock != null && multicastLock.isHeld()) {
				    try { multicastLock.release();
				    } catch (Exception e){ }
				    multicastLock = null;
			    }
		    } catch (Exception e) {}
	  }
	
	  public static interface LineReadListener {
		  void onLineRead(Socket sock, String line);
	  }

	  /**
	   * Sends one command on its own thread and passes every reply line to the listener until
	   * reading throws. The five-second read timeout raises SocketTimeoutException, an
	   * IOException, when the device goes quiet, which ends the loop normally.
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
	            		     
	            		     // Autoflush is on, so println pushes the command out at once.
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
	            		     // Runs even when the listener has already closed the socket; closing
	            		     // a closed Socket has no effect.
	            		     socket.close();
	            		   }
	            		
	            	} catch(Exception e){
	            		Logger.e("#ClientActivity", "C: Error "+e.getMessage());
	            	}
	            }
	    	}.start();
	    }
}
