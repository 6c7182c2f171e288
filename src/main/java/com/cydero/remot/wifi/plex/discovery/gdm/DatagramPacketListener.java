package com.cydero.remot.wifi.plex.discovery.gdm;

import java.net.DatagramPacket;

public interface DatagramPacketListener {
    /** Called on the receiver thread with each packet; its data is valid during the call only. */
    void onDatagramReceived(DatagramPacket datagramPacket);
}
