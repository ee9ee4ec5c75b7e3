/*
 * Registers this listener with PacketRouter for message stanzas and for iq set stanzas, each only
 * when it holds an x child in Session's ROSTERX_NS namespace.
 */
package unnamed;

public final class MessageRegistrar implements PacketListener {
   private final RosterStore store;

   public MessageRegistrar(RosterStore store) {
      this.store = store;
      StanzaFilter messageFilter = new StanzaFilter("message", null, null);
      StanzaFilter extensionFilter = new StanzaFilter("x", new String[]{"xmlns"}, new String[]{Session.ROSTERX_NS});
      // Both filters share this one child filter object.
      messageFilter.child = extensionFilter;
      PacketRouter.register(messageFilter, this);
      StanzaFilter iqFilter;
      (iqFilter = new StanzaFilter("iq", new String[]{"type"}, new String[]{"set"})).child = extensionFilter;
      PacketRouter.register(iqFilter, this);
   }

   public final void onPacket(XmlElement packet) {
   }
}
