/*
 * Vertical layout with a hue ring that fills the height, and a hidden row for the transparency
 * label and slider. The ring reports its angle through onAngleChange, which stores the colour's
 * RGB part; the slider position supplies the alpha; getColor joins the two. The listener hears
 * only changes made by the user.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydero.remot.ui.colorpicker.util.ColorUtil;
import com.cydero.remot.ui.colorpicker.view.ColorRingSelectionView;

/**
 * Color picker view: the hue ring of ui.colorpicker and, when enabled, a transparency slider
 * below it. Every change by the user is reported as one ARGB color.
 */
public class ColorPickerView extends LinearLayout implements ColorRingSelectionView.OnAngleChangedListener {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final ColorRingSelectionView ring;
    private final LinearLayout alphaRow;
    private final TextView alphaText;
    private final SeekBar alphaSlider;
    private OnColorChangedListener listener;
    /**
     * Holds only the low 24 bits (RGB), starting at red; the alpha comes from the slider alone.
     */
    private int rgb = Color.RED & 0xFFFFFF;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ring = new ColorRingSelectionView(context);
        ring.addOnAngleChangedListener(this);
        // Height 0 with weight 1 gives the ring all the height that the slider row does not take.
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        alphaRow = new LinearLayout(context);
        alphaRow.setGravity(Gravity.CENTER_VERTICAL);
        alphaText = new TextView(context);
        alphaSlider = new SeekBar(context);
        // The slider runs from opaque (left) to fully transparent (right).
        alphaSlider.setMax(255);
        alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user notify the listener; setting the progress from code does
                // not.
                if (fromUser) notifyColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alphaRow.addView(alphaText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        alphaRow.addView(alphaSlider, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // Hidden until setAlphaSliderVisible(true); while hidden, progress stays 0, so the colour
        // is opaque.
        alphaRow.setVisibility(GONE);
        addView(alphaRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaRow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAlphaSliderText(String text) {
        alphaText.setText(text);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The color shown now, with the slider's transparency. */
    public int getColor() {
        // Alpha is 255 minus the progress. Progress 0 on red gives 0xFFFF0000, progress 64 gives
        // alpha 0xBF, and progress 255 gives alpha 0.
        return ((255 - alphaSlider.getProgress()) << 24) | rgb;
    }

    @Override
    public void onAngleChange(float angle, boolean touched) {
        // The mask drops whatever alpha the ring's colour carries, so the slider alone sets the
        // transparency.
        rgb = ColorUtil.calculateColor(angle) & 0xFFFFFF;
        // Angle changes not made by touch still update rgb, but they do not notify the listener.
        if (touched) notifyColor();
    }

    private void notifyColor() {
        if (listener != null) listener.onColorChanged(getColor());
    }
}
