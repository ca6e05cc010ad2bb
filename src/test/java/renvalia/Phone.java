package renvalia;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator once in the tests' JVM: lcdui, sockets and an in-memory record store. Each
 * call deletes the stored account, so that a test begins with the default one.
 */
public class Phone
{
    private static boolean started;
    
    public static synchronized void start()
    {
        if (!started)
            Headless.main(new String[0]);
        started = true;
        try {
            RecordStore.deleteRecordStore("account");
        } catch (Exception ex) { }
    }
}
