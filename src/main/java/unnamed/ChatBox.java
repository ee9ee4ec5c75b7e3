package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatBox extends TextBox implements CommandListener {
   private static StringTable strings = StringTable.getInstance();
   private Contact contact;
   public Command sendCommand;
   private Command backCommand;
   public String from = null;
   private ChatScreen parent;
   private String title = "";
   public TitleCounterTask timerTask = new TitleCounterTask(this);

   public ChatBox(ChatScreen parent, Contact contact, String from) {
      // The parent's draft becomes the initial text. The limit is 2000 characters.
      super("", parent.draft, 2000, TextField.ANY);
      this.parent = parent;
      this.contact = contact;
      this.title = this.contact.getName();
      this.setTitle(this.title);
      String sendLabel = strings.getString(11);
      String backLabel = strings.getString(1);
      if(Config.useLatin()) {
         sendLabel = Transliterator.toLatin(sendLabel);
         backLabel = Transliterator.toLatin(backLabel);
      }

      this.sendCommand = new Command(sendLabel, Command.OK, 1);
      this.backCommand = new Command(backLabel, Command.CANCEL, 1);
      this.addCommand(this.sendCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      this.from = from;
      // Without an explicit sender, replies go to the from of the contact's last message. If there
      // is none, it stays null.
      if(from == null) {
         XmlElement lastMessage;
         if((lastMessage = contact.lastMessage(null)) != null) {
            this.from = lastMessage.getAttribute("from");
         }
      }

      // The title task first runs after one second, then every second.
      Display.getTimer().scheduleAtFixedRate(this.timerTask, 1000L, 1000L);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The box is left either way, so its title counter stops.
      this.timerTask.cancel();
      if(command == this.sendCommand) {
         MessageStanza message = this.sendMessage(this.from, "chat");
         // The message is recorded under the reply address before the parent reloads, so the
         // reload shows it.
         this.contact.addMessage(this.from, message);
         this.parent.reload();

         try {
            Display.lock();
            Display.setCurrent(null);
         } finally {
            Display.unlock();
         }
      } else if(command == this.backCommand) {
         // Back keeps the draft in the parent's draft field, and the next box opens with it as its
         // text.
         this.parent.draft = ChatBox.this.getString();
         Display.setCurrent(null);
      }

   }

   private MessageStanza sendMessage(String to, String type) {
      // Removing send stops the same text being sent twice from this box. Clearing the draft
      // makes the next box start empty.
      this.removeCommand(this.sendCommand);
      String body = this.getString();
      MessageStanza message;
      (message = new MessageStanza(to, type)).setBody(body);
      Session.getInstance().send(message);
      this.parent.draft = "";
      return message;
   }

   public static String getTitle(ChatBox box) {
      return box.title;
   }
}
