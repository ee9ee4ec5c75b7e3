package unnamed;

/**
 * A shared "MENU" label that StringTable.reload keeps in the current language.
 */
public final class Labels
{
    public static LabelItem shared = new LabelItem(Theme.menuLabel);
}
