/*
 * Timer task that sets the chat box title to its base title followed by the current text length in
 * parentheses. For example, 12 typed characters append (12).
 */
package unnamed;

import java.util.TimerTask;

public final class TitleCounterTask extends TimerTask
{

    private final ChatBox chatBox;

    public TitleCounterTask(ChatBox chatBox)
    {
        this.chatBox = chatBox;
    }

    public final void run()
    {
        int textLength = chatBox.getString().length();
        chatBox.setTitle((new StringBuffer()).append(ChatBox.getTitle(chatBox)).append("(").append(textLength).append(")").toString());
    }
}
