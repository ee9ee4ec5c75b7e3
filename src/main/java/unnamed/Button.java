package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed, centred text that can take focus; choosing it reaches the screen's
 * onMenuItemSelected like any menu entry.
 */
public class Button extends LabelItem
{
    public Button(String text)
    {
        super(text);
        alignment = Graphics.HCENTER;
        drawBorder = true;
        selectable = true;
        marginY = 1;
    }
}
