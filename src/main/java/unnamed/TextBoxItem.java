/*
 * Shows a text value as a bordered row on the canvas and edits it in a native TextBox. handleKey
 * opens the box on FIRE when the item is editable. commandAction receives OK or Back; on OK it
 * copies the text back and notifies the change listener. In both cases it then returns to the
 * owning screen, or to the current one when there is no owner. getHeight reserves room for the
 * requested number of rows, and paintContent masks password text with stars.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text row in the canvas. FIRE opens a native TextBox with the same title, size and constraints;
 * OK copies its text back, and both OK and Back return to the canvas.
 */
public class TextBoxItem extends LabelItem implements CommandListener
{
    public String title;
    public int maxSize;
    public int constraints;
    public int rows;
    public boolean editable = true;

    private TextBox box;
    private Command okCommand;
    private Command backCommand;

    public TextBoxItem(String title, String text, int maxSize, int constraints)
    {
        this(title, text, maxSize, constraints, 1);
    }

    public TextBoxItem(String title, String text, int maxSize, int constraints, int rows)
    {
        super(text);
        this.title = title != null ? title : "";
        // A size or row count of zero or less is raised to 1, since a TextBox needs a positive
        // maximum size.
        this.maxSize = maxSize > 0 ? maxSize : 1;
        this.constraints = constraints;
        this.rows = rows > 0 ? rows : 1;
        drawBorder = true;
        marginX = 1;
        marginY = 1;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /** Opens the native text box over the canvas. */
    public void show()
    {
        String value = text;
        // The box rejects text longer than maxSize, so the text is cut first. A 12-character value
        // with maxSize 10 opens showing its first 10 characters.
        if (value.length() > maxSize)
            value = value.substring(0, maxSize);
        try
        {
            box = new TextBox(title, value, maxSize, constraints);
        }
        catch (IllegalArgumentException e)
        {
            // text not allowed by the constraints: start empty
            box = new TextBox(title, "", maxSize, constraints);
        }
        StringTable strings = StringTable.getInstance();
        okCommand = new Command(strings.getString(8), Command.OK, 1);
        backCommand = new Command(strings.getString(1), Command.BACK, 2);
        // An uneditable box gets no OK command, so only Back leaves it and its text is never
        // copied back.
        if ((constraints & TextField.UNEDITABLE) == 0)
            box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        Display.setCurrent(box);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand && box != null)
        {
            setText(box.getString());
            if (changeListener != null)
                changeListener.onItemChanged(this);
        }
        // Clearing box means a command that arrives after the close copies nothing back.
        box = null;
        Display.setCurrent(null);
        MenuScreen target = screen;
        if (target == null && Display.getInstance() != null)
            target = Display.getInstance().current();
        if (target != null)
        {
            target.setActive(true);
            target.requestRepaint();
        }
    }

    public boolean handleKey(int keyCode)
    {
        if (editable && gameAction(keyCode) == Canvas.FIRE)
        {
            show();
            return true;
        }
        return false;
    }

    public int getHeight(Graphics g)
    {
        if (!visible)
            return 0;
        if (fixedHeight >= 0)
            return fixedHeight;
        int h = super.getHeight(g);
        // The minimum is one font line per row plus both vertical margins and 4 pixels. With a
        // 16-pixel font, 2 rows and marginY 1 that is 2*16+2+4 = 38.
        int min = rows * getFont().getHeight() + 2 * marginY + 4;
        // Wrapped text keeps its measured height even when that is below the minimum.
        if (!wrap && h < min)
            h = min;
        measuredHeight = h;
        return h;
    }

    public void paintContent(Graphics g, int w, int h)
    {
        if ((constraints & TextField.PASSWORD) != 0)
        {
            // The real text is swapped for stars only while painting and is restored in finally,
            // so an exception thrown while painting cannot leave the stars in place.
            String real = text;
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < real.length(); i++)
                stars.append('*');
            text = stars.toString();
            try
            {
                super.paintContent(g, w, h);
            }
            finally
            {
                text = real;
            }
            return;
        }
        super.paintContent(g, w, h);
    }
}
