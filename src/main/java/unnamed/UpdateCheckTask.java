package unnamed;

import javax.microedition.lcdui.AlertType;

public final class UpdateCheckTask
    implements Runnable
{
    private final AddContactScreen owner;

    public UpdateCheckTask(AddContactScreen form)
    {
        this.owner = form;
    }

    public final void run()
    {
        // The result is read before finishCheck runs. It must not be null, or the equals calls
        // below throw.
        String result = Settings.getInstance().getResult();
        AddContactScreen.finishCheck(this.owner);

        ItemContainer container = (ItemContainer)this.owner;
        if (container.contains(this.owner.item))
        {
            container.add((Displayable2)this.owner.item);
            this.owner.item.setValue(AddContactScreen.buildValue(this.owner));
            ((BaseScreen)this.owner).refresh();
        }

        // Results are matched by exact text, including the UPFATE spelling. Any other value shows
        // nothing.
        if (result.equals("JSON_ERROR"))
        {
            // lastResult is left unchanged here, unlike the three branches below.
            Displays.show(
                    AlertType.ERROR,
                    AddContactScreen.getStrings().getString(35),
                    AddContactScreen.getStrings().getString(7));
            return;
        }
        if (result.equals("NETWORK_ERROR"))
        {
            // lastResult is recorded before the alert appears, so the owner can tell which outcome
            // was shown.
            this.owner.lastResult = "NETWORK_ERROR";
            Displays.show(
                    AlertType.ERROR,
                    AddContactScreen.getStrings().getString(35),
                    AddContactScreen.getStrings().getString(3),
                    AddContactScreen.getStrings().getString(6),
                    "",
                    17);
            return;
        }
        // The optional and mandatory update alerts differ only in the first button label.
        if (result.equals("NON_MANDATORY_UPFATE"))
        {
            this.owner.lastResult = "NON_MANDATORY_UPFATE";
            Displays.show(
                    AlertType.WARNING,
                    Settings.getInstance().title,
                    Settings.getInstance().message,
                    AddContactScreen.getStrings().getString(13),
                    AddContactScreen.getStrings().getString(79),
                    20
                    );
            return;
        }
        if (result.equals("MANDATORY_UPFATE"))
        {
            this.owner.lastResult = "MANDATORY_UPFATE";
            Displays.show(
                    AlertType.WARNING,
                    Settings.getInstance().title,
                    Settings.getInstance().message,
                    AddContactScreen.getStrings().getString(6),
                    AddContactScreen.getStrings().getString(79),
                    20
                    );
            return;
        }
    }
}
