package com.cydero.remot.launch;

import com.cydero.remot.standin.backend.BackendServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs {@link Launcher} under Robolectric, the app's host here, and
 * exits (Robolectric leaves its main thread running).
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // on 8765, Globals' port, where app.jvm.args (pom.xml) points samsung.logs.url and directv.channels.url
        BackendServer.launch();
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
