// Stand-in for the XML-to-JSON library, which no registry here serves: turns XML text into JSON
// text. An element with neither attributes nor child elements becomes its text ("" when empty);
// any other element becomes an object of its attributes and children, repeated child names
// becoming an array, and its own text, if any, under "content". Namespace prefixes are dropped.
package fr.arnaudguyon.xmltojsonlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json == null ? null : json.toString();
    }

    private static String name(Node node) {
        String local = node.getLocalName();
        return local != null ? local : node.getNodeName().replaceFirst("^.*:", "");
    }

    private static Object convert(Element element) throws JSONException {
        NamedNodeMap attributes = element.getAttributes();
        JSONObject object = new JSONObject();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!attribute.getNodeName().startsWith("xmlns")) object.put(name(attribute), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                String key = name(child);
                Object value = convert((Element) child);
                Object old = object.opt(key);
                if (old == null) {
                    object.put(key, value);
                } else if (old instanceof JSONArray) {
                    ((JSONArray) old).put(value);
                } else {
                    object.put(key, new JSONArray().put(old).put(value));
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (object.length() == 0) return text.toString().trim();
        if (text.toString().trim().length() > 0) object.put("content", text.toString().trim());
        return object;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
                return new XmlToJson(new JSONObject().put(name(root), convert(root)));
            } catch (Exception badXml) {
                return new XmlToJson(null);
            }
        }
    }
}
