/*
 * Holds the form's context (types, event, extra) and the parsed form. setForm rebuilds the list
 * through the static listFields, which BrowseFormScreen also uses. Each row keeps its FormField in
 * data. The popup's one entry closes the screen.
 */
package unnamed;

/**
 * A screen that lists the fields of a jabber:x:data form (label and value per row); its menu
 * closes it.
 */
public final class ChatFormScreen extends MenuScreen
{
	public FieldTypes types;

	public Event event;

	public int extra;

	public FormParser form = null;

	private LabelItem closeItem = new LabelItem(StringTable.getInstance().getString(1));

	public ChatFormScreen(FieldTypes types, Event event, int extra)
	{
		super();
		this.types = types;
		this.event = event;
		this.extra = extra;
		// The title starts as the event's JID, or as empty text without an event; listFields
		// replaces it when the form has a title.
		this.setTitle(event != null ? event.getJid() : "");
		this.setPopup(new Form(""));
		this.popup.addMenuItem(this.closeItem);
	}

	/**
	 * Shows the form: its instructions, then one row per field that is not hidden.
	 */
	public void setForm(FormParser form)
	{
		this.form = form;
		listFields(this, form);
	}

	static void listFields(MenuScreen screen, FormParser form)
	{
		// Clearing first means a repeated call replaces the rows instead of adding to them; form
		// and its fields list must not be null.
		screen.clearItems();
		if (form.title != null && form.title.length() > 0)
		{
			screen.setTitle(form.title);
		}
		if (form.instructions != null && form.instructions.length() > 0)
		{
			LabelItem instructions = new LabelItem(form.instructions);
			instructions.selectable = false;
			instructions.setWrap(true, -1);
			screen.addMenuItem(instructions);
		}
		for (int i = 0; i < form.fields.size(); i++)
		{
			FormField field = (FormField) form.fields.elementAt(i);
			if ("hidden".equals(field.type))
			{
				continue;
			}
			String value = field.value == null ? "" : field.value;
			// The label falls back to the variable name, then to empty text.
			String label = field.label != null ? field.label : (field.variable != null ? field.variable : "");
			// Fixed fields show only their value; others read like "Name *: Bob", where the star
			// marks a required field.
			String text = "fixed".equals(field.type) ? value : label + (field.required ? " *" : "") + ": " + value;
			LabelItem row = new LabelItem(text);
			row.setWrap(true, -1);
			row.data = field;
			screen.addMenuItem(row);
		}
		screen.requestRepaint();
	}

	public void onMenuItemSelected(Item item)
	{
		if (item == this.closeItem)
		{
			Display.getInstance().close(this);
		}
	}
}
