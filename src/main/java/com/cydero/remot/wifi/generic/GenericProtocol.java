package com.cydero.remot.wifi.generic;


public interface GenericProtocol {

    public void setConnectionData(String hostname, int port);

    /**
     * Returns whether the target can be reached or used.
     */
    public boolean connect();

    /**
     *
     * @param command
     *              must be string; can be also uri with GET parameters
     * @param extraData
     *              extra options for communication method
     *              for HTTP it is mostly http method eg GET or POST
     * @return response string, null if exception
     */
    public String sendCommand(String command, String... extraData);

    /**
     * Sends a command and returns the reply up to the given terminator where the protocol reads
     * one.
     */
    public String sendCommandWithResponse(String command, String responseTerminator);

    public void disconnect();
}
