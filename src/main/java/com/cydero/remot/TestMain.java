/*
 * Standalone main that writes one error-level entry through Android's Log, then iterates an empty
 * Gson JsonObject, so the loop body never runs.
 */
package com.cydero.remot;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.Iterator;

public class TestMain {
    public static void main(String[] args) throws Exception {
        String s = "lalala";
        Log.e("#"+s, "$$$$$$$$$$$$$$$$$$");

        JsonObject jsonObj = new JsonObject();
        Iterator it = jsonObj.entrySet().iterator();
        while (it.hasNext()) {
            it.next();
        }

    }


}
