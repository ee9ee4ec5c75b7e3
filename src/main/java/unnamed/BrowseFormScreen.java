package unnamed;

/**
 * A screen that lists the fields of a jabber:x:data form received for browsing; its menu closes
 * it.
 */
public final class BrowseFormScreen extends MenuScreen
{
	public FieldTypes types;

	public Event event;

	public FormParser form = null;

	private LabelItem closeItem = new LabelItem(StringTable.getInstance().getString(1));

	public BrowseFormScreen(FieldTypes types, Event event)
	{
		super();
		this.types = types;
		this.event = event;
		this.setTitle(event != null ? event.getJid() : "");
		this.setPopup(new Form(""));
		this.popup.addMenuItem(this.closeItem);
	}

	/**
	 * Shows the form's instructions and its fields that are not hidden.
	 */
	public void setForm(FormParser form)
	{
		this.form = form;
		ChatFormScreen.listFields(this, form);
	}

	public void onMenuItemSelected(Item item)
	{
		if (item == this.closeItem)
		{
			Display.getInstance().close(this);
		}
	}
}
