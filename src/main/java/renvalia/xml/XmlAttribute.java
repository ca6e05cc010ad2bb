/*
 * Holds one attribute's name and value; the constructor stores copies of both strings, and
 * XmlParser passes these objects in a Vector to startElement.
 */
package renvalia.xml;

public class XmlAttribute
{
    private String name;
    private String value;

    public XmlAttribute(String name, String value)
    {
        this.name = new String(name);
        this.value = new String(value);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
