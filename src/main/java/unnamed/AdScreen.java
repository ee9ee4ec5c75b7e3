/*
 * Singleton screen that shows one ad canvas as its only menu item, plus a popup holding a close
 * entry. Choosing the canvas can open the ad's click URL and exit the app. Choosing close returns
 * to the roster screen. The string table and close label are static and are set in the static
 * initializer, because the private constructor reads both.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import msonar.SMidlet;

public final class AdScreen extends MenuScreen
{

    private static StringTable strings;
    private static LabelItem closeItem;
    /**
     * Ad canvas sized to the screen width minus the theme margin. It is the item that
     * onMenuItemCommand compares against.
     */
    public AdCanvas adCanvas = AdCanvas.getInstance(Display.getInstance().getWidth() - Theme.margin);
    private static AdScreen instance;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static AdScreen getInstance()
    {
        if(instance == null)
            instance = new AdScreen();
        return instance;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void onMenuItemCommand(Item menuItem)
    {
        // The ad link opens only when ad mode is not "NONE" and there is an interstitial. The app
        // quits after opening it.
        if(menuItem == adCanvas && !Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial())
        {
            try
            {
                SMidlet.instance.openUrl(adCanvas.adView.clickUrl);
                SMidlet.exit();
            }
            catch(Exception e)
            {
            }
            // Runs once the try block completes or its exception has been dropped, and restarts ad
            // rotation on the canvas.
            adCanvas.restartAds();
        }
    }

    public final boolean handleKey(int key)
    {
        String s1 = (new StringBuffer()).append("AdScreen keyPressed ").append(key).toString();
        int action1 = Display.getInstance().getGameAction(key);
        String s2 = (new StringBuffer()).append("AdScreen getGameAction ").append(action1).toString();
        return super.handleKey(key);
    }

    private AdScreen()
    {
        new Command(strings.getString(20), 2, 1);
        setTitle(AppStrings.appName);
        addMenuItem(adCanvas);
        focusItem(adCanvas);
        setPopup(new Form(""));
        super.popup.addMenuItem(closeItem);
    }

    /**
     * Only the close label reacts here. The roster is shown first, and then this screen is closed.
     */
    public final void onMenuItemSelected(Item proceedItem)
    {
        if(proceedItem == closeItem)
        {
            Display.getInstance().show(RosterScreen.getInstance(), true);
            Display.getInstance().close(this);
        }
    }

    /**
     * Runs before the constructor can be reached, so strings and closeItem already exist when the
     * popup is built.
     */
    static 
    {
        strings = StringTable.getInstance();
        closeItem = new LabelItem(strings.getString(13));
    }
}
