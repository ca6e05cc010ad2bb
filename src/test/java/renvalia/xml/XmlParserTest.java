/*
 * Feeds XmlParser bytes and records each handler call as text in events, so one string comparison
 * checks the whole sequence of callbacks.
 */
package renvalia.xml;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import org.junit.Test;

public class XmlParserTest implements XmlHandler
{
    private StringBuffer events = new StringBuffer();
    
    public void startElement(String tagName, Vector attributes)
    {
        events.append("<" + tagName);
        for (int i = 0; i < attributes.size(); i++)
        {
            XmlAttribute attribute = (XmlAttribute)attributes.elementAt(i);
            events.append(" " + attribute.getName() + "=" + attribute.getValue());
        }
        events.append(">");
    }
    
    public void endElement(String tagName)
    {
        events.append("</" + tagName + ">");
    }
    
    public void characters(String text)
    {
        events.append("[" + text + "]");
    }
    
    public void error(String description)
    {
        events.append("!error");
    }
    
    @Test
    public void handsTagsAttributesAndTextAcrossCalls() throws IOException
    {
        PipedInputStream input = new PipedInputStream();
        PipedOutputStream output = new PipedOutputStream(input);
        XmlParser parser = new XmlParser(input, this);
        output.write(("<?xml version='1.0'?><Stream:Stream xmlns:Stream=\"s\" id='a&amp;b'>"
            + "<Body>1 &lt; 2; 3 &gt; 0 &quot;&apos; caf").getBytes("ISO-8859-1"));
        // These two bytes are decoded as UTF-8 and join "caf" in the same text event.
        output.write(new byte[] { (byte)0xC3, (byte)0xA9 });
        output.write("</body><br/><ite".getBytes("ISO-8859-1"));
        // The first parse stops inside "<ite"; the second completes it as item, so the parser
        // keeps its state across calls.
        parser.parse();
        output.write("m jid='j'/>".getBytes("ISO-8859-1"));
        parser.parse();
        // Tag names come out lower case while attribute names stay as written, the five entities
        // are decoded in text and attributes, the xml declaration gives only a start event, and an
        // empty tag gives both events.
        assertEquals("<xml version=1.0><stream:stream xmlns:Stream=s id=a&b><body>[1 < 2; 3 > 0 \"' caf\u00e9]"
            + "</body><br></br><item jid=j></item>", events.toString());
    }
    
    @Test
    public void reportsUnexpectedCharsAndReadFailures()
    {
        // A '>' where a tag name should begin is reported through error() once.
        new XmlParser(new java.io.ByteArrayInputStream("<>".getBytes()), this).parse();
        assertEquals("!error", events.toString());
        InputStream broken = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("broken");
            }
            
            public int available()
            {
                return 1;
            }
        };
        // available() reports a byte, so parse() reads, and the IOException comes back as -1 plus
        // one error() call.
        assertEquals(-1, new XmlParser(broken, this).parse());
        assertEquals("!error!error", events.toString());
    }
}
