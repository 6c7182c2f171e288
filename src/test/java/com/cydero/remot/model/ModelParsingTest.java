/*
 * Checks how model objects read through ApiConnect's shared static Jackson mapper behave
 * afterwards, under Robolectric with a plain Application. A legacy macro keeps its steps' blasters
 * while it is read, but later passes a blaster set on it down to its steps. A stored wifi function
 * with no name sorts by the name its code gives. A stored element's frame keeps its other
 * coordinates when one of them moves. Each test calls ApiConnect.initMapper first because all of
 * them read through that mapper.
 */
package com.cydero.remot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.pojo.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelParsingTest {

    @Test
    public void legacyMacroFileKeepsEachStepsBlasterWhileJacksonReadsIt() throws Exception {
        ApiConnect.initMapper();
        // the steps come before the macro's own blaster: reading must not overwrite theirs
        String file = "{\"macros\":[{\"macro\":true,\"functionsMacro\":[{\"irBlasterId\":\"step\"},{\"irBlasterId\":\"step\"}],"
                + "\"irBlasterId\":\"macro\"}]}";
        MacroHolder holder = ApiConnect.mapper.readValue(file, MacroHolder.class);
        RemoteFunction macro = holder.getMacros().get(0);
        assertEquals(2, macro.getFunctionsMacro().size());
        assertEquals("step", macro.getFunctionsMacro().get(1).getIrBlasterId());
        // set by the app, the macro's blaster goes to its steps
        macro.setIrBlasterId("other");
        assertEquals("other", macro.getFunctionsMacro().get(0).getIrBlasterId());
    }

    @Test
    public void storedWifiFunctionWithoutNameSortsByTheNameItsCodeGives() throws Exception {
        ApiConnect.initMapper();
        RemoteFunction back = ApiConnect.mapper.readValue("{\"wifi\":true,\"code1\":\"KEY_BACK\",\"function\":null}", RemoteFunction.class);
        RemoteFunction play = ApiConnect.mapper.readValue("{\"wifi\":true,\"code1\":\"KEY_PLAY\",\"function\":null}", RemoteFunction.class);
        // With function null the two objects differ only in code1, so the order has to come from
        // names derived from the codes, and back sorts before play.
        assertTrue(back.compareTo(play) < 0);
    }

    @Test
    public void movingAStoredElementKeepsItsOtherCoordinates() throws Exception {
        ApiConnect.initMapper();
        Element el = ApiConnect.mapper.readValue("{\"frame\":\"3,4,6,4\"}", Element.class);
        el.setX(5);
        assertEquals("5,4,6,4", el.getFrame());
    }
}
