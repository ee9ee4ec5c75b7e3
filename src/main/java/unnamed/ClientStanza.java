/*
 * Builds a stanza element in the jabber:client namespace, setting to, type and id only when
 * non-null, or copies an existing element.
 */
package unnamed;

public class ClientStanza extends XmlElement {
		
	public ClientStanza(String name, String to, String type, String id) {
		super("jabber:client", name);				
		
		if (to!=null) setAttribute("to", to);
		if (type!=null) setAttribute("type", type);
		if (id!=null) setAttribute("id", id);
	}

	public ClientStanza(XmlElement xmlElem) {
		super(xmlElem);
	}
}
