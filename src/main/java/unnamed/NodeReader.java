package unnamed;

import java.io.IOException;

/**
 * Builds Node trees from Reader events.
 */
public final class NodeReader {
	public static Node parseTree(Reader reader) throws IOException, XmlException {
		// Rewinds and advances to the first event; readTree instead expects the reader to be on
		// the start tag already.
		reader.seek(0, null, null);
		reader.nextEvent();
		return readTreeNode(reader);
	}

	public static Node readTree(Reader reader) throws IOException, XmlException {
		return readTreeNode(reader);
	}
	
	/**
	 * Name, namespace and [name, value] attribute rows only; no children are read and the reader
	 * is not advanced.
	 */
	public static Node readFlatTree(Reader reader)
	{
		Node node = new Node(reader.getName(), reader.getNamespace());

		node.attributes = new String[reader.getAttributeCount()][2];
		node.attributeCount = node.attributes.length;

		for (int i = 0; i < reader.getAttributeCount(); i++) {
			node.attributes[i][0] = reader.getAttributeName(i);
			node.attributes[i][1] = reader.getAttributeValue(i);
		}

		return node;
	}

	private static Node readTreeNode(Reader reader) throws IOException, XmlException {
		Node node = new Node(reader.getName(), reader.getNamespace());
		// Rows here are [type, name, value], unlike the two-column rows of readFlatTree.
		node.attributes = new String[reader.getAttributeCount()][3];
		node.attributeCount = node.attributes.length;

		for (int i = 0; i < reader.getAttributeCount(); i++) {
			node.attributes[i][0] = reader.getAttributeType(i);
			node.attributes[i][1] = reader.getAttributeName(i);
			node.attributes[i][2] = reader.getAttributeValue(i);
		}

		boolean finished = false;
		do {
			switch (reader.nextEvent()) {
			case 2:
				// nested element
				Node child = readTreeNode(reader);

				node.addChild(child);
				break;
			case 3:
				// closing tag of this element
				finished = true;
				break;
			case 9:
				break;
			default:
				if(reader.getText() != null)
				{
					node.addText(reader.getText());
				}
				break;
			}
		} while (!finished);
		return node;
	}

}
