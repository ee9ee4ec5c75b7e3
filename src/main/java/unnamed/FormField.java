/*
 * Builds one data-form field from an XML element by reading its var, label and type attributes and
 * then scanning its children for a description, a required flag, values and options. The type
 * stays "text-single" unless the type attribute exactly matches one of the names in the given
 * FieldTypes list.
 */
package unnamed;

import java.util.Vector;

public final class FormField
{
	public String type;
	public String label;
	public String variable;
	public String value;
	public Vector options;
	public boolean required;
	public String description;
	
	public FormField(FieldTypes fieldType, XmlElement element)
	{
		XmlElement formElement = element.getChild(Session.FORM_NAMESPACE, Session.FORM_ELEMENT);
		if (formElement != null)
		{
			new FormParser(formElement);
		}
		// Each entry is a two-element String array from parseOptions, kept in document order.
		this.options = new Vector();
		this.type = "text-single";
		this.variable = element.getAttribute("var");
		String typeName = element.getAttribute("type");
		this.label = element.getAttribute("label");
		for (int i = 0; i < fieldType.types.length; i++)
		{
			if (fieldType.types[i].equals(typeName))
			{
				this.type = fieldType.types[i];
				break;
			}
		}
		XmlElement[] elements = element.getChildren();
		for (int i = 0; i < elements.length; i++)
		{
			XmlElement e = elements[i];
			if ("desc".equals(e.name))
			{
				this.description = e.getText();
			}
			else if ("required".equals(e.name))
			{
				this.required = true;
			}
			else if ("value".equals(e.name))
			{
				// Repeated value children are joined with newlines, e.g. values "a" then "b" give
				// "a\nb".
				if (this.value == null)
					this.value = e.getText();
				else
					this.value = this.value + "\n" + e.getText();
			}
			else if ("option".equals(e.name))
				this.options.addElement(parseOptions(e));
		}
	}
	
	/**
	 * Returns {value, label}; the value stays null without a "jabber:x:data" value child, and the
	 * label falls back to that value when the label attribute is missing.
	 */
	private static String[] parseOptions(XmlElement element)
	{
		String[] res = new String[2];
		XmlElement optionValueElement;
		if ((optionValueElement = element.getChild("jabber:x:data", "value")) != null )
			res[0] = optionValueElement.getText();
		String option;
		if ((option = element.getAttribute("label"))!=null)
			res[1] = option;
		else
			res[1] = res[0];
		return res;
	}
	
}
