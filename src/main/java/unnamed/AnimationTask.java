/*
 * Timer task that animates an item: on each tick, and only while the owner is RUNNING, it advances
 * the position by 10 under the display lock, wraps back to the start position once past 100, and
 * asks for a repaint.
 */
package unnamed;

import java.util.TimerTask;

public final class AnimationTask extends TimerTask {
    private final AnimatedItem owner;

    public AnimationTask(AnimatedItem owner) {
        this.owner = owner;
    }

    public final void run() {
        if (AnimatedItem.getState(this.owner) == AnimatedItem.RUNNING) {
            Display.lock();
            try {
                AnimatedItem.advance(this.owner, 10);
                if (AnimatedItem.getPosition(this.owner) > 100) {
                    AnimatedItem.setPosition(this.owner, AnimatedItem.getStartPosition(this.owner));
                }

                this.owner.dirty = true;
                this.owner.requestRepaint();
            } catch (Exception e) {
                // Any exception ends this tick quietly, and the finally block still releases the
                // display lock.
                return;
            } finally {
                Display.unlock();
            }
        }

    }
}
