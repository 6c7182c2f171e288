/*
 * Sends IR codes to a network IR unit through GlobalCacheManager as a "sendir" text command. A
 * code passes through formatCode and, if it contains spaces, is converted from space-separated hex
 * to a comma list of frequency and durations. It is then parsed into a frequency and pulse array
 * that sendCmd adjusts and sends to the stored ip with the stored connector address. A class-wide
 * sending flag, cleared when the unit answers with a line, keeps commands from overlapping.
 * Learning is not supported.
 */
package com.cydero.remot.model.ir;

import android.util.Log;

import com.cydero.remot.externalir.GlobalCacheManager;
import com.cydero.remot.model.CodeProcessor;

import java.net.Socket;
import java.util.Random;

public class GlobalCacheIR extends IRCommunication {

    private String ip = "";
    private String connectorAddr = "";
    private String macAddress = "";
    private CodeProcessor processor = new CodeProcessor();
    private static final int PORT = 4998;

    
    /**
     * Static and volatile, so one wait covers every instance and a clear made by the response
     * callback is seen by a waiting sender.
     */
    static volatile boolean sending = false;
    
    public void setIp(String ip) {
        if (ip!=null) {
            this.ip = ip;
        }
    }
    
    public String getIp() {
        return ip;
    }

    private String name;
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void sendIRCode(String code, int repeatCount,boolean escapePattern) throws InfraredException {
        String s = formatCode(code);
        
        if (s.trim().contains(" ")) {
            //global cache processing
            try {
                s = s.replaceAll("  ", " ");
                // After double spaces are collapsed, word 1 gives the frequency, words 0, 2 and 3
                // are skipped, and each word from index 4 on becomes a decimal count, so "0000
                // 006D 0000 0002 0155 00AA" becomes "38028,341,170,".
                String[] codes = s.split(" ");
                int[] pattern = new int[codes.length - 4];


                // Calculate frequency

                int freq = getFrequency(codes[1]);
                s = freq + ",";
                for (int i = 4; i < codes.length; i++) {
                    int count = Integer.parseInt(codes[i], 16);
                    s+= count+",";
                }

                
            }
            catch (Exception e) {
                // A parse failure is only printed, and the comma parse below then runs on s as it
                // stands.
                e.printStackTrace();
            }
            
        }

        
        String[] parts = s.trim().split(",");
       
        int frequency = Integer.parseInt(parts[0]);
        
        int[] mod = new int[parts.length-1];
        
        //skip first part because we already got the frequency
        for (int i=1;i<parts.length;i++) {
            mod[i-1] = Integer.parseInt(parts[i]);
        }
        
        sendCmd(repeatCount, frequency, mod);
        
        
    }

    private void sendCmd(int repeat,int freq, int[] cmd) {
        
        String code="";
        int startAt = 0;
        // When the first value is 3 or less the first two values are dropped; every remaining
        // value is raised to at least 4.
        if (cmd[0]<=3) startAt = 2; //skip first 2 values because they might be preamble & byte count

        
        int count=0;
        for (int i=startAt;i< cmd.length;i++) {
            code+=Math.max(4,cmd[i]) +",";
            count++;
        }
        // For example {1, 2, 340, 170, 21} keeps 340,170,21, an odd count, so the code becomes
        // "340,170,21,100,".
        if (count % 2 == 1) code+="100,"; //pad to an even count with a termination value
        
        
        Random rand = new Random();
        int cmdid = rand.nextInt(100);
        int times= repeat;

        
        // The repeat count is clamped to 1..12, and cmdid is a random number from 0 to 99.
        if (times<1) times = 1;
        if (times>12) times = 12;
        Log.e("#cmd", "preparing to send cmdid "+cmdid+", repeat: "+times);
        String commdn = "sendir,"+connectorAddr+","+cmdid+","+freq+","+times+",1,"+code;

        //check if already sending something first
        int maxWait = 2000;
        int waited = 0;
        // Waiting happens while holding the class lock, so other senders queue on the lock; after
        // 2000 ms of 30 ms sleeps the flag is ignored and the command goes out anyway.
        synchronized (GlobalCacheIR.class) {
        while(sending && waited<maxWait) {
            waited+=30;
            try {
                Thread.sleep(30);
            }
            catch (Exception e) {
                
            }
        }
        
        sending = true;
        }
        
        GlobalCacheManager.makeRequest(commdn,ip,new GlobalCacheManager.LineReadListener() {
            
            @Override
            public void onLineRead(Socket soc, String line) {
                Log.e("#cmd resp", line);
                sending =false;
                
                try {
                    
                    soc.close();
                }
                catch (Exception e) {
                    
                }
                
            }
        });
            
    }
    
    private static int getFrequency(String s) {
        // The hex word becomes a frequency: 006D is 109, and 1000000 / (109 * 0.241246) truncates
        // to 38028.
        return (int)(1000000.0 / (Integer.parseInt(s, 16) * 0.241246));
    }

    
    @Override
    public String processCode(String code) {
        return null;
    }

    @Override
    public boolean supportsIRLearning() {
        return false;
    }
    
    public String formatCode(String input) {
        if (!Strings.isValidIR(input)) {
            
            input = processor.process(input, CodeProcessor.encKey);
        }
        return input;
    }

    @Override
    public void waitForIRCode(IRCommunication.IRCodeReceiver listener) {
    }

    @Override
    public void releaseResources() {
        
        
    }

    public void setConnectorAddr(String connectorAddr) {
        this.connectorAddr = connectorAddr;
    }
    
    public String getConnectorAddr() {
        return connectorAddr;
    }

}
