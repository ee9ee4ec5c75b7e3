package unnamed;

import java.util.Vector;

/**
 * A parsed jabber:x:data form: its type, title, instructions and its fields as FormFields.
 */
public final class FormParser
{
	/** form, submit, cancel or result. */
	public String type;

	public String title = "";

	public String instructions = "";

	public Vector fields = new Vector();

	public FormParser(XmlElement x)
	{
		this.type = x.getAttribute("type");
		XmlElement[] children = x.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			XmlElement child = children[i];
			if ("title".equals(child.name))
			{
				this.title = child.getText();
			}
			else if ("instructions".equals(child.name))
			{
				this.instructions = this.instructions.length() == 0 ? child.getText() : this.instructions + "\n" + child.getText();
			}
			else if ("field".equals(child.name))
			{
				this.fields.addElement(new FormField(FieldTypes.getInstance(), child));
			}
		}
	}
}
