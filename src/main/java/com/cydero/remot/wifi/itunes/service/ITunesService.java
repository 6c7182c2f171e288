/*
 * Finds peers that advertise the touch-able mDNS service type and runs a passcode pairing
 * handshake with them. scan and serviceResolved fill a shared, name-keyed device map. scanAndPair
 * advertises a touch-remote service through JmDNS on a fresh TCP port, then accepts connections
 * and hands each one to its own thread. That thread reads the HTTP request, pulls out the pairing
 * code and compares it with an MD5 of the hex session id plus the passcode. It replies with 200 or
 * 404 and the same binary body. On success it flips running and paired, builds a Library for the
 * peer host and closes the listening socket, which ends the accept loop so stop() releases JmDNS
 * and the multicast lock.
 */
package com.cydero.remot.wifi.itunes.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.itunes.network.http.daap.Library;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ITunesService implements ServiceListener {
  public static final String REMOTE_NAME = "Anymote / Smart Remote (WiFi) - iTunes";
  public static final String REMOTE_TYPE = "_touch-remote._tcp.local.";
  public static final String TOUCH_ABLE_TYPE = "_touch-able._tcp.local.";
  /**
   * The 32 characters after this key are taken as the code, matching the length of an MD5 digest
   * in hex (16 bytes, two characters each).
   */
  public static final String PAIRING_CODE_KEY = "pairingcode=";
  /**
   * Body of every pairing reply. The container length 0x3a is 58: a 16-byte cmpg item, a 30-byte
   * cmnm item (8-byte header plus 0x16 = 22 bytes of name) and a 12-byte cmty item. Bytes 16 to
   * 23, the cmpg value, are overwritten with pairingSessId on a successful pairing.
   */
  public static byte[] PAIRING_RAW = new byte[]{
      // 'cmpa' container
      0x63, 0x6d, 0x70, 0x61, 0, 0, 0, 0x3a,
      // 'cmpg' item
      0x63, 0x6d, 0x70, 0x67, 0, 0, 0, 0x08, 0, 0, 0, 0, 0, 0, 0, 0x01,
      // 'cmnm' name item
      0x63, 0x6d, 0x6e, 0x6d, 0, 0, 0, 0x16,
      'A', 'd', 'm', 'i', 'n', 'i', 's', 't', 'r', 'a', 't', 'o', 'r', -30, -128, -103, 's', ' ',
      'i', 'P', 'o', 'd',
      // 'cmty' device type item
      0x63, 0x6d, 0x74, 0x79, 0, 0, 0, 0x04, 'i', 'P', 'o', 'd'};

  /**
   * Cleared only by a pairing thread on success; the accept loop checks it before each accept.
   */
  private AtomicBoolean running=new AtomicBoolean(true);
  /**
   * Written on a pairing thread and read through isPaired from other threads, hence volatile.
   */
  private volatile boolean paired=false;
  private JmDNS jmdns;
  private WifiManager.MulticastLock multicastLock;
  protected final Random random = new SecureRandom();
  private byte[] pairingSvcName = new byte[8]; // total of 16 ASCII chars (hex)
  private byte[] pairingSessId = new byte[8]; // total of 16 ASCII chars (hex)
  private ServerSocket serverSocket;
  /**
   * Last accepted connection; each worker thread copies it when created, and stop() closes
   * whatever it holds then.
   */
  private Socket pairingServiceServerSocket;
  private String serviceHost;
  private Library library;
  /**
   * Keyed by display name, so two peers with the same name keep only the later one.
   */
  private Map<String, ITunesDevice> devices=Collections.synchronizedMap(new HashMap<String, ITunesDevice>());

  public Library getLibrary() {
    return library;
  }

  public void setLibrary(Library library) {
    this.library = library;
  }

  /**
   * Immutable record of a resolved peer; macAddress is filled with the mDNS service instance name,
   * not a hardware address.
   */
  public static class ITunesDevice {
    public final String address;
    public final String port;
    public final String macAddress;
    public final String name;

    public ITunesDevice(String address, String port, String macAddress, String name) {
      this.address=address;
      this.port=port;
      this.macAddress=macAddress;
      this.name=name;
    }
  }

  /**
   * Blocks during the JmDNS lookup and records each touch-able service found. The finally block
   * closes JmDNS and releases the lock even when the lookup throws.
   */
  public void scan(Context ctx) throws IOException {
    WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

    multicastLock = wifi.createMulticastLock("Smart iTunes Remote lock");
    // With reference counting, each acquire needs its own release; stop() releases only while the
    // lock is held.
    multicastLock.setReferenceCounted(true);
    multicastLock.acquire();

    try{
      jmdns = JmDNS.create();
      jmdns.addServiceListener(TOUCH_ABLE_TYPE, this);

      for(ServiceInfo si: jmdns.list(TOUCH_ABLE_TYPE)){
        String address = "";
        // A service without a resolved address is stored with an empty address string.
        if (si.getInetAddresses()!=null && si.getInetAddresses().length>0) {
          address = si.getInetAddresses()[0].getHostAddress();
        }
        String port = String.valueOf(si.getPort());
        String name = si.getApplication();
        // A CtlN property, if present, replaces the application name as the display name.
        for(String propName: Collections.list(si.getPropertyNames())){
          if (propName.equals("CtlN")){
            name = si.getPropertyString(propName);
          }
        }
        Debug.message("Got service: "+name);
        ITunesDevice device = new ITunesDevice(address, port, si.getName(), name);
        devices.put(device.name, device);
      }

      jmdns.removeServiceListener(TOUCH_ABLE_TYPE, this);
    }finally{
      Debug.message("Closing JmDNS");
      if (jmdns != null) {
        jmdns.close();
      }
      multicastLock.release();
    }
  }

  /**
   * Closes the accepted connection first, then the listening socket, which makes a blocked accept
   * throw so the loop in scanAndPair ends. Then it unregisters services, closes JmDNS and releases
   * the multicast lock.
   */
  public void stop() {
    if (pairingServiceServerSocket!=null){
      try {
        pairingServiceServerSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (serverSocket!=null){
      try {
        serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (jmdns!=null){
      jmdns.unregisterAllServices();
      try {
        jmdns.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (multicastLock != null && multicastLock.isHeld()) {
      multicastLock.release();
    }
  }

  public void scanAndPair(Context ctx, String passcode) throws IOException {
    scanAndPair(ctx, passcode, null);
  }

  /**
   * Blocks the caller until a peer pairs or the listening socket is closed. When knownDevice is
   * given, only connections from its address can succeed.
   */
  public void scanAndPair(Context ctx, String passcode, ITunesDevice knownDevice) throws IOException {
    WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

    multicastLock = wifi.createMulticastLock("Smart iTunes Remote lock");
    multicastLock.setReferenceCounted(true);
    multicastLock.acquire();

    InetAddress addr;
    {
      WifiInfo wifiinfo = wifi.getConnectionInfo();
      int intaddr = wifiinfo.getIpAddress();

      byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
          (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
      addr = InetAddress.getByAddress(byteaddr);
    }

    // Binds mDNS to the WiFi interface address so the advertisement goes out on that network.
    jmdns = JmDNS.create(addr);
    jmdns.addServiceListener(TOUCH_ABLE_TYPE, this);

    HashMap<String, String> values = new HashMap<String, String>();
    byte[] sessionResponseMac = new byte[4];
    random.nextBytes(sessionResponseMac);

    values.put("DvNm", REMOTE_NAME);
    values.put("RemV", "10000");
    values.put("DvTy", "iPod");
    values.put("RemN", "Remote");
    values.put("txtvers", "1");

    // The same random session id is published as Pair, mixed into the expected digest and returned
    // to the peer in the reply body.
    random.nextBytes(pairingSessId);
    values.put("Pair", toHex(pairingSessId));

    random.nextBytes(pairingSvcName);
    Debug.message("Requesting pairing for " + toHex(pairingSvcName));
    Debug.message("Requesting pairing with " + values);
    // Port 0 asks for any free port; the chosen port is what the service record advertises.
    serverSocket = new ServerSocket(0);

    ServiceInfo pairService = ServiceInfo.create(
        REMOTE_TYPE, toHex(pairingSvcName), serverSocket.getLocalPort(), 0, 0, values);
    jmdns.registerService(pairService);
    Debug.message("Pairing pass code set");
    Debug.message("Waiting for pass code");

    while (running.get() && !serverSocket.isClosed()) {
      Debug.message("Now opening " + serverSocket.getInetAddress().getHostName());
      try {
        pairingServiceServerSocket = serverSocket.accept();
      }catch (SocketException exc){
        exc.printStackTrace();
        if (!serverSocket.isClosed()){
          try {
            serverSocket.close();
          } catch (SocketException e) {
            e.printStackTrace();
          }
        }
        continue;
      }
      new Thread(){
        // Captured at construction so a later accept reassigning the outer field cannot change
        // which connection this thread serves.
        private final Socket pairingServiceServerSocket = ITunesService.this.pairingServiceServerSocket;

        @Override
        public void run() {
          OutputStream os=null;
          String serviceHost=null;
          try{
            if (pairingServiceServerSocket == null){
              return;
            }
            os = pairingServiceServerSocket.getOutputStream();
            Debug.message("Waiting for pass code from IP "+pairingServiceServerSocket.getInetAddress());
            BufferedReader br = new BufferedReader(new InputStreamReader(pairingServiceServerSocket.getInputStream()));
            String line="";
            String pairingCode=null;
            Debug.message("Buffered reader ready: "+br.ready());
            // busy-wait until the request data arrives
            while (!br.ready()){
            }
            try {
              serviceHost=pairingServiceServerSocket.getRemoteSocketAddress().toString().split("/")[1].split(":")[0];
            }catch (Exception e){
              e.printStackTrace();
            }
            // read request lines until an empty line or no more buffered input
            do {
              // Reads only lines already buffered and stops at the blank line that ends the HTTP
              // headers, so any request body is never read.
              if (br.ready()){
                line = br.readLine();
                if (line.contains(PAIRING_CODE_KEY)){
                  int pairingCodeStart = line.indexOf(PAIRING_CODE_KEY) + PAIRING_CODE_KEY.length();
                  pairingCode = line.substring(pairingCodeStart, pairingCodeStart + 32);
                }
                Debug.message("JmDNS response line: "+line);
                if (line.equals("")){
                  break;
                }
              }
            }
            while (br.ready());
            // Input is the hex session id followed by each passcode character and a NUL. For
            // passcode "1234" that is the 16 hex characters, then 1, NUL, 2, NUL, 3, NUL, 4, NUL.
            MessageDigest md = MessageDigest.getInstance("MD5"); //create an MD5-digest engine
            StringBuilder data = new StringBuilder();
            char[] hexPairingSetId = toHex(pairingSessId).toCharArray();
            for (char c : hexPairingSetId) {
              data.append(c);
            }
            for (char c : passcode.toCharArray()) {
              data.append(c);
              data.append('\0');
            }
            md.update(data.toString().getBytes());
            String digestHexPasscode = toHex(md.digest());

            if (knownDevice!=null){
              SocketAddress socketAddress = pairingServiceServerSocket.getRemoteSocketAddress();
              // A connection from any other address gets 404 whatever code it sent.
              if (!pairingServiceServerSocket.getInetAddress().getHostAddress().equals(knownDevice.address)) {
                byte[] pairingheader = String.format("HTTP/1.1 404 Not Found\r\nContent-Length: %d\r\n\r\n", PAIRING_RAW.length).getBytes();
                byte[] pairingresp = new byte[pairingheader.length + PAIRING_RAW.length];
                System.arraycopy(pairingheader, 0, pairingresp, 0, pairingheader.length);
                System.arraycopy(PAIRING_RAW, 0, pairingresp, pairingheader.length, PAIRING_RAW.length);
                Debug.message("Response: " + new String(pairingresp));
                Debug.warning("Pairing code invalid! Expected: " + digestHexPasscode.toUpperCase() + " Actual: " + pairingCode);
                os.write(pairingresp);
                return;
              }
            }

            // toHex already yields upper case, so the received code must also be upper case to
            // match.
            if (pairingCode !=null && digestHexPasscode.toUpperCase().equals(pairingCode)){
              // Offset 16 skips the 8-byte container header and the 8-byte cmpg header.
              System.arraycopy(pairingSessId, 0, PAIRING_RAW, 16, 8);

              byte[] pairingheader = String.format("HTTP/1.1 200 OK\r\nContent-Length: %d\r\n\r\n", PAIRING_RAW.length).getBytes();
              byte[] pairingresp = new byte[pairingheader.length + PAIRING_RAW.length];
              System.arraycopy(pairingheader, 0, pairingresp, 0, pairingheader.length);
              System.arraycopy(PAIRING_RAW, 0, pairingresp, pairingheader.length, PAIRING_RAW.length);
              Debug.message("Response: "+new String(pairingresp));
              os.write(pairingresp);
              Debug.message("someone paired with me!");
              // running is cleared before the server socket closes, so the accept that then throws
              // ends the loop rather than waiting again.
              running.set(false);
              paired=true;
              if (serviceHost!=null){
                try {
                  // The library session is built from the peer host and the hex session id that
                  // was sent to it.
                  setLibrary(new Library(new Session(serviceHost, getPairingSessId())));
                }catch (Exception e){
                  e.printStackTrace();
                }
              }
              serverSocket.close();
            }else{
              byte[] pairingheader = String.format("HTTP/1.1 404 Not Found\r\nContent-Length: %d\r\n\r\n", PAIRING_RAW.length).getBytes();
              byte[] pairingresp = new byte[pairingheader.length + PAIRING_RAW.length];
              System.arraycopy(pairingheader, 0, pairingresp, 0, pairingheader.length);
              System.arraycopy(PAIRING_RAW, 0, pairingresp, pairingheader.length, PAIRING_RAW.length);
              Debug.message("Response: "+new String(pairingresp));
              Debug.warning("Pairing code invalid! Expected: " + digestHexPasscode.toUpperCase() + " Actual: " + pairingCode);
              os.write(pairingresp);
            }

          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }finally{
            // Runs on every path, including early returns, so the reply is flushed and the
            // connection closed.
            if (os!=null){
              try {
                os.flush();
                os.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            if (pairingServiceServerSocket !=null && !pairingServiceServerSocket.isClosed()){
              try {
                pairingServiceServerSocket.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }.start();
    }
    // Reached once pairing succeeds or the listening socket is closed; it tears down the
    // advertisement and the lock.
    stop();
  }

  public boolean isPaired() {
    return paired;
  }

  @Override
  public void serviceAdded(ServiceEvent event) {
    Debug.message("Service added   : " + event.getName() + "." + event.getType());
    // Asks JmDNS to resolve the new service with a 1 ms timeout; the details come back later
    // through serviceResolved.
    jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
  }

  @Override
  public void serviceRemoved(ServiceEvent event) {
    Debug.message("Service removed : " + event.getName() + "." + event.getType());
  }

  @Override
  public void serviceResolved(ServiceEvent event) {
    Debug.message("Service resolved: " + event.getName() + "." + event.getType() + "\n" + event.getInfo());
    String address = "";
    if (event.getInfo().getInetAddresses()!=null && event.getInfo().getInetAddresses().length>0) {
      address = event.getInfo().getInetAddresses()[0].getHostAddress();
    }
    String port = String.valueOf(event.getInfo().getPort());
    String name = event.getInfo().getApplication();
    for(String propName: Collections.list(event.getInfo().getPropertyNames())){
      if (propName.equals("CtlN")){
        name = event.getInfo().getPropertyString(propName);
      }
    }
    ITunesDevice device = new ITunesDevice(address, port, event.getName(), name);
    devices.put(device.name, device);
  }

  /**
   * The mask turns negative bytes into 0 to 255 before indexing the table. For example, (byte)0xAB
   * is -85, masks to 171, and 171/16 = 10 and 171%16 = 11 give "AB".
   */
  public static String toHex(byte[] ba) {
    StringBuilder result = new StringBuilder(ba.length * 2);
    for (byte value : ba) {
      int b=value&0xFF;
      result.append(_nibbleToHex[b / 16]);
      result.append(_nibbleToHex[b % 16]);
    }
    return result.toString();
  }

  private static final char[] _nibbleToHex
      = {'0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};



  /**
   * Same string that was advertised as Pair and used in the digest.
   */
  public String getPairingSessId() {
    return toHex(pairingSessId);
  }

  /**
   * Returns the live synchronized map, so iterating it requires holding its lock.
   */
  public Map<String, ITunesDevice> getDevices() {
    return devices;
  }
}
