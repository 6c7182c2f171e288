/*
 * Drives a Fire TV by running the adb command-line tool as a local process. Each runCommand starts
 * one process, optionally gathers its standard output, waits for it to exit, then closes its
 * streams and destroys it. connect registers the address with adb, builds the name from device
 * properties and looks up the MAC address.
 */
package com.cydero.remot.wifi.firetv;

import android.util.Log;

import com.cydero.remot.wifi.network.MacAddress;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FireTvNativeAdbDevice extends FireTvDevice {

    public FireTvNativeAdbDevice(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean connect() {
        runCommand("adb devices");
        runCommand("adb connect " + address + ":" + port);
        name = runCommand("adb -s " + address + ":" + port + " shell getprop sys.amazon.devicename", true);
        // The name becomes the manufacturer and model joined by a space.
        name = runCommand("adb -s " + address + ":" + port + " shell getprop ro.product.manufacturer", true) + " " +
                runCommand("adb -s " + address + ":" + port + " shell getprop ro.product.model", true);
        mac = MacAddress.getHardwareAddress(address);
        // Success needs a non-blank name and a non-empty MAC. If both property reads fail, each
        // returns "", so the name is " ", which trims to length 0 and gives false.
        return name.trim().length() > 0 && mac.length() > 0;
    }

    @Override
    public void disconnect() {
        runCommand("adb disconnect " + address + ":" + port);
    }

    @Override
    protected String runCommand(String cmd, boolean getResponse) {
        Process process = null;
        try {
            Log.d("FIRE_TV", "#running cmd: " + cmd);
            process = Runtime.getRuntime().exec(cmd);
            if (getResponse) {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while (true) {
                    line = in.readLine();
                    if (line == null) break;
                    Log.d("FIRE_TV", "#cmd resp line: " + line);
                    // Lines are concatenated without separators.
                    response.append(line);
                }
                Log.d("FIRE_TV", "#cmd response: " + response.toString());
                in.close();
                process.waitFor();
                return response.toString();
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                process.destroy();
            }
        }
        // This is reached when no response was requested or an exception occurred; in both cases
        // the finally block has already released the process.
        return "";
    }

    @Override
    public void sendKeyCode(int actionType) {
        // The -s option targets this address and port among the devices adb knows.
        runCommand("adb -s " + address + ":" + port + " shell input keyevent " + actionType);
    }

}
