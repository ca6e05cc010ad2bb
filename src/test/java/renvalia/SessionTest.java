/*
 * Runs Session against a live server and watches it through a RosterList whose setStatus also
 * records each change as "bare jid=status " in statuses. waitFor polls that text for up to five
 * seconds. A second login made by hand over a raw socket changes a contact's presence while the
 * session runs.
 */
package renvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the project's prosody on 127.0.0.1 port 5222 (xmpp/start).
 */
public class SessionTest
{
    private StringBuffer statuses = new StringBuffer();
    private RosterList roster;
    private Display display;
    
    @Before
    public void phone()
    {
        Phone.start();
        roster = new RosterList()
        {
            public void setStatus(String jid, int status)
            {
                super.setStatus(jid, status);
                statuses.append(RosterEntry.stripResource(jid) + "=" + status + " ");
            }
        };
        // A MIDlet that was never started still gives a Display for the alerts.
        display = Display.getDisplay(new Renvalia());
    }
    
    private Session alice(String password)
    {
        // After Phone.start() the rest is the default account: host from the jid, port 5222 and
        // roster cache on, so the session dials localhost and caches the roster.
        Account account = new Account();
        account.jid = "alice@localhost";
        return new Session(account, password, roster, display);
    }
    
    private void waitFor(String status) throws InterruptedException
    {
        for (int i = 0; i < 100 && statuses.toString().indexOf(status) < 0; i++)
            Thread.sleep(50);
        assertTrue(statuses.toString().indexOf(status) >= 0);
    }
    
    @Test(timeout = 10000)
    public void rosterArrivesThenPresenceMovesBobUp() throws Exception
    {
        RosterList old = new RosterList();
        String[] names = { "a", "b", "c", "d" };
        for (int i = 0; i < names.length; i++)
            old.addContact(names[i], names[i] + "@old");
        // A cache of four other contacts, which the session must replace.
        old.saveRoster();
        new Thread(alice("alice")).start();
        // The server sends each contact's unavailable presence after the roster.
        waitFor("ann@localhost=0");
        waitFor("bob@localhost=0");
        waitFor("carol@localhost=0");
        assertEquals("Ann", roster.getString(0));
        // A contact with no name is listed by its jid.
        assertEquals("carol@localhost", roster.getString(2));
        RosterList cached = new RosterList();
        cached.loadRoster();
        // Three entries show the cache was rewritten with the server's roster.
        assertEquals(3, cached.size());
        
        Socket bob = new Socket("127.0.0.1", 5222);
        OutputStream out = bob.getOutputStream();
        out.write(("<stream:stream to='localhost' xmlns='jabber:client' "
            + "xmlns:stream='http://etherx.jabber.org/streams'><iq type='set' id='auth'>"
            + "<query xmlns='jabber:iq:auth'><username>bob</username><password>bob</password>"
            + "<resource>test</resource></query></iq><presence><show>away</show></presence>").getBytes());
        out.flush();
        // Bob's away presence reaches Alice's session, which moves him ahead of the offline
        // contacts.
        waitFor("bob@localhost=" + RosterEntry.AWAY);
        bob.close();
        assertEquals("Bob", roster.getString(0));
    }
    
    @Test(timeout = 10000)
    public void wrongPasswordIsToldAndGivesNoRoster() throws Exception
    {
        // Called on the test thread, run() returns once login fails, so the alert can be checked
        // straight away.
        alice("wrong").run();
        assertEquals("Login failed", ((Alert)RenvaliaTest.shown(display, Alert.class)).getString());
        // A failed login never asks for the roster, so none arrives.
        assertEquals(0, roster.size());
    }
}
