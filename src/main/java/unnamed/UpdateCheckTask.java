/*
 * Runs once an update check has finished: it ends the login screen's check state, refreshes the
 * version item if the screen still holds it, then shows an alert chosen by the result string from
 * Account.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class UpdateCheckTask
    implements Runnable
{
    private final LoginScreen owner;

    public UpdateCheckTask(LoginScreen form)
    {
        this.owner = form;
    }

    public final void run()
    {
        // The result is read before finishCheck runs, and every alert branch below tests this
        // local copy.
        String result = Account.getInstance().getResult();
        LoginScreen.finishCheck(this.owner);

        ItemListener container = this.owner;
        // The version text is refreshed only while the item is still part of the screen; otherwise
        // the screen is left untouched.
        if (container.containsItem(this.owner.versionItem))
        {
            container.onChildFocused(this.owner.versionItem);
            this.owner.versionItem.setText(LoginScreen.buildVersionText(this.owner));
            this.owner.requestRepaint();
        }

        // Results are compared by exact text, so these spellings must match what getResult
        // returns; any other value shows no alert and leaves lastResult unchanged.
        if (result.equals("JSON_ERROR"))
        {
            // A JSON error shows an alert but does not change lastResult.
            Display.showAlert(
                    AlertType.ERROR,
                    StringTable.getInstance().getString(35),
                    StringTable.getInstance().getString(7));
            return;
        }
        if (result.equals("NETWORK_ERROR"))
        {
            this.owner.lastResult = "NETWORK_ERROR";
            Display.showAlert(
                    AlertType.ERROR,
                    StringTable.getInstance().getString(35),
                    StringTable.getInstance().getString(3),
                    StringTable.getInstance().getString(6),
                    "",
                    17);
            return;
        }
        if (result.equals("NON_MANDATORY_UPFATE"))
        {
            this.owner.lastResult = "NON_MANDATORY_UPFATE";
            Display.showAlert(
                    AlertType.WARNING,
                    Account.getInstance().title,
                    Account.getInstance().message,
                    StringTable.getInstance().getString(13),
                    StringTable.getInstance().getString(79),
                    20
                    );
            return;
        }
        if (result.equals("MANDATORY_UPFATE"))
        {
            this.owner.lastResult = "MANDATORY_UPFATE";
            // This is the same alert as the optional update, except that string 6 replaces string
            // 13.
            Display.showAlert(
                    AlertType.WARNING,
                    Account.getInstance().title,
                    Account.getInstance().message,
                    StringTable.getInstance().getString(6),
                    StringTable.getInstance().getString(79),
                    20
                    );
            return;
        }
    }
}
