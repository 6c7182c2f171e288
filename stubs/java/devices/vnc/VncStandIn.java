/*
 * Stand-in VNC server (the remote desktop is not here): RFB 3.8 on 127.0.0.1 with no
 * authentication, a plain framebuffer of one colour sent as Raw rectangles in the client's pixel
 * format, and every key ("key down 0xff0d") and pointer ("pointer 1 10,20") event it receives
 * recorded in received.
 */
package devices.vnc;

import devices.common.Accept;
import devices.common.Received;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Gives each client one RFB 3.8 session whatever version the client answers, with no
 * authentication and a 64x48 screen of one colour that never changes; input is recorded, not acted
 * on.
 */
public class VncStandIn {

    public static final int WIDTH = 64, HEIGHT = 48;
    private static final int COLOUR = 0x3366cc;

    private final ServerSocket server;
    private final Received received = new Received(this);
    private final String name;

    public VncStandIn(String name) throws IOException {
        this.name = name;
        server = Accept.serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), "VNC stand-in", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            byte[] version = new byte[12];
            in.readFully(version);
            out.write(new byte[]{1, 1});          // one security type: none
            in.readUnsignedByte();
            out.writeInt(0);                      // security result OK
            in.readUnsignedByte();                // ClientInit
            out.writeShort(WIDTH);
            out.writeShort(HEIGHT);
            out.write(new byte[]{32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.writeInt(n.length);
            out.write(n);
            out.flush();
            int bpp = 4, redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;
            while (true) {
                int type = in.readUnsignedByte();
                switch (type) {
                    case 0: {   // SetPixelFormat
                        in.readFully(new byte[3]);
                        // Only bits per pixel and the colour maxima and shifts are kept; the
                        // big-endian and true-colour flags are ignored, so pixels always go out
                        // least significant byte first, where RFB has the server follow the
                        // client's byte order.
                        bpp = in.readUnsignedByte() / 8;
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        redMax = in.readUnsignedShort();
                        greenMax = in.readUnsignedShort();
                        blueMax = in.readUnsignedShort();
                        redShift = in.readUnsignedByte();
                        greenShift = in.readUnsignedByte();
                        blueShift = in.readUnsignedByte();
                        in.readFully(new byte[3]);
                        break;
                    }
                    case 2: {   // SetEncodings
                        in.readUnsignedByte();
                        in.readFully(new byte[in.readUnsignedShort() * 4]);
                        break;
                    }
                    case 3: {   // FramebufferUpdateRequest
                        boolean incremental = in.readUnsignedByte() == 1;
                        in.readFully(new byte[8]);
                        // Incremental requests get no reply, and the requested rectangle is
                        // ignored: a full request always gets the whole screen as one Raw
                        // rectangle.
                        if (!incremental) {
                            int r = (COLOUR >> 16) & 0xff, g = (COLOUR >> 8) & 0xff, b = COLOUR & 0xff;
                            int pixel = ((r * redMax / 255) << redShift) | ((g * greenMax / 255) << greenShift) | ((b * blueMax / 255) << blueShift);
                            byte[] data = new byte[WIDTH * HEIGHT * bpp];
                            for (int i = 0; i < WIDTH * HEIGHT; i++) {
                                for (int k = 0; k < bpp; k++) data[i * bpp + k] = (byte) (pixel >> (8 * k));
                            }
                            synchronized (out) {
                                out.write(new byte[]{0, 0, 0, 1});
                                out.writeShort(0);
                                out.writeShort(0);
                                out.writeShort(WIDTH);
                                out.writeShort(HEIGHT);
                                out.writeInt(0);
                                out.write(data);
                                out.flush();
                            }
                        }
                        break;
                    }
                    case 4: {   // KeyEvent
                        boolean down = in.readUnsignedByte() == 1;
                        in.readUnsignedShort();
                        received.add("key " + (down ? "down" : "up") + " 0x" + Integer.toHexString(in.readInt()));
                        break;
                    }
                    case 5: {   // PointerEvent
                        int mask = in.readUnsignedByte();
                        int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                        received.add("pointer " + mask + " " + x + "," + y);
                        break;
                    }
                    case 6: {   // ClientCutText
                        in.readFully(new byte[3]);
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        received.add("cut " + new String(text, StandardCharsets.ISO_8859_1));
                        break;
                    }
                    default:
                        return;
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Waits up to timeoutMillis for a received event equal to event. */
    public boolean awaitReceived(String event, long timeoutMillis) throws InterruptedException {
        return received.awaitEqual(event, timeoutMillis);
    }

    /** Every event received so far, in order. */
    public List<String> getReceived() {
        return received.list();
    }

    /** The colour every pixel of the framebuffer has, as RGB. */
    public static int colour() {
        return COLOUR;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
