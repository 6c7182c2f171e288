/*
 * Draws a diamond-shaped directional pad with a cut-out centre ring and an "OK" square, and routes
 * each press to a per-area click or touch listener. Callers register listeners and Element records
 * by area ID, one of "left", "right", "up", "down" or "center". onLayout computes every path,
 * anchor point and the centre rectangle from the view size. onTouchEvent uses those to pick the
 * area nearest the press and schedules that area's click. drawUsingPath paints shadows, body,
 * arrows and an expanding touch circle that re-invalidates itself frame by frame. init rebuilds
 * every Paint from the current theme colours and is re-run on theme or background changes.
 */
package com.cydero.remot.ui.material;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onLayout and onDraw create Paths, Matrices, gradients and Rects on each pass, which this lint
 * suppression allows.
 */
@SuppressLint("DrawAllocation")
public class MaterialArrows extends TextView implements IThemableView, IMultiClickView {

    public static final String ID_LEFT = "left";
    public static final String ID_RIGHT = "right";
    public static final String ID_UP = "up";
    public static final String ID_DOWN = "down";
    public static final String ID_CENTER = "center";

    /**
     * Internal area codes, used only as switch labels for clickedArea; they are separate from the
     * public string IDs, which key the listener maps.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 3;
    private static final int UP = 2;
    private static final int BOTTOM = 4;
    private static final int CENTER = 0;

    private Paint paintBg;
    private Paint paintTouch;
    private Paint clearPaint;

    private Path pathDiamond = new Path();
    private Path pathCenterHole = new Path();
    private Path pathCenterSquare = new Path();
    private Path pathDiamondShadowA = new Path();
    private Path pathDiamondShadowB = new Path();
    private Path pathSquareShadowA = new Path();
    private Path pathSquareShadowB = new Path();

    /**
     * Never written anywhere in the class.
     */
    private String hint = null;

    /**
     * Alpha of the touch circle; reset to 255 on each press and lowered every animated frame.
     */
    private int touchAlpha = 255;
    private int clickedArea = CENTER;

    /**
     * Button body colour; COLOR_BG_TOUCH is derived from it by setTheme and setBackgroundColor,
     * and the shadow colours are derived from it in init.
     */
    private int COLOR_BG = ColorTheme.getDefault().getButtonBgColor();
    private Paint whiteLinePaint;
    private Paint whiteLinePaintDisabled;

    private int COLOR_BG_TOUCH = Color.rgb(200, 200, 255);
    private int COLOR_SHADOW_B = Color.argb(100, 0, 0, 0);
    private int COLOR_SHADOW_A = Color.argb(100, 0, 0, 0);
    private Paint shadowBelow;
    private Paint shadowAbove;

    private Region touchRegion;
    private RectF centerRect;

    /**
     * Anchor points of the four arrows, set in onLayout; they serve as chevron tips, as touch
     * circle centres and as the targets of the nearest-arrow test.
     */
    private Point left;
    private Point up;
    private Point right;
    private Point down;

    private int h;
    private int w;

    int centerx;
    int centery;

    private float dp = 1.0f;

    private int radiusTouch = 0;
    private boolean animating = false;
    private boolean isTouching = false;
    /**
     * Cap on the touch circle radius while a finger is down; onLayout replaces the initial value
     * with a quarter of the larger side.
     */
    private int maxRadius = 300;
    private int speed = 1;

    private ColorTheme theme = ColorTheme.getDefault();
    private boolean editing = false;

    /**
     * Listeners keyed by area ID; registering the same ID again replaces the earlier entry.
     */
    private HashMap<String, View.OnClickListener> clickListeners = new HashMap<>();
    private HashMap<String, View.OnTouchListener> touchListeners = new HashMap<>();

    private View.OnClickListener currentClickListener = null;
    private View.OnTouchListener currentTouchListener = null;
    private Element currentFunction = null;

    /**
     * Element per area ID; drawUsingPath uses it to grey out arrows with no usable code, and the
     * pending click temporarily exposes it as the view tag.
     */
    private HashMap<String, Element> idToFunctionMap = new HashMap<>();
    
    /**
     * Loaded once and shared by every instance.
     */
    private static Typeface FONT_REGULAR = null;

