/*
 * Settings screen with check boxes for alert, sound and vibration, a timeout slider that is
 * visible only while vibration is checked, and a popup with save, reset and close entries. Slider
 * moves write Settings.timeout and restart the idle timer at once. The check boxes reach Settings
 * only on save. Close writes timeoutSeconds back, so loadSettings has to run first for close to
 * restore the stored timeout.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SettingsScreen extends MenuScreen
    implements ChangeListener
{

    private static StringTable strings;
    private LabelItem saveItem;
    private LabelItem resetItem;
    private LabelItem closeItem;
    private CheckItem soundCheck;
    private CheckItem vibrateCheck;
    private AnimatedItem timeoutSlider;
    private CheckItem alertCheck;
    private CheckItem reviewCheck;
    /**
     * Timeout to fall back to on close. It is set by loadSettings and refreshed after a reset.
     */
    public int timeoutSeconds;

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void loadSettings()
    {
        timeoutSeconds = Settings.getInstance().timeout;
    }

    private void buildForm()
    {
        setTitle(strings.getString(28));
        Settings settings = Settings.getInstance();
        clearItems();
        alertCheck = new CheckItem(strings.getString(33), settings.alertEnabled);
        reviewCheck = new CheckItem(strings.getString(55), settings.reviewEnabled);
        alertCheck.font = Theme.boldFont;
        reviewCheck.font = Theme.boldFont;
        addMenuItem(new LabelItem(""));
        addMenuItem(alertCheck);
        soundCheck = new CheckItem(strings.getString(34), settings.soundEnabled);
        soundCheck.font = Theme.boldFont;
        addMenuItem(new LabelItem(""));
        addMenuItem(soundCheck);
        vibrateCheck = new CheckItem(strings.getString(48), settings.vibrateEnabled);
        vibrateCheck.changeListener = this;
        addMenuItem(new LabelItem(""));
        addMenuItem(vibrateCheck);
        // The slider works in steps of ten seconds. For example, a 50-second timeout starts it at
        // step 5.
        int choiceIndex = settings.timeout / 10;
        timeoutSlider = new AnimatedItem(strings.getString(45), true, 10, choiceIndex);
        timeoutSlider.limit = 20;
        timeoutSlider.changeListener = this;
        // Hidden unless vibration is enabled. onItemChanged keeps the slider in step with the box
        // afterwards.
        if(!vibrateCheck.checked)
            timeoutSlider.visible = false;
        addMenuItem(timeoutSlider);
        setPopup(new Form(""));
        Form popup = super.popup;
        popup.addMenuItem(saveItem);
        popup.addMenuItem(resetItem);
        popup.addMenuItem(closeItem);
        focusItem(alertCheck);
    }

    /**
     * Shows fixed values after a reset: sound off, vibration and alert on, and the slider at step
     * 5, which is 50 seconds.
     */
    private void updateControls()
    {
        soundCheck.setChecked(false);
        vibrateCheck.setChecked(true);
        alertCheck.setChecked(true);
        timeoutSlider.setValue(5);
        requestRepaint();
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }

    /**
     * The labels must exist before buildForm adds them to the popup.
     */
    public SettingsScreen()
    {
        saveItem = new LabelItem(strings.getString(12));
        resetItem = new LabelItem(strings.getString(44));
        closeItem = new LabelItem(strings.getString(20));
        buildForm();
    }

    public final void onMenuItemCommand(Item item)
    {
    }

    public final void onMenuItemSelected(Item item)
    {
        Settings settings = Settings.getInstance();
        if(saveItem == item)
        {
            // Only the check boxes are copied here. The timeout is already in Settings from slider
            // changes.
            settings.soundEnabled = soundCheck.checked;
            settings.vibrateEnabled = vibrateCheck.checked;
            settings.alertEnabled = alertCheck.checked;
            settings.save();
            // When an interstitial is available and the ad mode is not NONE, the screen closes
            // back to its parent through closeTo. Otherwise it simply closes.
            if(!Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial())
                Display.getInstance().closeTo(this, this.parent);
            else
                Display.getInstance().close(this);
        } else
        if(resetItem == item)
        {
            settings.resetDefaults();
            settings.save();
            // Close must not bring back the timeout from before the reset.
            timeoutSeconds = settings.timeout;
            IdleTimer.getInstance().restart();
            updateControls();
        } else
        if(closeItem == item)
        {
            // Undoes slider moves made since loadSettings or the last reset, without calling save.
            settings.timeout = timeoutSeconds;
            if(!Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial())
                Display.getInstance().closeTo(this, this.parent);
            else
                Display.getInstance().close(this);
        }
    }

    public final void onItemChanged(Item item)
    {
        // Only vibrateCheck and the slider register this listener, so this branch follows the
        // vibration box.
        if(item instanceof CheckItem)
        {
            CheckItem checkItem = (CheckItem)item;
            if(!checkItem.checked)
                timeoutSlider.visible = false;
            else
                timeoutSlider.visible = true;
        } else
        if(item instanceof AnimatedItem)
        {
            AnimatedItem slider = (AnimatedItem)item;
            Settings settings = Settings.getInstance();
            // For example, step 3 sets a 30-second timeout.
            settings.timeout = slider.value * 10;
            IdleTimer.getInstance().restart();
        }
    }

    static 
    {
        strings = StringTable.getInstance();
    }
}
