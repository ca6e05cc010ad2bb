/*
 * Parses XML one byte at a time. parse() reads the bytes that are available and passes each to
 * feed(), a state machine whose current tag, attribute and text live in fields. Because that state
 * is kept between calls, parse() can be called again as more bytes arrive and carries on mid-tag.
 * Text is gathered until the next '<' and reported through characters(), and tags go to
 * startElement and endElement once their '>' is read. Text and attribute values pass through
 * decodeEntities, which rebuilds UTF-8 characters from raw bytes and replaces the five named
 * entities.
 */
package renvalia.xml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* Minimal streaming XML parser that reports tags, attributes and text
* to an XmlHandler as they are read.
*/
public class XmlParser
{
    private static final int STATE_TEXT = 0;
    private static final int STATE_TAG_OPEN = 1;
    private static final int STATE_TAG_NAME = 2;
    private static final int STATE_ATTR_SPACE = 3;
    private static final int STATE_ATTR_NAME = 4;
    private static final int STATE_ATTR_SKIP = 5;
    private static final int STATE_ATTR_EQUALS = 6;
    private static final int STATE_ATTR_DQ = 7;
    private static final int STATE_ATTR_SQ = 8;
    private static final int STATE_RESERVED = 9;
    private static final int STATE_CLOSE_TAG = 10;

    private DataInputStream input;
    private XmlHandler handler;

    private int state = STATE_TEXT;
    private String text = "";
    private String tagName = "";
    private boolean closing = false;
    private boolean selfClosing = false;
    private String attrName = "";
    private String attrValue = "";
    /**
     * The same Vector goes to every startElement call and is emptied at the next '<', so a handler
     * must copy anything it keeps.
     */
    private Vector attributes = new Vector();

    public XmlParser(InputStream input, XmlHandler handler)
    {
        this.input = new DataInputStream(input);
        this.handler = handler;
    }

    /**
     * Returns the count of bytes fed, or -1 after an IOException. Reading stops when available()
     * reports nothing buffered, or at a zero byte or end of stream, where read() gives a value not
     * above 0. Text read so far waits in text until a later call sees its '<'.
     */
    public int parse()
    {
        int result = 0;
        try
        {
            while (input.available() > 0)
            {
                int b = input.read();
                if (b > 0)
                {
                    feed((char)b);
                    result++;
                }
                else
                    break;
            }
        }
        catch (IOException ex)
        {
            handler.error(ex.getMessage());
            result = -1;
        }
        return result;
    }

    private void unexpectedChar(char c)
    {
        // Reports the problem but leaves state as it is, so parsing goes on with the next byte.
        handler.error("char '" + c + "', state " + state);
    }

    private void flushText()
    {
        // Any non-empty run is reported, including one made only of whitespace.
        if (text.length() > 0)
            handler.characters(decodeEntities(text));
        text = "";
    }

    private void finishTag()
    {
        // Tag names are lowercased before they are reported, so "<Message>" arrives as "message".
        tagName = tagName.toLowerCase();
        // E.g. "<a x='1'/>" ends here with selfClosing set and reports startElement("a", [x=1])
        // and then endElement("a").
        if (selfClosing)
        {
            handler.startElement(tagName, attributes);
            handler.endElement(tagName);
        }
        else if (closing)
            handler.endElement(tagName);
        else
            handler.startElement(tagName, attributes);
        state = STATE_TEXT;
    }

    private void addAttribute()
    {
        // The name stays raw; only the value is decoded.
        attributes.addElement(new XmlAttribute(attrName, decodeEntities(attrValue)));
    }

