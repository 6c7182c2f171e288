package com.cydero.remot.controller;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandParserTest {

    private static Item item(Remote r, String function) {
        Item i = new Item();
        i.setFunction(function);
        r.getItems().add(i);
        return i;
    }

    @Test
    public void spokenCommandFindsTheButtonByNameOrSynonym() {
        Remote tv = new Remote();
        Item volUp = item(tv, "VOL +");
        Item power = item(tv, "POWER");
        Item powerOff = item(tv, "Power Off");
        Item mute = item(tv, "<img src=\"button_icon_mute\">");
        CommandParser parser = new CommandParser(RuntimeEnvironment.getApplication());

        assertSame(volUp, parser.findItem(tv, "louder"));
        assertSame(volUp, parser.findItem(tv, "Volume Up!"));
        assertSame(power, parser.findItem(tv, "please turn on"));
        // a button named as said wins over a synonym
        assertSame(powerOff, parser.findItem(tv, "power off"));
        assertSame(mute, parser.findItem(tv, "mute"));
        assertNull(parser.findItem(tv, "channel up"));
    }
}
