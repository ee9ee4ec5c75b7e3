package unnamed;

/**
 * One message of the chat history: wrapped text, aligned left or right, on its own background.
 */
public class MessageItem extends LabelItem
{
    public Message message;

    public MessageItem(ChatScreen screen, String text)
    {
        super(text);
        selectable = true;
        wrap = true;
        marginX = 2;
        marginY = 1;
    }
}
