package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void resourcesCompiledByAaptResolveThroughR() {
        assertEquals("Remote", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(R.string.app_name, com.cydero.remo.R.string.app_name);
    }

    @Test
    public void formattedStringsTakeTheirCallersArgumentsInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        // DisplaySingleMacroFragment passes the function, then the macro
        assertEquals("Delete Power from the macro Evening?",
                app.getString(R.string.macro_delete_function, "Power", "Evening"));
        // RemotesOtherOptionsHandler passes the remote's name
        assertEquals("Delete the remote TV?", app.getString(R.string.list_remotes_delete, "TV"));
    }

    @Test
    public void drawablesHaveTheKindTheirCallersNeed() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // ButtonColorUtils decodes it with BitmapFactory, which needs an image file
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.button_cancel));
        // PopupBuilder casts the popup background to GradientDrawable to colour it
        assertTrue(res.getDrawable(R.drawable.popup_back_rounded, null) instanceof GradientDrawable);
    }

    @Test
    public void colorRingSelectionAttributesSitAtTheIndexesTheViewsRead() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ring_animation_duration, "2.0")
                .addAttribute(R.attr.ring_show_center_old_color, "true")
                .build();
        TypedArray a = RuntimeEnvironment.getApplication()
                .obtainStyledAttributes(attrs, R.styleable.ColorRingSelection, 0, 0);
        // RingSelectionView reads a.getFloat(5, ..), RoundedLinearLayout a.getBoolean(6, ..)
        assertEquals(2.0f, a.getFloat(5, 0.5f), 0f);
        assertTrue(a.getBoolean(6, false));
        a.recycle();
    }
}
