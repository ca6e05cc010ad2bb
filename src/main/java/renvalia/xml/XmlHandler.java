package renvalia.xml;

import java.util.Vector;

/**
* Callback interface to catch XML tags as the parser finds them.
*/
public interface XmlHandler
{
    /**
     * attributes holds XmlAttribute objects and is reused by the parser. tagName is lowercase.
     */
    public void startElement(String tagName, Vector attributes);
    public void endElement(String tagName);
    public void characters(String text);

    /**
     * Called for unexpected characters and read failures.
     */
    public void error(String description);
}
