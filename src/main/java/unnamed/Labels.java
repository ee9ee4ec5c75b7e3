package unnamed;

/**
 * A shared "MENU" label that StringTable.reload keeps in the current language.
 */
public final class Labels
{
    public static Item2 shared = new Item2(Theme.menuLabel);
}
