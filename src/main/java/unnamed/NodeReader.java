/*
 * Turns XmlPullParser events into XmlElement trees. parseTree expects the parser at
 * START_DOCUMENT, steps to the root and reads it whole. readTree starts at a start tag that is
 * already current. readFlatTree copies only the current tag's name and attributes without moving
 * the parser.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds XmlElement trees from XmlPullParser events.
 */
public final class NodeReader {
	public static XmlElement parseTree(XmlPullParser reader) throws IOException, XmlPullParserException {
		reader.require(XmlPullParser.START_DOCUMENT, null, null);
		reader.next();
		return readTreeNode(reader);
	}

	public static XmlElement readTree(XmlPullParser reader) throws IOException, XmlPullParserException {
		return readTreeNode(reader);
	}
	
	public static XmlElement readFlatTree(XmlPullParser reader)
	{
		XmlElement node = new XmlElement(reader.getNamespace(), reader.getName());

		// Flat attributes are name and value pairs, while tree attributes are type, name and value
		// triples, so the index of a name differs between the two.
		node.attributes = new String[reader.getAttributeCount()][2];
		node.attributeCount = node.attributes.length;

		for (int i = 0; i < reader.getAttributeCount(); i++) {
			node.attributes[i][0] = reader.getAttributeName(i);
			node.attributes[i][1] = reader.getAttributeValue(i);
		}

		return node;
	}

	private static XmlElement readTreeNode(XmlPullParser reader) throws IOException, XmlPullParserException {
		XmlElement node = new XmlElement(reader.getNamespace(), reader.getName());
		node.attributes = new String[reader.getAttributeCount()][3];
		node.attributeCount = node.attributes.length;

		for (int i = 0; i < reader.getAttributeCount(); i++) {
			node.attributes[i][0] = reader.getAttributeType(i);
			node.attributes[i][1] = reader.getAttributeName(i);
			node.attributes[i][2] = reader.getAttributeValue(i);
		}

		boolean finished = false;
		do {
			// Nested start tags recurse, comments are skipped, and other events add their non-null
			// text; the loop ends on this element's end tag.
			switch (reader.next()) {
			case XmlPullParser.START_TAG:
				// nested element
				XmlElement child = readTreeNode(reader);

				node.addChild(child);
				break;
			case XmlPullParser.END_TAG:
				// closing tag of this element
				finished = true;
				break;
			case XmlPullParser.COMMENT:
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