    public MaterialArrows(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialArrows(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MaterialArrows(Context context) {
        super(context);
        init();
    }

    public void setEditing(boolean val) {
        editing = val;
    }

    /**
     * The caller's own tag, kept apart from the view tag so the pending click can swap in the
     * area's Element and then put this value back.
     */
    private Object tag;

    public void setTag(Object tag) {
        this.tag = tag;
        super.setTag(tag);
    }

    @Override
    public List<String> getClickableAreasIds() {
        List<String> ids = new ArrayList<>();
        ids.add(ID_CENTER);
        ids.add(ID_DOWN);
        ids.add(ID_LEFT);
        ids.add(ID_RIGHT);
        ids.add(ID_UP);

        return ids;
    }


    /**
     * Stores the Element and the listener under the same ID, so the click scheduled for that area
     * can tag the view with the Element before calling the listener.
     */
    public void setOnClickListener(Element fct, String id, OnClickListener l) {

        idToFunctionMap.put(id, fct);
        this.clickListeners.put(id, l);
    }

    /**
     * The listener receives the press and the release events of its area, but not move events.
     */
    public void setOnTouchListener(String id, View.OnTouchListener l) {

        this.touchListeners.put(id, l);
    }
    
    
    @Override
    public void setTheme(ColorTheme theme) {
        if (theme == null) {
            theme = ColorTheme.getDefault();
        }
        this.theme = theme;
        COLOR_BG = theme.getButtonBgColor();
        if (COLOR_BG == Color.WHITE) {
            COLOR_BG_TOUCH = UiUtils.darkenColor(COLOR_BG, 20);
        } else {
            COLOR_BG_TOUCH = UiUtils.lightenColor(COLOR_BG, 20);
        }
        init();
    }

    @Override
    public void setBackgroundColor(int color) {
        COLOR_BG = color;
        if (COLOR_BG == Color.WHITE) {
            COLOR_BG_TOUCH = UiUtils.darkenColor(COLOR_BG, 20);
        } else {
            COLOR_BG_TOUCH = UiUtils.lightenColor(COLOR_BG, 20);
        }
        init();
    }

    /**
     * Reads the display density first, because the arrow line width of 2 dp and the shadow offsets
     * in onLayout depend on it.
     */
    public void init() {

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        dp = metrics.density;

        if (FONT_REGULAR == null) {
            // The layout editor preview gets the default typeface instead of reading the font
            // asset.
            if (isInEditMode()) {
                FONT_REGULAR = Typeface.DEFAULT;
            } else {
                FONT_REGULAR = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            }
        }

        setTypeface(FONT_REGULAR);
        setTextColor(theme.getButtonTextColor());

        paintBg = new Paint();

        // The darker shadow is 75% of each screen background channel, truncated; rgb(200, 100, 40)
        // gives rgb(150, 75, 30).
        int screenBg = theme.getScreenBgColor();
        int red = Math.max((int) (Color.red(screenBg) * 0.75), 0);
        int green = Math.max((int) (Color.green(screenBg) * 0.75), 0);
        int blue = Math.max((int) (Color.blue(screenBg) * 0.75), 0);
        COLOR_SHADOW_A = Color.rgb(red, green, blue);

        // The lighter shadow adds 30 to each button channel, capped at 255; rgb(240, 100, 0) gives
        // rgb(255, 130, 30).
        red = Math.min(Color.red(COLOR_BG) + 30, 255);
        green = Math.min(Color.green(COLOR_BG) + 30, 255);
        blue = Math.min(Color.blue(COLOR_BG) + 30, 255);
        COLOR_SHADOW_B = Color.rgb(red, green, blue);

        paintBg.setColor(COLOR_BG);
        paintBg.setStyle(
                Paint.Style.FILL_AND_STROKE);
        paintBg.setAntiAlias(true);
        paintBg.setDither(true);

        shadowAbove = new Paint();
        shadowAbove.setColor(COLOR_SHADOW_A);
        shadowAbove.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowAbove.setAntiAlias(true);
        shadowAbove.setDither(true);

        shadowAbove.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        shadowAbove.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        // A corner radius on the fill paints rounds the sharp vertices of the diamond and square
        // paths.
        shadowAbove.setPathEffect(new CornerPathEffect(ApplicationContext.CORNER_RADIUS));

        shadowBelow = new Paint();
        shadowBelow.setColor(COLOR_SHADOW_B);
        shadowBelow.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowBelow.setAntiAlias(true);
        shadowBelow.setDither(true);

        shadowBelow.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        shadowBelow.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        shadowBelow.setPathEffect(new CornerPathEffect(ApplicationContext.CORNER_RADIUS));

        // Drawing into an offscreen hardware layer keeps the CLEAR paint below confined to this
        // view's own pixels, so the centre hole shows what lies behind the view.
        setLayerType(View.LAYER_TYPE_HARDWARE, paintBg);

        paintTouch = new Paint();
        paintTouch.setColor(COLOR_BG_TOUCH);
        paintTouch.setAntiAlias(true);
        paintTouch.setDither(true);

        paintBg.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paintBg.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paintBg.setPathEffect(new CornerPathEffect(ApplicationContext.CORNER_RADIUS));

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(true);

        // CLEAR erases whatever is under the path; drawUsingPath uses it to punch the ring between
        // the diamond and the centre square.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        clearPaint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        clearPaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        clearPaint.setPathEffect(new CornerPathEffect(ApplicationContext.CORNER_RADIUS));

        whiteLinePaint = new Paint();
        whiteLinePaint.setAntiAlias(true);
        whiteLinePaint.setDither(true);

        whiteLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        whiteLinePaint.setStrokeWidth(dp * 2);

        // Arrow colour follows the text colour set earlier in this method from the theme.
        whiteLinePaint.setColor(getCurrentTextColor());

        // Copy of the arrow paint at alpha 80, used for arrows with no usable code.
        whiteLinePaintDisabled = new Paint(whiteLinePaint);
        whiteLinePaintDisabled.setColor(Color.argb(80, Color.red(getCurrentTextColor()),
                Color.green(getCurrentTextColor()), Color.blue(getCurrentTextColor())));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        w = getWidth();
        h = getHeight();

        centerx = w / 2;
        centery = h / 2;

        // Caps the touch circle at a quarter of the larger side, 75 px for a 300 px view.
        maxRadius = Math.max(w, h) / 4;

        int centerOffsetX = ApplicationContext.toPx(2);
        int buttonRadioDifference = ApplicationContext.toPx(5);
        int buttonMargin = ApplicationContext.toPx(7);

        // The tips sit slightly off the box edges on the right and bottom, by
        // buttonRadioDifference, so the shadow copies shifted later stay inside the view.
        pathDiamond = new Path();
        pathDiamond.moveTo(((getWidth() - buttonMargin) / 2) + centerOffsetX, centerOffsetX);
        pathDiamond.lineTo(getWidth() - buttonRadioDifference, ((getHeight() - buttonMargin) / 2) + centerOffsetX);
        pathDiamond.lineTo(((getWidth() - buttonMargin) / 2) + centerOffsetX, getHeight() - buttonRadioDifference);
        pathDiamond.lineTo(centerOffsetX, ((getHeight() - buttonMargin) / 2) + centerOffsetX);
        pathDiamond.close();

        // Press hit-testing uses this region, so a press in the view's corners, outside the
        // diamond, is ignored.
        touchRegion = new Region();
        touchRegion.setPath(pathDiamond,
                new Region(0, 0, w, h));

        // The centre hole is about a third of the usable size, and the square drawn inside it is
        // about a quarter, at divisor 3.8, leaving a ring between them.
        int desiredWidth = (int) ((getWidth() - buttonMargin) / 3.1);
        int desiredHeight = (int) ((getHeight() - buttonMargin) / 3.1);

        pathCenterHole = new Path();
        pathCenterHole.moveTo(centerx - desiredWidth / 2, centery - desiredHeight / 2);
        pathCenterHole.lineTo(centerx + desiredWidth / 2, centery - desiredHeight / 2);
        pathCenterHole.lineTo(centerx + desiredWidth / 2, centery + desiredHeight / 2);
        pathCenterHole.lineTo(centerx - desiredWidth / 2, centery + desiredHeight / 2);
        pathCenterHole.close();

        up = new Point();
        up.x = ((w - buttonMargin) / 2) + centerOffsetX;
        // Each anchor sits halfway between the diamond's outer edge and the hole's edge. Down and
        // right are mirrored against h or w minus buttonMargin.
        up.y = (centery - desiredHeight / 2 - centerOffsetX) / 2;
        down = new Point();
        down.x = ((w - buttonMargin) / 2) + centerOffsetX;
        down.y = h - buttonMargin - up.y;

        left = new Point();
        left.x = (centerx - desiredWidth / 2 - centerOffsetX) / 2;
        left.y = ((h - buttonMargin) / 2) + centerOffsetX;
        right = new Point();
        right.x = w - buttonMargin - left.x;
        right.y = ((h - buttonMargin) / 2) + centerOffsetX;

        desiredWidth = (int) ((getWidth() - buttonMargin) / 3.8);
        desiredHeight = (int) ((getHeight() - buttonMargin) / 3.8);

        pathCenterSquare = new Path();
        pathCenterSquare.moveTo(centerx - desiredWidth / 2, centery - desiredHeight / 2);
        pathCenterSquare.lineTo(centerx + desiredWidth / 2, centery - desiredHeight / 2);
        pathCenterSquare.lineTo(centerx + desiredWidth / 2, centery + desiredHeight / 2);
        pathCenterSquare.lineTo(centerx - desiredWidth / 2, centery + desiredHeight / 2);
        pathCenterSquare.close();

        centerRect = new RectF();
        centerRect.left = centerx - desiredWidth / 2;
        centerRect.top = centery - desiredHeight / 2;
        centerRect.right = centerx + desiredWidth / 2;
        centerRect.bottom = centery + desiredHeight / 2;
        // Text size is a third of the square's smaller side; a 75 px square gives 25 px text.
        setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                Math.min(desiredWidth, desiredHeight) / 3);

        // The darker shadow copies are moved 2 dp down and the lighter ones 1.2 dp up, so the
        // shapes show a dark edge below and a light edge above.
        Matrix matrix = new Matrix();
        matrix.setTranslate(0, (int) (2 * dp));

        pathCenterSquare.transform(matrix,
                pathSquareShadowA);

        Matrix matrix1 = new Matrix();
        matrix1.setTranslate(0, (int) (-1.2f * dp));

        pathCenterSquare.transform(matrix1,
                pathSquareShadowB);
        Matrix matrix2 = new Matrix();
        matrix2.setTranslate(0, (int) (2 * dp));

        pathDiamond.transform(matrix2,
                pathDiamondShadowA);

        Matrix matrix3 = new Matrix();
        matrix3.setTranslate(0, (int) (-1.2f * dp));

        pathDiamond.transform(matrix3,
                pathDiamondShadowB);

        // Skipped when layout gives zero width, and on the named device, so the diamond keeps its
        // flat colour there.
        if (w > 0 && !Build.DEVICE.equals("grouper")) {
            int screenBg = COLOR_BG;

            float factor = 0.89f;
            int red = Math.max((int) (Color.red(screenBg) * factor), 0);
            int green = Math.max((int) (Color.green(screenBg) * factor), 0);
            int blue = Math.max((int) (Color.blue(screenBg) * factor), 0);

            int gradB = Color.rgb(red, green, blue);

            new RadialGradient(w / 2, h / 2, Math.max(w, h) / 2, COLOR_BG, gradB,
                    Shader.TileMode.CLAMP);
            // When the 3D flag is on, the body gets a vertical gradient from COLOR_BG at a quarter
            // of the height to half its brightness at the bottom. The area above h/4 is clamped to
            // COLOR_BG. Example: rgb(100,150,200) fades to rgb(50,75,100).
            if (ApplicationContext.BUTTONS_3D) {
                factor = 0.5f;
                red = Math.min((int) (com.philips.lighting.hue.sdk.utilities.impl.Color.red(screenBg) * factor), 255);
                green = Math.min((int) (com.philips.lighting.hue.sdk.utilities.impl.Color.green(screenBg) * factor), 255);
                blue = Math.min((int) (com.philips.lighting.hue.sdk.utilities.impl.Color.blue(screenBg) * factor), 255);
                gradB = com.philips.lighting.hue.sdk.utilities.impl.Color.rgb(red, green, blue);

                LinearGradient gradient = new LinearGradient(0, h / 4, 0, h, COLOR_BG, gradB,
                        Shader.TileMode.CLAMP);
                paintBg.setShader(gradient);
            }
        }

        // The only text ever shown is "OK", centred so it lands on the centre square.
        this.setGravity(Gravity.CENTER);
        super.setText("OK");
    }

    /**
     * Because the parameter is String, this overloads rather than overrides
     * TextView.setText(CharSequence). Calls typed as String land here and are ignored.
     */
    public void setText(String txt) {
        //dont set anything here
        super.setText("OK");
    }

    /**
     * Euclidean distance, truncated to int, which can make two anchors tie.
     */
    private int distance(Point p, int X, int Y) {
        return (int) Math.sqrt(Math.pow(p.x - X, 2) + Math.pow(p.y - Y, 2));
    }

    private int touchX;
    private int touchY;

    /**
     * Click scheduled by the last press; kept so a release that moved too far can withdraw it.
     */
    private Runnable pendingRunnable = null;

    /**
     * A press outside the diamond returns false before anything else, so it never reaches the
     * edit-mode path or the handling below. A later release outside the diamond is still handled.
     * It also means touchRegion must already have been built by onLayout.
     */
    public boolean onTouchEvent(final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN
                && !touchRegion.contains((int) event.getX(), (int) event.getY())) {
            isTouching = false;
            return false;
        }

        if (editing) {
            return super.onTouchEvent(event);
        }

        // A press restarts the touch circle at a tenth of the smaller side. Its growth step is a
        // seventieth of the larger side; a 300 px view gives radius 30 and step 4.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchAlpha = 255;
            paintTouch.setAlpha(touchAlpha);
            radiusTouch = Math.min(w, h) / 10;
            animating = true;
            isTouching = true;
            speed = Math.max(w, h) / 70;
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // pick the arrow whose anchor point is nearest to the touch
            int d = distance(up, touchX, touchY);
            // Because the comparisons are strict, a tie keeps the earlier candidate, in the order
            // up, left, right, down. Example with the 300 px layout: a press at (100,100) is 68 px
            // from both up and left, so it stays UP. The centre rectangle then overrides any
            // arrow.
            clickedArea = UP;

            if (distance(left, touchX, touchY) < d) {
                clickedArea = LEFT;
                d = distance(left, touchX, touchY);
            }

            if (distance(right, touchX, touchY) < d) {
                clickedArea = RIGHT;
                d = distance(right, touchX, touchY);
            }

            if (distance(down, touchX, touchY) < d) {
                clickedArea = BOTTOM;
                d = distance(down, touchX, touchY);
            }

            if (centerRect.contains(touchX, touchY)) {
                clickedArea = CENTER;
            }

            switch (clickedArea) {

                case CENTER:
                    currentClickListener = this.clickListeners.get(ID_CENTER);
                    currentTouchListener = this.touchListeners.get(ID_CENTER);
                    currentFunction = idToFunctionMap.get(ID_CENTER);
                    if (currentFunction != null) {
                        // Writes a fixed label for the chosen area into the registered Element, so
                        // the listener sees that name on the tag.
                        currentFunction.setName("OK");
                    }
                    break;
                case LEFT:
                    currentClickListener = this.clickListeners.get(ID_LEFT);
                    currentTouchListener = this.touchListeners.get(ID_LEFT);
                    currentFunction = idToFunctionMap.get(ID_LEFT);
                    if (currentFunction != null) {
                        currentFunction.setName("ARROW LEFT");
                    }
                    break;
                case UP:
                    currentClickListener = this.clickListeners.get(ID_UP);
                    currentTouchListener = this.touchListeners.get(ID_UP);
                    currentFunction = idToFunctionMap.get(ID_UP);
                    if (currentFunction != null) {
                        currentFunction.setName("ARROW UP");
                    }
                    break;
                case RIGHT:
                    currentClickListener = this.clickListeners.get(ID_RIGHT);
                    currentTouchListener = this.touchListeners.get(ID_RIGHT);
                    currentFunction = idToFunctionMap.get(ID_RIGHT);
                    if (currentFunction != null) {
                        currentFunction.setName("ARROW RIGHT");
                    }
                    break;
                case BOTTOM:
                    currentClickListener = this.clickListeners.get(ID_DOWN);
                    currentTouchListener = this.touchListeners.get(ID_DOWN);
                    currentFunction = idToFunctionMap.get(ID_DOWN);
                    if (currentFunction != null) {
                        currentFunction.setName("ARROW DOWN");
                    }
                    break;

            }

            if (currentClickListener != null) {
                // The click fires 90 ms after the press, not on release. During the call the view
                // tag is the area's Element, then the caller's tag is put back; with no caller
                // tag, the Element stays as the tag.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (currentFunction != null) {
                            MaterialArrows.super.setTag(currentFunction);
                        }
                        if (currentClickListener != null) {
                            currentClickListener.onClick(MaterialArrows.this);
                        }
                        if (tag != null) {
                            MaterialArrows.super.setTag(tag);
                        }
                    }
                };
                postDelayed(pendingRunnable, 90L);

                //restore the real tag
                if (tag != null) {
                    super.setTag(tag);
                }
            }

            // The touch listener gets the press at once, after the click has been scheduled.
            if (currentTouchListener != null) {
                currentTouchListener.onTouch(this, event);
            }


            invalidate();
        }

        // A release, cancel or outside event stops the held state; the circle keeps animating
        // until it outgrows the view.
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {

            // a finger that moved too far cancels the pending click
            if (pendingRunnable != null) {
                // Movement is measured as dx + dy against 15 px worth of distance. Withdrawing
                // only helps if the release comes within the 90 ms delay; a later release finds
                // the click already run.
                int dx = (int) Math.abs(touchX - event.getX());
                int dy = (int) Math.abs(touchY - event.getY());

                int threshold = ApplicationContext.toPx(15);
                if (dx + dy > threshold) {
                    removeCallbacks(pendingRunnable);
                    pendingRunnable = null;
                }
            }

            isTouching = false;
            invalidate();
            if (currentTouchListener != null) {
                currentTouchListener.onTouch(this, event);
            }
        }

        return true;
    }

    /**
     * The diamond is painted first so TextView's "OK" text lands on top of it.
     */
    protected void onDraw(Canvas canvas) {
        drawDiamondButton(canvas);

        super.onDraw(canvas);
    }

    /**
     * Uses the body paint and enables the touch circle.
     */
    public void drawUsingPath(Canvas canvas, Path p) {
        drawUsingPath(canvas, p, paintBg, true);
    }

    public void drawUsingPath(Canvas canvas, Path p, Paint pnt, boolean drawIcon) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        }

        // Order matters: shadows, then body, then the CLEAR hole through all three, then the
        // square and its shadows. This way the hole also removes the shadows in the middle.
        canvas.drawPath(pathDiamondShadowA, shadowAbove);
        canvas.drawPath(pathDiamondShadowB, shadowBelow);
        canvas.drawPath(p, pnt);
        canvas.drawPath(pathCenterHole, clearPaint);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        }

        canvas.drawPath(pathSquareShadowA, shadowAbove);
        canvas.drawPath(pathSquareShadowB, shadowBelow);

        canvas.drawPath(pathCenterSquare, pnt);
        // Each chevron is two 7 dp strokes from the anchor; the dp offsets nudge one stroke so the
        // pair meets cleanly at the tip.
        int arrowWidth = (int) (7 * dp);

        Paint line = whiteLinePaint;
        //up arrow
        if ((idToFunctionMap.get(ID_UP) == null ||
                idToFunctionMap.get(ID_UP).getItem() == null) ||
                idToFunctionMap.get(ID_UP).getItem().getCode1().equals(Globals.NOT_SET)) {
            line = whiteLinePaintDisabled;
        }

        canvas.drawLine(up.x + dp, up.y, up.x - arrowWidth, up.y + arrowWidth, line);
        canvas.drawLine(up.x, up.y, up.x + arrowWidth, up.y + arrowWidth, line);
        line = whiteLinePaint;

        //left arrow
        if (idToFunctionMap.get(ID_LEFT) == null ||
                idToFunctionMap.get(ID_LEFT).getItem() == null ||
                idToFunctionMap.get(ID_LEFT).getItem().getCode1().equals(Globals.NOT_SET)) {
            line = whiteLinePaintDisabled;
        }

        canvas.drawLine(left.x, left.y + dp, left.x + arrowWidth, left.y - arrowWidth, line);
        canvas.drawLine(left.x, left.y, left.x + arrowWidth, left.y + arrowWidth, line);
        line = whiteLinePaint;

        //down arrow
        if (idToFunctionMap.get(ID_DOWN) == null ||
                idToFunctionMap.get(ID_DOWN).getItem() == null ||
                idToFunctionMap.get(ID_DOWN).getItem().getCode1().equals(Globals.NOT_SET)) {
            line = whiteLinePaintDisabled;
        }

        canvas.drawLine(down.x + dp, down.y + arrowWidth, down.x - arrowWidth, down.y, line);
        canvas.drawLine(down.x, down.y + arrowWidth, down.x + arrowWidth, down.y, line);
        line = whiteLinePaint;

        //right arrow
        if (idToFunctionMap.get(ID_RIGHT) == null ||
                idToFunctionMap.get(ID_RIGHT).getItem() == null ||
                idToFunctionMap.get(ID_RIGHT).getItem().getCode1().equals(Globals.NOT_SET)) {
            line = whiteLinePaintDisabled;
        }

        canvas.drawLine(right.x + dp, right.y, right.x - arrowWidth, right.y - arrowWidth, line);
        canvas.drawLine(right.x + dp, right.y - dp, right.x - arrowWidth, right.y + arrowWidth, line);

        // Arrows cap the circle at maxRadius; the centre uses four times that, which equals the
        // larger side, so the circle can fill the square it is clipped to.
        int currentRadius = maxRadius;

        if (drawIcon) {
            // When drawIcon is false, the touch circle is never drawn or advanced.
            if (animating || (isTouching)) {

                // Arrow circles grow from the arrow anchor and are clipped to the diamond; the
                // centre circle grows from the press point and is clipped to the square.
                switch (clickedArea) {
                    case LEFT:
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            canvas.clipPath(p);
                        }
                        canvas.drawCircle(left.x, left.y, radiusTouch, paintTouch);
                        break;
                    case RIGHT:
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            canvas.clipPath(p);
                        }
                        canvas.drawCircle(right.x, right.y, radiusTouch, paintTouch);
                        break;
                    case CENTER:
                        currentRadius = maxRadius * 4;
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            canvas.clipPath(pathCenterSquare);
                        }
                        canvas.drawCircle(touchX, touchY, radiusTouch, paintTouch);
                        break;
                    case BOTTOM:
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            canvas.clipPath(p);
                        }
                        canvas.drawCircle(down.x, down.y, radiusTouch, paintTouch);
                        break;
                    case UP:
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            canvas.clipPath(p);
                        }
                        canvas.drawCircle(up.x, up.y, radiusTouch, paintTouch);
                        break;
                }

                // Each frame lowers alpha by 1.5 steps and grows the radius by one step, then
                // invalidates again, which drives the animation. While the finger is down, alpha
                // stops at 70 and the radius at the cap. With step 4, a release lets alpha drop 6
                // per frame from 70 to 0 in about 12 frames.
                if (animating) {
                    touchAlpha -= (int) (speed * 1.5);
                    if (isTouching && touchAlpha < 70) {
                        touchAlpha = 70;
                    }
                    touchAlpha = Math.max(touchAlpha, 0);

                    paintTouch.setAlpha(touchAlpha);
                    radiusTouch += speed;
                    if (radiusTouch > currentRadius && isTouching) {
                        radiusTouch = currentRadius;
                    }
                    invalidate();
                }

                // Held touches never pass the cap of at most max(w, h), so the animation ends only
                // after release, once the radius outgrows the view.
                if (radiusTouch > Math.max(w, h)) {
                    animating = false;
                }
            }
        }

    }

    /**
     * Entry point from onDraw; draws the diamond body with the touch circle enabled.
     */
    public void drawDiamondButton(Canvas canvas) {
        drawUsingPath(canvas, pathDiamond);
    }

}
