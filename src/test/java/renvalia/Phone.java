package renvalia;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator once in the tests' JVM: lcdui, sockets and an in-memory record store.
 */
public class Phone
{
    private static boolean started;
    
    public static synchronized void start()
    {
        if (!started)
            Headless.main(new String[0]);
        started = true;
    }
}
