/*
 * Speaks XMPP over a socket on its own thread. run() opens the connection, sends the stream header
 * and login, then feeds the input to XmlParser, whose parse() calls startElement, characters,
 * endElement and error on the same thread. Those callbacks act as a small state machine: a
 * successful login asks for the roster, the roster result refills the RosterList, and each
 * presence sets one contact's status. Any failure goes through fail(), which clears running so the
 * loop stops after the current parse.
 */
package renvalia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import renvalia.xml.XmlAttribute;
import renvalia.xml.XmlHandler;
import renvalia.xml.XmlParser;

/**
 * One connection to the account's XMPP server: legacy login, then the roster and the presences,
 * which it puts on the RosterList. What goes wrong is told as an Alert over the roster, and ends
 * the session.
 */
public class Session implements XmlHandler, Runnable
{
    private Account account;
    private String password;
    private RosterList rosterList;
    private Display display;
    private OutputStream output;
    private boolean running = true;
    /**
     * True from the start of the roster result iq until its end, so only item tags inside it
     * become contacts.
     */
    private boolean inRoster = false;
    /**
     * The tag opened last, so that characters() knows a presence's show.
     */
    private String openTag = "";
    /**
     * The full jid from the presence being read, or null when its type tells no status, which
     * makes endElement skip it.
     */
    private String presenceFrom;
    private int presenceStatus;
    
    public Session(Account account, String password, RosterList rosterList, Display display)
    {
        this.account = account;
        this.password = password;
        this.rosterList = rosterList;
        this.display = display;
    }
    
    public void run()
    {
        StreamConnection connection = null;
        InputStream input = null;
        int atPos = account.jid.indexOf('@');
        String domain = account.jid.substring(atPos + 1);
        String server = account.hostFromJid ? domain : account.host;
        try {
            connection = (StreamConnection)Connector.open("socket://" + server + ":" + account.port);
            output = connection.openOutputStream();
            input = connection.openInputStream();
            XmlParser parser = new XmlParser(input, this);
            // One write carries the stream header and the login without waiting for the server's
            // header; the reply comes back as the iq with id auth.
            send("<?xml version='1.0'?><stream:stream to='" + domain + "' xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams'>"
                + "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>"
                + escape(account.jid.substring(0, atPos)) + "</username><password>" + escape(password)
                + "</password><resource>" + escape(account.resource) + "</resource></query></iq>");
            // A read failure reaches error(), which ends the loop.
            while (running)
                if (parser.parse() == 0)
                    Thread.sleep(100);
        } catch (Exception ex) {
            fail("Connection failed: " + ex.getMessage());
        } finally {
            // Closed in the order they were opened, so a null one means those after it are null too.
            try {
                connection.close();
                output.close();
                input.close();
            } catch (Exception ex) { }
        }
    }
    
    private void send(String xml)
    {
        try {
            output.write(xml.getBytes("UTF-8"));
            output.flush();
        } catch (IOException ex) {
            // A write failure stops the loop and shows the alert; the socket is closed when run()
            // leaves.
            fail("Connection failed: " + ex.getMessage());
        }
    }
    
    private void fail(String message)
    {
        running = false;
        // Giving setCurrent a next screen shows the alert, then returns to the roster list once it
        // is dismissed.
        display.setCurrent(new Alert("renvaLia", message, null, AlertType.ERROR), rosterList);
    }
    
    /**
     * Escapes the characters that XML text cannot hold as they are.
     */
    private static String escape(String text)
    {
        // Only & and < are replaced, which is enough for element text: "a<b&c" becomes
        // "a&lt;b&amp;c".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else
                sb.append(c);
        }
        return sb.toString();
    }
    
    private static String attribute(Vector attributes, String name)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            XmlAttribute attribute = (XmlAttribute)attributes.elementAt(i);
            if (attribute.getName().equals(name))
                return attribute.getValue();
        }
        return null;
    }
    
    public void startElement(String tagName, Vector attributes)
    {
        // Every start tag overwrites this and every end tag clears it, so text counts as a show
        // only when it sits straight inside that element.
        openTag = tagName;
        String type = attribute(attributes, "type");
        String id = attribute(attributes, "id");
        if (tagName.equals("iq") && "auth".equals(id))
        {
            // A result grants the login; any other type, such as error, ends the session.
            if ("result".equals(type))
                send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq><presence/>");
            else
                fail("Login failed");
        }
        else if (tagName.equals("iq") && "roster".equals(id) && "result".equals(type))
        {
            // The items come inside the query child, so inRoster stays set until the iq itself
            // ends.
            inRoster = true;
            rosterList.clear();
        }
        else if (tagName.equals("item") && inRoster)
        {
            rosterList.addContact(attribute(attributes, "name"), attribute(attributes, "jid"));
        }
        else if (tagName.equals("presence"))
        {
            // Only no type or unavailable tells a contact's presence; subscriptions and errors don't.
            presenceFrom = type == null || type.equals("unavailable")
                ? attribute(attributes, "from") : null;
            // The starting value for this presence; a show child may change it through
            // characters() before the end tag.
            presenceStatus = "unavailable".equals(type) ? RosterEntry.OFFLINE : RosterEntry.ONLINE;
        }
    }
    
    public void endElement(String tagName)
    {
        openTag = "";
        if (tagName.equals("iq") && inRoster)
        {
            inRoster = false;
            // The cache is written only once the whole roster has arrived, so an interrupted
            // roster is not cached.
            rosterList.refresh();
            if (account.cacheRoster)
                rosterList.saveRoster();
        }
        else if (tagName.equals("presence") && presenceFrom != null)
        {
            // The jid goes to setStatus as the server sent it, with its resource.
            rosterList.setStatus(presenceFrom, presenceStatus);
            rosterList.refresh();
        }
        else if (tagName.equals("stream:stream"))
            fail("Disconnected");
    }
    
    public void characters(String text)
    {
        // No show, or "chat", leaves ONLINE.
        if (openTag.equals("show"))
        {
            if (text.equals("away"))
                presenceStatus = RosterEntry.AWAY;
            else if (text.equals("xa"))
                presenceStatus = RosterEntry.XA;
            else if (text.equals("dnd"))
                presenceStatus = RosterEntry.DND;
        }
    }
    
    public void error(String description)
    {
        // Malformed input such as "<>" also arrives here and ends the session the same way.
        fail(description);
    }
}
