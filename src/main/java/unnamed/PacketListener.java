/*
 * Callback interface that receives a parsed XML element through onPacket.
 */
package unnamed;

public interface PacketListener
{

    public abstract void onPacket(XmlElement xmlelement);
}
