/*
 * Speaks the RFB protocol over one TCP socket. initConnection connects and runs the version and
 * security handshake, then reads the screen size and name. It then sends the pixel format and
 * encodings, asks for a full update, and starts a daemon reader thread. That thread's readLoop
 * applies each framebuffer update to the pixels array and requests the next one. Key, pointer and
 * clipboard messages go out from the caller's thread through the synchronized write, and the
 * screen copies pixels under the same lock. initVisualConnection attaches the listener, which is
 * told of redraws, pointer moves and a lost connection.
 */
package com.cydero.remot.wifi.vnc.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;
import com.cydero.remot.wifi.vnc.exception.VncAuthenticationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RFB (VNC) client: protocol 3.3 to 3.8 handshake, no or VNC password authentication, a
 * framebuffer kept up to date from Raw and CopyRect updates on a reader thread, and key, pointer
 * and clipboard messages to the server.
 */
public class VNCConnection {

    /** What the screen showing this connection is told, and asked. */
    public interface VNCConnChangeListener {
        void onRedrawNeeded();
        void onRenderRequested();
        void onNotification(String notification, int displayLength);
        void onMousePositionChange(int x, int y);
        void onConnectionSuccess(Runnable success);
        void onConnectionFailure(Runnable failure);
        Context onContextNeeded();
        int onCanvasWidthNeeded();
        int onCanvasHeightNeeded();
        int onVisibleWidthNeeded();
        int onVisibleHeightNeeded();
    }

    private static final String TAG = "VNCConnection";
    /**
     * In milliseconds, used for connecting and as the read timeout during the handshake only.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * RFB encoding numbers, both sent in SetEncodings and matched against each update rectangle.
     */
    private static final int ENCODING_RAW = 0, ENCODING_COPYRECT = 1;

    private final Context context;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /**
     * Volatile because the reader thread, the UI thread and callers of shutdown all read it.
     * Clearing it stops readLoop and marks the next read error as expected.
     */
    private volatile boolean connected;
    private Thread reader;

    private String desktopName;
    private int fbWidth, fbHeight;
    /**
     * ARGB framebuffer of fbWidth * fbHeight entries in row order. Writes and copies hold this
     * object's lock.
     */
    private int[] pixels = new int[0];
    private COLORMODEL colorModel = COLORMODEL.C24bit;
    /**
     * Format asked for by setColorModel while connected; the reader thread applies it only between
     * updates.
     */
    private volatile COLORMODEL pendingColorModel;
    /**
     * Pointer position in framebuffer pixels, kept inside the screen and starting at its center.
     */
    private int mouseX, mouseY, buttonMask;
    private String cutText;
    /**
     * Volatile so the reader thread sees attach and detach done on the UI thread. Each user copies
     * it to a local first, because it can become null at any moment.
     */
    private volatile VNCConnChangeListener listener;

    public VNCConnection() {
        this(null);
    }

    public VNCConnection(Context context) {
        this.context = context;
    }

    /** Checks that host and port answer with an RFB version line, then closes. */
    public void probeVncServer(ConnectionBean bean) throws IOException {
        Socket s = new Socket();
        try {
            // Both the connect and the version read are bounded by CONNECT_TIMEOUT, so a silent
            // host fails after about 5 s for each step.
            s.connect(new InetSocketAddress(bean.getAddress(), bean.getPort()), CONNECT_TIMEOUT);
            s.setSoTimeout(CONNECT_TIMEOUT);
            // Only the 12-byte version line is read; nothing is sent back before the socket
            // closes.
            readVersion(new DataInputStream(s.getInputStream()));
        } finally {
            s.close();
        }
    }

