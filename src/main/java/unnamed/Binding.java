/*
 * Pairs a horizontal layout with a vector of items. Static accessors read and replace the two
 * fields, and getFirstItem returns the first child of the layout's first child, which must be a
 * Layout holding an Item.
 */
package unnamed;

import java.util.Vector;

public final class Binding 
{
	private HorizontalLayout source;
	private Vector items;
	
	public Binding (ExpandableList list, HorizontalLayout source)
	{		
		this.source = source;
	}
	
	public final Item getFirstItem ()
	{
		return (Item) (((Layout)this.source.children[0]).children[0]);
	}

	public static Vector setItems (Binding binding, Vector items)
	{
		binding.items = items;
		return items;
	}

	public static HorizontalLayout getSource (Binding binding)
	{
		return binding.source;
	}

	public static Vector getItems (Binding binding)
	{
		return binding.items;
	}
}
