package unnamed;

/**
 * The field type names of a jabber:x:data form (XEP-0004).
 */
public final class FieldTypes
{
	private static FieldTypes instance = null;

	public String[] types = {"boolean", "fixed", "hidden", "jid-multi", "jid-single", "list-multi",
			"list-single", "text-multi", "text-private", "text-single"};

	public static synchronized FieldTypes getInstance()
	{
		if (instance == null)
		{
			instance = new FieldTypes();
		}
		return instance;
	}
}
