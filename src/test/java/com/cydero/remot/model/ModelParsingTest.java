package com.cydero.remot.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.controller.ApiConnect;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelParsingTest {

    @Test
    public void modelSearchReplyParsesIntoModels() throws Exception {
        ApiConnect.initMapper();
        String reply = "[{\"id\":\"4711\",\"brand\":\"Acme\",\"model\":\"TV-100\",\"type\":\"TV\",\"version\":70,"
                + "\"repeatCount\":2,\"percentage\":85,\"unknown\":true}]";
        ArrayList<Model> models = ApiConnect.mapper.readValue(reply, new TypeReference<ArrayList<Model>>() {
        });
        assertEquals(1, models.size());
        Model m = models.get(0);
        assertEquals("4711", m.getId());
        assertEquals("Acme", m.getBrand());
        assertEquals("TV-100", m.getModel());
        assertEquals("70", m.getVersion());
        assertEquals(2, m.getRepeatCount());
        assertEquals(85, m.getPercentage());
    }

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
}
