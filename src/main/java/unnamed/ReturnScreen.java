package unnamed;

/**
 * Screen that returns to the chat screen when its back item is selected.
 */
public final class ReturnScreen extends MenuScreen
{
    private final ChatScreen screen;

    public ReturnScreen(ChatScreen screen)
    {
        this.screen = screen;
    }
    /**
     * Only the back item of the chat screen acts. This screen is pushed before the chat screen is
     * shown.
     */
    public final void onMenuItemSelected(Item item)
    {
        if (item == screen.backItem)
        {
            Display.getInstance().close(this);
            Display.getInstance().show(screen, true);
        }
    }
}
