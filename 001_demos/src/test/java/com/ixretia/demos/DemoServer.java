package com.ixretia.demos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Starts the demos' server once for the tests, as its main does, and captures what a run prints. */
public final class DemoServer {

    private static boolean started;

    private DemoServer() {
    }

    public static synchronized void start() throws Exception {
        System.setProperty("wasp.config.include", DemoProperties.getProperty("demo.home") + "/config/client.xml");
        if (!started) {
            Class.forName("stubs.server.SoapServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {DemoProperties.getProperty("demo.home") + "/config/server.xml"});
            started = true;
        }
    }

    public interface Run {
        void run() throws Exception;
    }

    /** What run prints on System.out and System.err. */
    public static String printed(Run run) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            run.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }
}