    /** Connects, authenticates, reads the server's screen size and name, and starts updates. */
    public synchronized void initConnection(ConnectionBean bean) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(bean.getAddress(), bean.getPort()), CONNECT_TIMEOUT);
        socket.setSoTimeout(CONNECT_TIMEOUT);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        try {
            // On handshake failure the socket is closed before the error is rethrown, so no
            // half-open connection is left.
            handshake(bean.getPassword());
        } catch (IOException e) {
            close();
            throw e;
        }
        pendingColorModel = null;
        // The last COLORMODEL whose nameString equals the bean's string wins. With no match the
        // previous model stays, which is C24bit on a new instance.
        for (COLORMODEL cm : COLORMODEL.values()) {
            if (cm.nameString().equals(bean.getColorModel())) {
                colorModel = cm;
            }
        }
        // The timeout is removed because the reader thread must wait indefinitely while the screen
        // is idle.
        socket.setSoTimeout(0);
        // Set before the first message and before the reader starts, because readLoop exits at
        // once while this is false.
        connected = true;
        try {
            // The pixel format must precede the first update request. Otherwise the server could
            // answer in its own format rather than the one readUpdate decodes.
            sendPixelFormat();
            sendEncodings();
            requestUpdate(false);
        } catch (IOException e) {
            connected = false;
            close();
            throw e;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "VNC reader");
        // A daemon thread, so a reader blocked on the socket does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Reads the 12-byte line "RFB xxx.yyy\n" and parses characters 8 to 10 as the minor number.
     * "RFB 003.007\n" gives 7, and any minor above 8 is capped at 8.
     */
    private static int readVersion(DataInputStream in) throws IOException {
        byte[] version = new byte[12];
        in.readFully(version);
        String v = new String(version, StandardCharsets.US_ASCII);
        if (!v.startsWith("RFB ")) {
            throw new IOException("Not a VNC server");
        }
        int minor = Integer.parseInt(v.substring(8, 11));
        return Math.min(minor, 8);
    }

    private void handshake(String password) throws IOException {
        int minor = readVersion(in);
        // Every minor below 7 falls back to 3.3. A server reporting 5, for example, is answered
        // with "RFB 003.003\n".
        if (minor < 7) minor = 3;
        write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.US_ASCII));
        int security;
        // In 3.3 the server picks the security type as a 4-byte value. From 3.7 on it sends a
        // list, and the client answers with one chosen byte.
        if (minor == 3) {
            security = in.readInt();
            // A zero here means the server refused, and a length-prefixed reason string follows.
            if (security == 0) throw new IOException(readReason());
        } else {
            int count = in.readUnsignedByte();
            if (count == 0) throw new IOException(readReason());
            byte[] types = new byte[count];
            in.readFully(types);
            // -1 means nothing acceptable was offered yet. An offer of {2, 1} yields 1, and {2,
            // 16} yields 2.
            security = -1;
            for (byte t : types) {
                // none (1) over VNC authentication (2)
                if (t == 1 || (t == 2 && security < 0)) security = t;
            }
            if (security < 0) throw new VncAuthenticationException("No supported security type");
            write(new byte[]{(byte) security});
        }
        // VNC authentication: a 16-byte challenge is answered with its DES encryption.
        if (security == 2) {
            byte[] challenge = new byte[16];
            in.readFully(challenge);
            write(encryptChallenge(password == null ? "" : password, challenge));
        }
        // A SecurityResult follows VNC authentication in every version, but follows no
        // authentication only in 3.8. Only 3.8 adds a reason string after a failure.
        if (security == 2 || minor == 8) {
            int result = in.readInt();
            if (result != 0) {
                String reason = minor == 8 ? readReason() : "Authentication failed";
                throw new VncAuthenticationException(reason);
            }
        }
        write(new byte[]{1});   // ClientInit: shared desktop
        // ServerInit gives width and height, then a 16-byte pixel format, then a length-prefixed
        // desktop name.
        fbWidth = in.readUnsignedShort();
        fbHeight = in.readUnsignedShort();
        in.readFully(new byte[16]);   // the server's pixel format; ours is set below
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        desktopName = new String(name, StandardCharsets.UTF_8);
        // The pixel array is sized from the screen reported here. A 1920x1080 screen gives 2073600
        // entries and a starting pointer at (960, 540).
        pixels = new int[fbWidth * fbHeight];
        mouseX = fbWidth / 2;
        mouseY = fbHeight / 2;
    }

    private String readReason() throws IOException {
        byte[] reason = new byte[in.readInt()];
        in.readFully(reason);
        return new String(reason, StandardCharsets.UTF_8);
    }

    /** VNC authentication: DES of the challenge, keyed by the password with each byte's bits reversed. */
    static byte[] encryptChallenge(String password, byte[] challenge) throws IOException {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < pw.length; i++) {
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        }
        try {
            // NoPadding works because the 16-byte challenge is exactly two 8-byte DES blocks, and
            // ECB encrypts each block on its own.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(challenge);
        } catch (Exception e) {
            // Cipher errors are wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * SetPixelFormat: message type 0 and three padding bytes, then the 16-byte format built from
     * the model, ending in three more padding bytes, for 20 bytes in all.
     */
    private void sendPixelFormat() throws IOException {
        COLORMODEL cm = colorModel;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        d.write(new byte[3]);
        // Bits per pixel come from bytes per pixel, so 4 bytes give 32.
        d.writeByte(cm.bytesPerPixel * 8);
        d.writeByte(cm.depth);
        d.writeByte(0);   // little-endian
        d.writeByte(1);   // true colour
        d.writeShort(cm.redMax);
        d.writeShort(cm.greenMax);
        d.writeShort(cm.blueMax);
        d.writeByte(cm.redShift);
        d.writeByte(cm.greenShift);
        d.writeByte(cm.blueShift);
        d.write(new byte[3]);
        write(b.toByteArray());
    }

    private void sendEncodings() throws IOException {
        // SetEncodings: type 2, one padding byte, a count of 2, then CopyRect and Raw as 4-byte
        // big-endian numbers. The order states the preference.
        write(new byte[]{2, 0, 0, 2, 0, 0, 0, ENCODING_COPYRECT, 0, 0, 0, ENCODING_RAW});
    }

    /**
     * FramebufferUpdateRequest: type 3, the incremental flag, x and y left at 0, then width and
     * height big-endian, so it always covers the whole screen.
     */
    private void requestUpdate(boolean incremental) throws IOException {
        byte[] msg = new byte[10];
        msg[0] = 3;
        msg[1] = (byte) (incremental ? 1 : 0);
        msg[6] = (byte) (fbWidth >> 8);
        msg[7] = (byte) fbWidth;
        msg[8] = (byte) (fbHeight >> 8);
        msg[9] = (byte) fbHeight;
        write(msg);
    }

    /**
     * Runs on the reader thread until connected is cleared or a read fails. It handles server
     * message types 0 (update), 1 (colour map), 2 (bell) and 3 (cut text).
     */
    private void readLoop() {
        try {
            while (connected) {
                int type = in.readUnsignedByte();
                switch (type) {
                    case 0: {
                        readUpdate();
                        // A pending format is applied only here, after a whole update has been
                        // read in the old format. The full request that follows repaints
                        // everything in the new format.
                        COLORMODEL next = pendingColorModel;
                        if (next != null && next != colorModel) {
                            colorModel = next;
                            sendPixelFormat();
                            requestUpdate(false);
                        } else {
                            // The server answers an incremental request only with changed areas,
                            // so the loop asks again after every update.
                            requestUpdate(true);
                        }
                        break;
                    }
                    case 1: {   // colour map entries: skipped, true colour is used
                        in.readUnsignedByte();
                        in.readUnsignedShort();
                        // Padding byte, first colour and count; each entry holds three 16-bit
                        // values, hence 6 bytes per entry.
                        in.readFully(new byte[in.readUnsignedShort() * 6]);
                        break;
                    }
                    case 2: break;   // bell
                    case 3: {
                        // Three padding bytes, then length-prefixed Latin-1 text, kept for
                        // getCutText.
                        in.readFully(new byte[3]);
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        cutText = new String(text, StandardCharsets.ISO_8859_1);
                        break;
                    }
                    default: throw new IOException("Unknown server message " + type);
                }
            }
        } catch (IOException e) {
            // After shutdown, closing the socket makes the blocked read fail. connected is already
            // false by then, so that error is not reported.
            if (connected) {
                Log.e(TAG, "connection lost", e);
                VNCConnChangeListener l = listener;
                if (l != null) l.onNotification("VNC connection lost", 1);
            }
        } finally {
            // Also cleared after an unexpected error, so the input methods stop sending.
            connected = false;
        }
    }

    /**
     * Reads one FramebufferUpdate: a padding byte and a rectangle count, then for each rectangle
     * its x, y, width, height and encoding.
     */
    private void readUpdate() throws IOException {
        in.readUnsignedByte();
        int rects = in.readUnsignedShort();
        // colorModel changes only on this thread between updates, so it is the format in force
        // when this update was requested.
        int bpp = colorModel.bytesPerPixel;
        for (int r = 0; r < rects; r++) {
            int x = in.readUnsignedShort(), y = in.readUnsignedShort();
            int w = in.readUnsignedShort(), h = in.readUnsignedShort();
            int encoding = in.readInt();
            if (encoding == ENCODING_RAW) {
                // Rows are read one at a time so that the lock is held only while pixels are
                // written, never during network reads.
                byte[] row = new byte[w * bpp];
                for (int j = 0; j < h; j++) {
                    in.readFully(row);
                    synchronized (this) {
                        for (int i = 0; i < w; i++) {
                            int p = 0;
                            // Pixels arrive little-endian as set in sendPixelFormat, so bytes are
                            // combined from last to first. For example, bytes 0x11 0x22 0x33 0x44
                            // give 0x44332211.
                            for (int k = bpp - 1; k >= 0; k--) p = (p << 8) | (row[i * bpp + k] & 0xff);
                            // Any part of the rectangle outside the framebuffer is read but
                            // dropped.
                            if (y + j < fbHeight && x + i < fbWidth) pixels[(y + j) * fbWidth + x + i] = colorModel.toArgb(p);
                        }
                    }
                }
            } else if (encoding == ENCODING_COPYRECT) {
                // The source's top-left corner. Copying through a temporary array gives the right
                // result even when source and destination overlap.
                int sx = in.readUnsignedShort(), sy = in.readUnsignedShort();
                synchronized (this) {
                    int[] copy = new int[w * h];
                    for (int j = 0; j < h; j++) System.arraycopy(pixels, (sy + j) * fbWidth + sx, copy, j * w, w);
                    for (int j = 0; j < h; j++) System.arraycopy(copy, j * w, pixels, (y + j) * fbWidth + x, w);
                }
            } else {
                throw new IOException("Unsupported encoding " + encoding);
            }
        }
        // The listener is told once per update rather than once per rectangle.
        VNCConnChangeListener l = listener;
        if (l != null) {
            l.onRedrawNeeded();
            l.onRenderRequested();
        }
    }

    /**
     * Sends a key. With sendDirect the key code already is an X11 keysym; otherwise the Android
     * key code or the event's character is turned into one. The event's meta state presses the
     * matching modifiers around a key-down and releases them after a key-up. A null or
     * ACTION_MULTIPLE event is sent as a whole press: down, then up.
     */
    public void sendKeyEvent(int keyCode, KeyEvent evt, boolean sendDirect) {
        if (!connected) return;
        int keySym = sendDirect ? keyCode : toKeySym(keyCode, evt);
        // 0 means no keysym was found, neither a mapped key nor a character, so nothing is sent.
        if (keySym == 0) return;
        boolean click = evt == null || evt.getAction() == KeyEvent.ACTION_MULTIPLE;
        // Any action other than ACTION_UP counts as a press. A shift+key down sends shift down,
        // then key down; the matching up sends key up, then shift up.
        boolean down = click || evt.getAction() != KeyEvent.ACTION_UP;
        int meta = evt == null ? 0 : evt.getMetaState();
        try {
            if (down) sendModifiers(meta, true);
            writeKey(keySym, down);
            if (click) writeKey(keySym, false);
            if (!down || click) sendModifiers(meta, false);
        } catch (IOException e) {
            Log.e(TAG, "key event failed", e);
        }
    }

    /**
     * Each meta flag that is set becomes its own key event, and all of them share the same down
     * state.
     */
    private void sendModifiers(int meta, boolean down) throws IOException {
        if ((meta & KeyEvent.META_SHIFT_ON) != 0) writeKey(0xffe1, down);
        if ((meta & KeyEvent.META_CTRL_ON) != 0) writeKey(0xffe3, down);
        if ((meta & KeyEvent.META_ALT_ON) != 0) writeKey(0xffe9, down);
        if ((meta & KeyEvent.META_META_ON) != 0) writeKey(0xffeb, down);
    }

    /**
     * Mapped special keys come first. Otherwise the event's Unicode character is used, or failing
     * that the first character of its text, as an ACTION_MULTIPLE event carries.
     */
    private static int toKeySym(int keyCode, KeyEvent evt) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0xff51;
            case KeyEvent.KEYCODE_DPAD_UP: return 0xff52;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0xff53;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0xff54;
            case KeyEvent.KEYCODE_DEL: return 0xff08;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0xffff;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: return 0xff0d;
            case KeyEvent.KEYCODE_TAB: return 0xff09;
            case KeyEvent.KEYCODE_ESCAPE: return 0xff1b;
            case KeyEvent.KEYCODE_MOVE_HOME: return 0xff50;
            case KeyEvent.KEYCODE_MOVE_END: return 0xff57;
            default: break;
        }
        int c = evt == null ? 0 : evt.getUnicodeChar();
        if (c == 0 && evt != null && evt.getCharacters() != null && evt.getCharacters().length() > 0) {
            c = evt.getCharacters().charAt(0);
        }
        // Latin-1 characters are their own keysyms; others use the Unicode keysym range.
        return c == 0 ? 0 : c < 0x100 ? c : 0x01000000 | c;
    }

    private void writeKey(int keySym, boolean down) throws IOException {
        // KeyEvent message: type 4, the down flag, two padding bytes, then the 4-byte big-endian
        // keysym.
        write(new byte[]{4, (byte) (down ? 1 : 0), 0, 0,
                (byte) (keySym >> 24), (byte) (keySym >> 16), (byte) (keySym >> 8), (byte) keySym});
    }

    /**
     * Moves the pointer by dX, dY within the screen and sends it with the given button mask
     * (1 left, 2 middle, 4 right). Modifiers are held while it is sent.
     */
    public void sendPointerEvent(int dX, int dY, int modifiers, int pointerMask) {
        if (!connected) return;
        synchronized (this) {
            // On a 1024-pixel-wide screen, mouseX 1020 with dX 10 is clamped to 1023.
            mouseX = Math.max(0, Math.min(fbWidth - 1, mouseX + dX));
            mouseY = Math.max(0, Math.min(fbHeight - 1, mouseY + dY));
            buttonMask = pointerMask;
        }
        try {
            sendModifiers(modifiers, true);
            // PointerEvent message: type 5, the button mask, then x and y as 16-bit big-endian
            // values.
            write(new byte[]{5, (byte) buttonMask, (byte) (mouseX >> 8), (byte) mouseX, (byte) (mouseY >> 8), (byte) mouseY});
            sendModifiers(modifiers, false);
        } catch (IOException e) {
            Log.e(TAG, "pointer event failed", e);
        }
        VNCConnChangeListener l = listener;
        // The stored position is reported even if sending failed.
        if (l != null) l.onMousePositionChange(mouseX, mouseY);
    }

    public void sendCutText(String text) {
        if (!connected || text == null) return;
        // ClientCutText carries Latin-1, so characters outside it become the charset's replacement
        // byte. The message is type 6, three padding bytes, a 4-byte big-endian length, then the
        // text.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] msg = new byte[8 + bytes.length];
        msg[0] = 6;
        msg[4] = (byte) (bytes.length >> 24);
        msg[5] = (byte) (bytes.length >> 16);
        msg[6] = (byte) (bytes.length >> 8);
        msg[7] = (byte) bytes.length;
        System.arraycopy(bytes, 0, msg, 8, bytes.length);
        try {
            write(msg);
        } catch (IOException e) {
            Log.e(TAG, "cut text failed", e);
        }
    }

    /**
     * Hands the screen's listener to this connection and reports success or failure to it once the
     * screen is shown (its canvas posts the outcome to its own handler, which it has only then).
     */
    public void initVisualConnection(final Runnable onSuccess, final VNCConnChangeListener changeListener) {
        listener = changeListener;
        if (changeListener == null) return;
        // Posted to the main looper, so the listener is called on the UI thread after the work
        // already queued there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If another listener was attached, or the screen was closed in the meantime, this
                // outdated report is dropped.
                if (listener != changeListener) return;
                if (connected) {
                    if (onSuccess != null) changeListener.onConnectionSuccess(onSuccess);
                    changeListener.onRedrawNeeded();
                } else {
                    // The failure callback is given a runnable that does nothing.
                    changeListener.onConnectionFailure(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    public void closeVisualConnection() {
        // Only redraw, pointer and lost-connection callbacks stop; the socket stays open.
        listener = null;
    }

    /**
     * Synchronized so that messages from the reader thread and from input callers never interleave
     * their bytes. It shares this lock with the pixel updates.
     */
    private synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public COLORMODEL getColorModel() {
        // A pending model is returned before the reader applies it, so callers see the new choice
        // at once.
        COLORMODEL pending = pendingColorModel;
        return pending != null ? pending : colorModel;
    }

    /**
     * Switches the pixel format and asks for the whole screen again, once the update already
     * asked for has been read (while connected), so no update is read in the wrong format.
     */
    public void setColorModel(COLORMODEL model) {
        pendingColorModel = model;
        if (!connected) {
            // While disconnected there is no update in flight, so the model applies at once.
            // initConnection later clears the pending value and takes the bean's model if one
            // matches.
            colorModel = model;
        }
    }

    public String getDesktopName() {
        return desktopName;
    }

    public int getFramebufferWidth() {
        return fbWidth;
    }

    public int getFramebufferHeight() {
        return fbHeight;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public String getCutText() {
        return cutText;
    }

    public Context getContext() {
        return context;
    }

    /** A copy of the screen as ARGB pixels, row by row. */
    public synchronized int[] getPixels() {
        // Copied under the lock so the screen never sees a half-written row and can draw while
        // updates continue.
        return pixels.clone();
    }

    public boolean isConnected() {
        return connected;
    }

    public void shutdown() {
        // Cleared before closing, so the read error caused by the close is treated as expected and
        // not reported as a lost connection.
        connected = false;
        close();
    }

    private void close() {
        // Closing the socket also closes its input and output streams.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
