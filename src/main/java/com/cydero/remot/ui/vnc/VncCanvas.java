package com.cydero.remot.ui.vnc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cydero.remot.uiwifi.FragmentVncCanvas;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.input.MetaKeyBean;

/**
 * Shows a VNC connection's screen, scaled and panned, with the remote mouse pointer, and turns
 * touches (through the input handler) and keys into the connection's pointer and key events.
 * Pointer events carry remote screen coordinates.
 */
public class VncCanvas extends View {
    private static final float MAX_SCALE = 4f;
    private static final float ZOOM_STEP = 1.25f;

    private VNCConnection conn;
    private AbstractGestureInputHandler inputHandler;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean repaintsEnabled = true;
    private boolean cameraButtonDown = false;
    private float scale = 1f;
    // the remote screen point shown at the canvas' top left corner
    private float absoluteX, absoluteY;
    private int mouseX, mouseY;
    private final Scaling scaling = new Scaling();

    public VncCanvas(Context context) {
        this(context, null);
    }

    public VncCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        pointerPaint.setColor(Color.RED);
    }

    public void init(final AbstractGestureInputHandler handler, VNCConnection connection) {
        inputHandler = handler;
        conn = connection;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return inputHandler != null && inputHandler.onTouchEvent(event);
            }
        });
        setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return inputHandler != null && inputHandler.onGenericMotionEvent(event);
            }
        });
    }

    public VNCConnection getVncConn() {
        return conn;
    }

    /** Copies the connection's screen into the bitmap shown, then redraws. */
    public void reDraw() {
        VNCConnection c = conn;
        if (c == null || !repaintsEnabled) return;
        int w = c.getFramebufferWidth(), h = c.getFramebufferHeight();
        if (w <= 0 || h <= 0) return;
        int[] pixels = c.getPixels();
        if (pixels.length < w * h) return;
        synchronized (this) {
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        postInvalidate();
    }

    public void requestRender() {
        if (repaintsEnabled) postInvalidate();
    }

    public void enableRepaints() {
        repaintsEnabled = true;
    }

    public void disableRepaints() {
        repaintsEnabled = false;
    }

    public void onPause() {
        disableRepaints();
    }

    public void onResume() {
        enableRepaints();
        reDraw();
    }

    public void onDestroy() {
        conn = null;
        inputHandler = null;
        synchronized (this) {
            bitmap = null;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-absoluteX, -absoluteY);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawCircle(mouseX, mouseY, 4 / scale + 2, pointerPaint);
        canvas.restore();
    }

    public float getScale() {
        return scale;
    }

    public Scaling getScaling() {
        return scaling;
    }

    /** Width of the remote screen part that the canvas shows. */
    public int getVisibleWidth() {
        return (int) (getWidth() / scale);
    }

    public int getVisibleHeight() {
        return (int) (getHeight() / scale);
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public void setMouseX(int x) {
        mouseX = x;
        postInvalidate();
    }

    public void setMouseY(int y) {
        mouseY = y;
        postInvalidate();
    }

    private int remoteWidth() {
        return conn == null ? 0 : conn.getFramebufferWidth();
    }

    private int remoteHeight() {
        return conn == null ? 0 : conn.getFramebufferHeight();
    }

    /** Moves the view by dX, dY canvas pixels; false when it was already at that edge. */
    public boolean pan(int dX, int dY) {
        float oldX = absoluteX, oldY = absoluteY;
        absoluteX = clamp(absoluteX + dX / scale, remoteWidth() - getVisibleWidth());
        absoluteY = clamp(absoluteY + dY / scale, remoteHeight() - getVisibleHeight());
        postInvalidate();
        return oldX != absoluteX || oldY != absoluteY;
    }

    private static float clamp(float value, float max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    /** Pans just enough to bring the remote pointer into view. */
    public void panToMouse() {
        int w = getVisibleWidth(), h = getVisibleHeight();
        float x = absoluteX, y = absoluteY;
        if (mouseX < x) x = mouseX;
        else if (mouseX >= x + w) x = mouseX - w + 1;
        if (mouseY < y) y = mouseY;
        else if (mouseY >= y + h) y = mouseY - h + 1;
        absoluteX = clamp(x, remoteWidth() - w);
        absoluteY = clamp(y, remoteHeight() - h);
        postInvalidate();
    }

    /** The event moved from canvas coordinates to the remote screen's. */
    public MotionEvent changeTouchCoordinatesToFullFrame(MotionEvent evt) {
        MotionEvent e = MotionEvent.obtain(evt);
        e.setLocation(absoluteX + evt.getX() / scale, absoluteY + evt.getY() / scale);
        return e;
    }

    public boolean processPointerEvent(MotionEvent evt, boolean down) {
        return processPointerEvent(evt, down, false);
    }

    /**
     * Sends the pointer to the event's point (remote coordinates) with the first button held, or
     * the second one (right button) when useRightButton, or none when not down.
     */
    public boolean processPointerEvent(MotionEvent evt, boolean down, boolean useRightButton) {
        if (conn == null) return false;
        int mask = !down || evt.getAction() == MotionEvent.ACTION_UP ? 0 : useRightButton ? 4 : 1;
        return sendPointer((int) evt.getX(), (int) evt.getY(), evt.getMetaState(), mask);
    }

    /** Presses (or with mask 0 releases) mouse buttons where the remote pointer is. */
    boolean sendMouseButtons(int mask) {
        return sendPointer(mouseX, mouseY, 0, mask);
    }

    private boolean sendPointer(int x, int y, int meta, int mask) {
        if (conn == null) return false;
        x = Math.max(0, Math.min(x, remoteWidth() - 1));
        y = Math.max(0, Math.min(y, remoteHeight() - 1));
        conn.sendPointerEvent(x - conn.getMouseX(), y - conn.getMouseY(), meta, mask);
        mouseX = conn.getMouseX();
        mouseY = conn.getMouseY();
        postInvalidate();
        return true;
    }

    /**
     * Keys reach the server through the connected VncClientWifiRemote, which takes the same key
     * events; here only the camera key is followed.
     */
    public boolean processLocalKeyEvent(int keyCode, KeyEvent evt) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // The camera key is held to make taps right clicks.
            cameraButtonDown = evt.getAction() != KeyEvent.ACTION_UP;
            return true;
        }
        return false;
    }

    public boolean isCameraButtonDown() {
        return cameraButtonDown;
    }

    /** Presses and releases the key with its modifiers. */
    public void sendMetaKey(MetaKeyBean meta) {
        if (conn == null) return;
        conn.sendKeyEvent(meta.getKeySym(), new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, meta.getMetaFlags()), true);
        conn.sendKeyEvent(meta.getKeySym(), new KeyEvent(0, 0, KeyEvent.ACTION_UP, 0, 0, meta.getMetaFlags()), true);
    }

    /** Zoom of the canvas: from the whole remote screen fitting in the view up to MAX_SCALE. */
    public class Scaling {
        private float minScale() {
            if (remoteWidth() <= 0 || remoteHeight() <= 0 || getWidth() == 0 || getHeight() == 0) return 1f;
            return Math.min(1f, Math.min((float) getWidth() / remoteWidth(), (float) getHeight() / remoteHeight()));
        }

        public void zoomIn(FragmentVncCanvas fragment) {
            scaleBy(ZOOM_STEP);
            fragment.showScaleToast();
        }

        public void zoomOut(FragmentVncCanvas fragment) {
            scaleBy(1 / ZOOM_STEP);
            fragment.showScaleToast();
        }

        /** Multiplies the scale, keeping the view's center on the same remote point. */
        public void scaleBy(float factor) {
            float centerX = absoluteX + getVisibleWidth() / 2f, centerY = absoluteY + getVisibleHeight() / 2f;
            scale = Math.max(minScale(), Math.min(MAX_SCALE, scale * factor));
            absoluteX = clamp(centerX - getVisibleWidth() / 2f, remoteWidth() - getVisibleWidth());
            absoluteY = clamp(centerY - getVisibleHeight() / 2f, remoteHeight() - getVisibleHeight());
            postInvalidate();
        }
    }
}