    private void feed(char c)
    {
        switch (state)
        {
        case STATE_TEXT:
            if (c == '<')
            {
                // The tag's fields are reset and pending text is flushed before the tag is read,
                // so the handler sees text and tags in document order.
                state = STATE_TAG_OPEN;
                closing = false;
                selfClosing = false;
                tagName = "";
                attributes.removeAllElements();
                flushText();
            }
            else
                text += c;
            break;
        case STATE_TAG_OPEN:
            // Only a '/' directly after '<' marks a closing tag.
            if (c == '/' && !closing)
                closing = true;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
                tagName = String.valueOf(c);
                state = STATE_TAG_NAME;
            }
            else if (c != '?') // skip <?xml...?>
                unexpectedChar(c);
            break;
        case STATE_TAG_NAME:
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ':' || c == '_')
                tagName += c;
            else if (c == '/')
            {
                selfClosing = true;
                state = STATE_CLOSE_TAG;
            }
            else if (c == '>')
            {
                finishTag();
                state = STATE_TEXT;
            }
            else
                state = STATE_ATTR_SPACE;
            break;
        // Characters that match none of the branches, such as spaces between attributes, are
        // skipped.
        case STATE_ATTR_SPACE:
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ':' || c == '_')
            {
                attrName = String.valueOf(c);
                state = STATE_ATTR_NAME;
            }
            else if (c == '/')
            {
                selfClosing = true;
                state = STATE_CLOSE_TAG;
            }
            else if (c == '>')
            {
                finishTag();
                state = STATE_TEXT;
            }
            break;
        case STATE_ATTR_NAME:
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ':' || c == '_')
                attrName += c;
            else if (c == '=')
                state = STATE_ATTR_EQUALS;
            else
                state = STATE_ATTR_SKIP;
            break;
        case STATE_ATTR_SKIP:
            if (c == '=')
                state = STATE_ATTR_EQUALS;
            break;
        case STATE_ATTR_EQUALS:
            // A value may use either quote, and the other quote can then appear inside it.
            if (c == '"')
            {
                attrValue = "";
                state = STATE_ATTR_DQ;
            }
            else if (c == '\'')
            {
                attrValue = "";
                state = STATE_ATTR_SQ;
            }
            else if (c == '/')
            {
                selfClosing = false;
                state = STATE_CLOSE_TAG;
            }
            else if (c == '?') // skip <?xml...?>
                state = STATE_CLOSE_TAG;
            else if (c == '>')
            {
                finishTag();
                state = STATE_TEXT;
            }
            else
                unexpectedChar(c);
            break;
        case STATE_ATTR_DQ:
            if (c == '"')
            {
                // An attribute is added only when its closing quote is read, so a name with no
                // quoted value is never added.
                addAttribute();
                state = STATE_ATTR_SPACE;
            }
            else
                attrValue += c;
            break;
        case STATE_ATTR_SQ:
            if (c == '\'')
            {
                addAttribute();
                state = STATE_ATTR_SPACE;
            }
            else
                attrValue += c;
            break;
        case STATE_CLOSE_TAG:
            if (c == '>')
            {
                finishTag();
                state = STATE_TEXT;
            }
            else
                unexpectedChar(c);
            break;
        case STATE_RESERVED:
        }
    }

    private String decodeEntities(String text)
    {
        // Each char of the input is one raw byte from parse(), so a multi-byte UTF-8 character
        // arrives split and is reassembled here before entities are handled.
        StringBuffer sb = new StringBuffer();
        StringBuffer entity = new StringBuffer();
        boolean inEntity = false;
        int utfBytesRemaining = 0;
        int ucsValue = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // r stays 0 while a multi-byte character is incomplete, and those bytes add nothing
            // yet.
            char r = 0;
            // E.g. é arrives as 0xC3 0xA9: the lead byte leaves ucsValue 0x03 with one byte to go,
            // and 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            if ((c & 0xC0) == 0x80) // UTF-8 continuation byte
            {
                ucsValue = ucsValue << 6 | c & 0x3F;
                utfBytesRemaining--;
                if (utfBytesRemaining == 0)
                    r = (char)ucsValue;
            }
            else if ((c & 0x80) == 0x00) // simple ASCII
                r = c;
            else if ((c & 0xE0) == 0xC0) // UTF-8 leading 2 bytes
            {
                ucsValue = c & 0x1F;
                utfBytesRemaining = 1;
            }
            else if ((c & 0xF0) == 0xE0) // UTF-8 leading 3 bytes
            {
                ucsValue = c & 0x0F;
                utfBytesRemaining = 2;
            }
            else if ((c & 0xF8) == 0xF0) // UTF-8 leading 4 bytes
            {
                ucsValue = c & 0x07;
                utfBytesRemaining = 3;
            }
            else if ((c & 0xFC) == 0xF8) // UTF-8 leading 5 bytes
            {
                ucsValue = c & 0x03;
                utfBytesRemaining = 4;
            }
            else // UTF-8 leading 6 bytes
            {
                ucsValue = c & 0x01;
                utfBytesRemaining = 5;
            }

            if (r != 0)
            {
                // Characters between '&' and ';' gather in entity, so "a&lt;b" gives "a<b". Only
                // lt, gt, quot, amp and apos are known, and any other entity, numeric ones
                // included, becomes '?'.
                if (r == '&')
                    inEntity = true;
                else if (r == ';' && inEntity)
                {
                    inEntity = false;
                    if (entity.toString().equals("lt"))
                        sb.append('<');
                    else if (entity.toString().equals("gt"))
                        sb.append('>');
                    else if (entity.toString().equals("quot"))
                        sb.append('"');
                    else if (entity.toString().equals("amp"))
                        sb.append('&');
                    else if (entity.toString().equals("apos"))
                        sb.append('\'');
                    else
                        sb.append('?');
                    // Cleared so that the next entity starts empty.
                    entity.delete(0, entity.length());
                }
                else if (inEntity)
                    entity.append(r);
                else
                    sb.append(r);
            }
        }
        return sb.toString();
    }
}
