package unnamed;

/**
 * Told when the user changed the value of a check box, slider or list.
 */
public interface ChangeListener
{
    void onItemChanged(Item item);
}
