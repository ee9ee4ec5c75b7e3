package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas whose flag is passed to the superclass unchanged.
 */
public class GameView extends GameCanvas {
    public GameView(boolean isSuppressKeyEvents) {
        super(isSuppressKeyEvents);
    }
}
