/*
 * Holds a named, typed attribute with a value and text; the constructor sets only name and type.
 */
package unnamed;

public final class Attribute 
{
	public byte type;
	public String name;
	public String value;
	
	public Attribute(String name, byte type)
	{
		this.type = type;
		this.name = name;
	}

    public String text = "";
}
