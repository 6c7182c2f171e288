/*
 * Shows a dialog in which the user picks a hue on a ring and reports colors to an
 * OnColorChangedListener. onCreateDialog inflates the layout and seeds the sample view with the
 * "color" argument. It then registers the sample view and this fragment for the ring's angle
 * changes and the sample view for its size changes, and turns the ring to the starting color. Each
 * user drag sends the computed color at once. Ok sends the sample's latest color, while Cancel,
 * Back and touch outside send the starting color. onStart styles the window and buttons once the
 * dialog exists, and onDismiss unregisters both angle listeners.
 */
package com.cydero.remot.ui.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.colorpicker.layout.RoundedLinearLayout;
import com.cydero.remot.ui.colorpicker.util.ColorUtil;
import com.cydero.remot.ui.colorpicker.view.ColorRingSelectionView;

public class ColorPickerFragment extends DialogFragment
        implements DialogInterface.OnClickListener, ColorRingSelectionView.OnAngleChangedListener {

    RoundedLinearLayout colorSample;
    ColorRingSelectionView colorSelector;
    OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    /**
     * With no listener set, every callback below is skipped, so the dialog still works but reports
     * nothing.
     */
    public void setColorChangedListener (OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive sends the sample's newColor, the last hue dragged to; negative sends oldColor,
        // the value given in the arguments.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (colorSample != null) {
                    if (listener != null) {
                        listener.onColorChanged(colorSample.getSelectedColor());
                    }
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (colorSample != null) {
                    if (listener != null) {
                        listener.onColorChanged(colorSample.getOldColor());
                    }
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back key or touch outside: send the starting color, as the negative button does.
        if (colorSample != null && listener != null) {
            listener.onColorChanged(colorSample.getOldColor());
        }
    }

    @Override
    public void onAngleChange(float newAngle, boolean fromUser) {
        // Angle changes not flagged as coming from the user are ignored, so the listener hears
        // only drags.
        if (fromUser) {
            int newColor = ColorUtil.calculateColor(newAngle);

            if (listener != null) {
                listener.onColorChanged(newColor);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs in onStart because the dialog and its buttons exist by then; the cast assumes the
        // background resource is a shape drawable.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.color_picker_back_rounded);
        GradientDrawable drawable = (GradientDrawable)window.getDecorView().getBackground();
        drawable.setColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());


        Button btnPositive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTypeface((BaseActivity.FONT_MEDIUM));
        btnPositive.setTextColor(ApplicationContext.getApplicationTheme().getButtonPopupPosColor());
        Button btnNegative = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTypeface((BaseActivity.FONT_MEDIUM));
        btnNegative.setTextColor(ApplicationContext.getApplicationTheme().getButtonPopupNegColor());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View inflated = null;
        // Reads the int under "color"; a bundle without that key gives 0, and a fragment with no
        // arguments bundle throws here.
        int color = getArguments().getInt("color");

        inflated = getActivity().getLayoutInflater().inflate(R.layout.color_picker, null);
        if (inflated != null) {
            inflated.setBackgroundResource(R.drawable.popup_back_rounded);
            final GradientDrawable d = (GradientDrawable)inflated.getBackground();
            d.setColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());
            colorSample = (RoundedLinearLayout) inflated.findViewById(R.id.color_intensity_frame);
            // setSelectedColor sets both old and new color, so this value is what Cancel later
            // restores.
            colorSample.setSelectedColor(color);
            colorSelector = (ColorRingSelectionView) inflated.findViewById(R.id.wheel_color);
            // The sample view receives angle changes to repaint its preview and size changes to
            // rescale its circle.
            colorSelector.addOnAngleChangedListener(colorSample);
            colorSelector.addOnAngleChangedListener(this);
            colorSelector.setElementResizeListener(colorSample);
            // colorToAngle gives the negated hue in radians, for example blue, hue 240, becomes
            // about -4.19.
            colorSelector.setAngle(ColorUtil.colorToAngle(color));
        }

        // Both buttons route to onClick above, which tells them apart by the which argument.
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton("Ok", this)
                .setNegativeButton("Cancel", this)
                .setView(inflated)
                .create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Clean up listeners registered in DialogFragment's view
        if (colorSelector != null && colorSample != null) {
            colorSelector.removeChangeListener(colorSample);
            colorSelector.removeChangeListener(this);
        }
    }
}
