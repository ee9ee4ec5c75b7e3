/*
 * setValue keeps value within 0..limit, and the static bar's fill is drawn in proportion to it.
 * setState owns the single AnimationTask: it creates one only when none exists and cancels it when
 * the state leaves running, while the task moves position through the static accessors. Height is
 * one font line, when there is a label, plus the bar and padding, unless a fixed height is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A gauge: a label line over a bar. Interactive gauges are sliders moved with LEFT/RIGHT; in state
 * 2 (running) a block slides along the bar, driven by an AnimationTask on the display timer.
 */
public class AnimatedItem extends LabelItem
{
    /** State in which the block runs. */
    public static final int RUNNING = 2;
    private static final int BAR_HEIGHT = 8;

    /**
     * Current value, always kept in 0..limit by setValue.
     */
    public int value;
    /**
     * Upper bound of value; at 0 or below the static bar shows no fill.
     */
    public int limit;
    public boolean interactive;
    public int state = 0;
    /** Position of the running block in percent of the bar. */
    public int position = 0;
    /**
     * Where the running block starts, and where it goes back to once it passes 100.
     */
    public int startPosition = 0;
    /**
     * The scheduled tick while running, else null; setState checks it so that a second task is
     * never scheduled.
     */
    public AnimationTask task;

    public AnimatedItem(String label, boolean interactive, int maxValue, int initialValue)
    {
        super(label);
        this.interactive = interactive;
        this.limit = maxValue;
        selectable = interactive;
        setValue(initialValue);
    }

    /**
     * The upper bound is applied first: with limit 10, 15 becomes 10 and -3 becomes 0.
     */
    public void setValue(int value)
    {
        if (value > limit)
            value = limit;
        if (value < 0)
            value = 0;
        this.value = value;
        dirty = true;
    }

    public boolean handleKey(int keyCode)
    {
        if (!interactive)
            return false;
        // Only LEFT and RIGHT move the slider, by one unit each; any other key returns false so it
        // is handled elsewhere.
        int action = gameAction(keyCode);
        int step = action == Canvas.LEFT ? -1 : (action == Canvas.RIGHT ? 1 : 0);
        if (step == 0)
            return false;
        // At either end the clamp leaves the value unchanged, but the listener is still told and
        // the key is still consumed.
        setValue(value + step);
        if (changeListener != null)
            changeListener.onItemChanged(this);
        requestRepaint();
        return true;
    }

    /** 2 starts the animation, any other state stops it. */
    public void setState(int state)
    {
        this.state = state;
        if (state == RUNNING)
        {
            // A repeated call in the running state keeps the existing task and its position.
            if (task == null)
            {
                position = startPosition;
                task = new AnimationTask(this);
                // First tick after 100 ms, then every 100 ms on the shared display timer.
                Display.getTimer().schedule(task, 100, 100);
            }
        }
        else if (task != null)
        {
            task.cancel();
            task = null;
        }
        dirty = true;
        requestRepaint();
    }

    public static int getState(AnimatedItem item)
    {
        return item.state;
    }

    public static void advance(AnimatedItem item, int step)
    {
        item.position += step;
    }

    public static int getPosition(AnimatedItem item)
    {
        return item.position;
    }

    public static void setPosition(AnimatedItem item, int position)
    {
        item.position = position;
    }

    public static int getStartPosition(AnimatedItem item)
    {
        return item.startPosition;
    }

    public int getHeight(Graphics g)
    {
        if (!visible)
            return 0;
        if (fixedHeight >= 0)
            return fixedHeight;
        // With a 14-pixel font and marginY 1 this gives 14 + 8 + 6 + 2 = 30.
        int lh = text.length() > 0 ? getFont().getHeight() : 0;
        measuredHeight = lh + BAR_HEIGHT + 6 + 2 * marginY;
        return measuredHeight;
    }

    public void paintContent(Graphics g, int w, int h)
    {
        boolean highlight = focused && selectable;
        g.setColor(highlight ? getFocusColor() : getBackground());
        g.fillRect(0, 0, w, h);
        Font f = getFont();
        // Content sits 2 pixels inside the margins, and the bar leaves the same inset on both
        // sides.
        int y = 2 + marginY;
        int x = marginX + 2;
        int bw = w - 2 * x;
        if (text.length() > 0)
        {
            g.setFont(f);
            g.setColor(getTextColor());
            String label = text;
            if (f.stringWidth(label) > bw)
                label = truncate(label, f, bw);
            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
        g.setColor(Theme.whiteColor);
        g.fillRect(x, y, bw, BAR_HEIGHT);
        g.setColor(Theme.accentColor);
        if (running())
        {
            int block = bw / 5;
            // Position is clamped to 0..100 and mapped onto the track that is left free: with bw
            // 100 the block is 20 wide, and position 50 puts it at 80 * 50 / 100 = 40.
            int pos = (bw - block) * Math.min(Math.max(position, 0), 100) / 100;
            g.fillRect(x + pos, y, block, BAR_HEIGHT);
        }
        else if (limit > 0)
        {
            // Fill grows with the value: bw 100, value 3 and limit 10 fill 30 pixels.
            g.fillRect(x, y, bw * value / limit, BAR_HEIGHT);
        }
        g.setColor(Theme.borderColor);
        // The frame is drawn last, over the fill, one pixel smaller so it stays inside the bar.
        g.drawRect(x, y, bw - 1, BAR_HEIGHT - 1);
    }

    private boolean running()
    {
        return state == RUNNING;
    }
}
