/*
 * Renders a square Android bitmap for a thermostat: a white ring plus the set temperature, or the
 * low and high range, centred near the top. getBitmap scales every size by the screen density and
 * must call initPaints before measuring text, because the text and ring paints are static fields
 * created lazily and shared by all calls.
 */
package com.cydero.remot.wifi.nest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cydero.remot.wifi.nest.API.Thermostat;

public class NestAnyMoteGraphic {

    private static Paint imagePaint = new Paint();
    private static Paint textPaint = null;
    private static Paint circlePaint = null;


    /**
     * Builds a new bitmap on each call; the caller owns it, and only the temperature arguments and
     * hvacMode affect the drawing.
     */
    public static Bitmap getBitmap(Context c, boolean hasTempRange, double setTemp, double setTempHigh, double setTempLow, Thermostat.HVACMode hvacMode, boolean isFanRunning ){

        float scale = c.getResources().getDisplayMetrics().density;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // The side length is 200 dp in pixels, so at density 2.0 the bitmap is 400 by 400.
        int bitdMapSize = (int) (200 * scale);

        Bitmap bmp = Bitmap.createBitmap(bitdMapSize, bitdMapSize, conf);
        Canvas canvas = new Canvas(bmp);

        // This must run before textPaint.measureText below, since textPaint stays null until the
        // first initPaints call.
        initPaints(scale);


        int circlePaddingInDp = 5;

        String hvacDrawableName = "nest_heat_cool";
        // Any mode other than HEAT or COOL, including null, keeps the "nest_heat_cool" drawable
        // name.
        if (hvacMode == Thermostat.HVACMode.HEAT) hvacDrawableName = "nest_flame";
        if (hvacMode == Thermostat.HVACMode.COOL) hvacDrawableName = "nest_cool";
        if (hvacMode == Thermostat.HVACMode.HEAT_AND_COOL) hvacDrawableName = "nest_heat_cool";

        String temp = String.format("%.1f", setTemp);
        // With a range, the single setTemp text is replaced by "low ● high", for example 19.5 and
        // 23.0 give "19.5 ● 23.0".
        if (hasTempRange)   temp = String.format("%.1f \u25cF %.1f", setTempLow, setTempHigh);
        int textSize = (int)textPaint.measureText(temp);

        int hvacIconID = c.getResources().getIdentifier(hvacDrawableName, "drawable", c.getPackageName());
        Bitmap hvacIcon = BitmapFactory.decodeResource(c.getResources(), hvacIconID);


        // At density 2.0 the ring is centred at (200, 200) with radius 200 - 10 = 190, which keeps
        // the 10 px stroke inside the bitmap.
        canvas.drawCircle(bitdMapSize/2, bitdMapSize / 2, bitdMapSize/2 - (int)(circlePaddingInDp * scale), circlePaint);
        // Subtracting half the measured width centres the text horizontally; the baseline sits 80
        // dp from the top.
        canvas.drawText(temp, (bitdMapSize / 2) - (textSize / 2), (int)(80 * scale), textPaint);

        return bmp;
    }


    /**
     * Creates the paints only once, so sizes come from the scale passed on the first call, and
     * later calls with another density reuse those sizes.
     */
    private static void initPaints(float scale){

        if (textPaint == null){

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(35 * scale);

            circlePaint = new Paint();
            circlePaint.setColor(Color.WHITE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(5 * scale);

        }
    }
}
