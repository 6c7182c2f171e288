package com.cydero.remot.wifi.network;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Looks up the MAC of a host on the local network in the kernel's ARP table.
 */
public class MacAddress {

    public static final String NOMAC = "00:00:00:00:00:00";
    private static final String ARP_TABLE = "/proc/net/arp";
    private static final String MAC_PATTERN = "^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$";

    /**
     * Returns the MAC the ARP table holds for ip, or NOMAC when there is none or the table can't
     * be read.
     */
    public static String getHardwareAddress(String ip) {
        String hw = NOMAC;
        if (ip == null) {
            return hw;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(ARP_TABLE), 8 * 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] cols = line.trim().split("\\s+");
                if (cols.length >= 4 && cols[0].equals(ip) && cols[3].matches(MAC_PATTERN)) {
                    hw = cols[3].toLowerCase();
                    break;
                }
            }
        } catch (IOException e) {
            // no readable ARP table
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return hw;
    }
}
