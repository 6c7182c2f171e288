/*
 * Fills a right triangle spanning the canvas with a translucent vertical gradient and outlines it
 * with a thin rounded stroke. The constructor prepares both paints once, scaled by the density it
 * is given, and draw rebuilds the path and gradient from the canvas size on each call.
 */
package com.cydero.remot.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a triangle with rounded corners covering half of the canvas;
 * tri (1-4) selects which half.
 */
public class TriangleDrawable extends Drawable {

  private final Paint pStroke;
  private final Paint pFill;
  private float dpi = 1;
  /**
   * Corner radius in dp; at density 2 the corners round with a 32px radius.
   */
  private int cornerArc = 16;
  private Path path;
  /**
   * All three colours carry partial alpha, which is why getOpacity reports TRANSLUCENT.
   */
  int cStroke = Color.parseColor("#AA5b6266");
  int cGradientStart = Color.parseColor("#AA4b5154");
  int cGradientEnd = Color.parseColor("#AA323639");
  int tri = 0;

  /**
   * dpi is a scale factor: at 2 the stroke is 3px wide. The fill paint copies the stroke paint, so
   * it inherits the same corner rounding and anti-aliasing.
   */
  public TriangleDrawable(float dpi, int tri) {
    this.dpi = dpi;
    pStroke = new Paint();
    pStroke.setColor(cStroke);
    pStroke.setStrokeWidth(1.5f * dpi);
    pStroke.setStyle(Paint.Style.STROKE);
    pStroke.setPathEffect(new CornerPathEffect(cornerArc * dpi));
    pStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

    pFill = new Paint(pStroke);
    pFill.setStyle(Paint.Style.FILL);

    path = new Path();
    setDither(true);
    this.tri = tri;
  }

  @Override
  public void draw(Canvas canvas) {
    // The gradient runs from the top to the canvas bottom and is recreated on each draw, so it
    // follows size changes; it overrides the colour inherited from the stroke paint.
    pFill.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), cGradientStart, cGradientEnd,
        Shader.TileMode.MIRROR));

    path.reset();
    // Vertices use the whole canvas size, not getBounds: 1 keeps the top-left half, 2 the
    // top-right, 3 the bottom-left and 4 the bottom-right; any other value leaves the path empty
    // and nothing is drawn.
    if (tri == 1) {
      path.moveTo(0, 0);
      path.lineTo(canvas.getWidth(), 0);
      path.lineTo(0, canvas.getHeight());
      path.close();
    }
    if (tri == 2) {
      path.moveTo(0, 0);
      path.lineTo(canvas.getWidth(), 0);
      path.lineTo(canvas.getWidth(), canvas.getHeight());
      path.close();
    }
    if (tri == 3) {
      path.moveTo(0, 0);
      path.lineTo(0, canvas.getHeight());
      path.lineTo(canvas.getWidth(), canvas.getHeight());
      path.close();
    }
    if (tri == 4) {
      path.moveTo(canvas.getWidth(), 0);
      path.lineTo(canvas.getWidth(), canvas.getHeight());
      path.lineTo(0, canvas.getHeight());
      path.close();
    }

    // The fill is painted after the stroke, so it covers the inner half of the outline.
    canvas.drawPath(path, pStroke);
    canvas.drawPath(path, pFill);
  }

  @Override
  public void setAlpha(int alpha) {
    // don't care
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // no colorfilter
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
