package com.cydero.remot.launch;

import com.cydero.remot.standin.backend.BackendServer;

import java.net.ServerSocket;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs {@link Launcher} under Robolectric, the app's host here, and
 * exits (Robolectric leaves its main thread running).
 */
public class Start {
    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BackendServer.launch(port);
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
