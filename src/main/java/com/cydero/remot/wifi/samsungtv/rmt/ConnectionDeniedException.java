package com.cydero.remot.wifi.samsungtv.rmt;

/**
 * 
 * Exception thrown when the connection is denied by the TV.
 * 
 */
public class ConnectionDeniedException extends Exception {

}
