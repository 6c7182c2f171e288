/*
 * Sends text commands to a host over a raw TCP socket, either one connection per command or one
 * permanent connection, as chosen by setPermanentConnection. connectAndWait opens the socket and
 * starts a thread that reads and logs incoming lines; unless the connection is permanent, that
 * thread closes the socket after the first line. simpleConnect opens the socket without that
 * thread. sendCommand writes a command without reading a reply, while sendCommandWithResponse
 * reads until a terminator, the end of the stream or 2 s of silence. When the reader thread owns
 * the stream, sendCommandWithResponse takes the bytes from that thread through replyBytes, which
 * the reader thread and callers share.
 */
package com.cydero.remot.wifi.generic;

import android.util.Log;

import com.cydero.remot.wifi.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GenericTcp implements GenericProtocol{


    private String host;
    private int port;

    /**
     * False means every command opens its own socket and closes it afterwards.
     */
    private boolean permanentConnection = false;
    /**
     * Replaced on every connect; the reader thread reads these fields rather than copies, so a
     * later connect changes what it reads.
     */
    private Socket clientSocket = null;
    private DataOutputStream outToServer = null;
    private DataInputStream inFromServer = null;

    /**
     * True while the socket is read by the reader thread of connectAndWait. sendCommandWithResponse
     * then takes its reply from that thread through replyBytes, so only one thread reads the stream.
     */
    private boolean readByThread = false;
    /**
     * Volatile because the caller's thread sets it while the reader thread checks it before
     * queuing each byte.
     */
    private volatile boolean awaitingReply = false;
    private final LinkedBlockingQueue<Integer> replyBytes = new LinkedBlockingQueue<Integer>();

    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");


    @Override
    public void setConnectionData(String hostname, int port) {
        host = hostname.trim();
        this.port = port;
    }

    public void setPermanentConnection(boolean permanentConnection){
        this.permanentConnection = permanentConnection;
    }


    @Override
    public boolean connect() {

        Debug.d("TCP", "connect");

        // Without a permanent connection the socket is closed again at once, so connect only shows
        // that the host accepts a connection.
        boolean result = connectAndWait();
        if(result){
            if(!permanentConnection) {
                disconnect();
            }
        }
        return result;
    }

    /**
     * connect and run thread where socket is read
     * @return true if connected
     */
    private boolean connectAndWait(){
        try {

            Debug.d("TCP", "connecting to: "+host+":"+port);
            SocketAddress s = new InetSocketAddress(host.trim(), port);
            clientSocket = new Socket();
            clientSocket.connect(s);

            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            // Set before the thread starts so sendCommandWithResponse routes its reads through
            // replyBytes from the first byte.
            readByThread = true;
            Log.d("tcp "+time(), "connected to "+host+":"+port);
            (new Thread(){
                @Override
                public void run(){
                    String response = "";
                    // Any exception, including the one a blocked read throws when disconnect
                    // closes the socket, ends the thread silently.
                    try {
                        while (!clientSocket.isClosed()) {
                            int r = inFromServer.read();
                            // Queued before the -1 check so a waiting sendCommandWithResponse also
                            // learns that the stream ended.
                            if(awaitingReply)
                                replyBytes.add(r);
                            if(r==-1)
                                return;

                            // Each byte becomes one char, so bytes 0–255 map to U+0000–U+00FF and
                            // multi-byte text is not decoded.
                            char ch = (char)r;
                            response+=ch;
                            // A line ends at "\r" or "\n", so "OK\r\n" is logged as "OK[cr]" and
                            // then "[lf]"; without a permanent connection the socket closes after
                            // "OK\r".
                            if(response.endsWith("\r") || response.endsWith("\n")){
                                Log.d("tcp read connect thread"+time(), ""+response.replaceAll("\\r", "[cr]").replace("\n","[lf]"));
                                response = "";

                                if(!permanentConnection) {
                                    disconnect();
                                    return;
                                }
                            }
                        }
                    }catch(Exception e){}
                }
            }).start();

            // Returns as soon as the thread starts, before any data arrives.
            return true;
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean simpleConnect(){
        try {

            Debug.d("TCP", "connecting to: "+host+":"+port);
            SocketAddress s = new InetSocketAddress(host.trim(), port);
            clientSocket = new Socket();
            clientSocket.connect(s);

            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            // The caller reads the stream itself here, since no reader thread exists.
            readByThread = false;
            Log.d("tcp "+time(), "connected to "+host+":"+port);

            return true;
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String sendCommand(String command, String... extraData) {
        // Never filled, so success returns "" and only a failure returns null.
        String response = "";

        // Without a permanent connection every command opens a new socket. If connecting fails,
        // the write below throws and null is returned.
        if(clientSocket==null || !clientSocket.isConnected() || clientSocket.isClosed() || !permanentConnection){
            connectAndWait();
        }
        try {

            Log.d("tcp write "+time(), ""+command.replaceAll("\\r", "[cr]").replace("\n","<lf>"));
            // writeBytes keeps only the low eight bits of each char.
            outToServer.writeBytes(command);
            outToServer.flush();
            if(!permanentConnection) {
                try{
                    // The reader thread started by connectAndWait can still log a reply during
                    // this 50 ms pause, until the socket is closed.
                    Thread.sleep(50);
                }catch(Exception e){}
                disconnect();
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void disconnect() {
        try{
            Log.d("tcp "+time(), "force disconnect");
            clientSocket.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String sendCommandWithResponse(String command, String endLine) {
        String response = "";

        // Connects without a reader thread so this method can read the reply itself. A permanent
        // connection that the reader thread already reads passes the reply on through replyBytes.
        if(clientSocket==null || !clientSocket.isConnected() || clientSocket.isClosed() || !permanentConnection) {
            Log.d("tcp "+time(), "connecting to "+host+":"+port);
            simpleConnect();
        }

        try {
            Log.d("tcp write "+time(), ""+command.replaceAll("\r", "[cr]"));
            // The queue is emptied and the flag set before writing, so stale bytes are dropped and
            // no byte of this reply is missed.
            replyBytes.clear();
            awaitingReply = readByThread;
            outToServer.writeBytes(command);
            // Only a direct read uses the socket timeout; the queued path waits in nextReplyByte
            // instead.
            if(!readByThread)
                clientSocket.setSoTimeout(2000);
            while (!clientSocket.isClosed()) {
                int r = readByThread ? nextReplyByte() : inFromServer.read();
                if(r==-1)
                    break;

                char ch = (char)r;
                response+=ch;
                // The terminator stays in the result: with endLine "\r", a reply "OK\r" returns
                // "OK\r". A null endLine reads until the stream ends or goes silent.
                if(endLine!=null && response.endsWith(endLine)){

                    if(!permanentConnection) {
                        clientSocket.close();
                        Log.d("tcp read "+time(), ""+response.replaceAll("\r", "[cr]").replace("\n","<lf>"));
                        Log.d("tcp "+time(), "disconnect");
                    }else
                        Log.d("tcp read "+time(), ""+response.replaceAll("\r", "[cr]").replace("\n","<lf>"));

                    return response;
                }
            }

            // Reached when the stream ends before any terminator; the partial text is returned.
            if(!permanentConnection) {
                Log.d("tcp "+time(), "disconnect");
                clientSocket.close();
            }

            return response;
        } catch(SocketTimeoutException e){
            Log.d("tcp read sock timeout "+time(), ""+response.replaceAll("\r", "[cr]").replace("\n","<lf>"));
            // on timeout the data read so far is returned
            if(!permanentConnection) {
                disconnect();
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            if(!permanentConnection) {
                disconnect();
            }
        } finally {
            // Cleared on every path so the reader thread stops queuing once this method returns.
            awaitingReply = false;
        }
        // Reached only after an exception other than a timeout.
        return null;
    }

    /**
     * The next reply byte that the reader thread took from the stream, waiting at most 2 s like a
     * direct read.
     */
    private int nextReplyByte() throws InterruptedException, SocketTimeoutException {
        Integer r = replyBytes.poll(2000, TimeUnit.MILLISECONDS);
        // An empty poll is turned into the same exception a direct read throws, so one catch
        // handles both paths; a queued -1 is returned and ends the loop.
        if(r==null)
            throw new SocketTimeoutException();
        return r;
    }


    /**
     * Formats the current time as, for example, "14:05:09", used only in log tags.
     */
    private String time(){
        return sdf.format(new Date());
    }

}
