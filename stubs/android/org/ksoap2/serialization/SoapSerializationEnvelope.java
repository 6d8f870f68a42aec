/*
 * Stand-in for the ksoap2-android library (not served by any registry): writes the request
 * element with its properties in its namespace, and reads the response element into a SoapObject
 * whose properties are its children's texts; a SOAP fault throws.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        writer.setPrefix("v", ENV12);
        writer.setPrefix("n0", request.namespace);
        writer.startTag(ENV12, "Envelope").startTag(ENV12, "Body").startTag(request.namespace, request.name);
        for (int i = 0; i < request.names.size(); i++) {
            Object value = request.values.get(i);
            writer.startTag(request.namespace, request.names.get(i));
            // Values go out as bare text with no type attributes, unlike ksoap2, which by default
            // writes an xsi type on each one.
            writer.text(value == null ? "" : value.toString());
            writer.endTag(request.namespace, request.names.get(i));
        }
        writer.endTag(request.namespace, request.name).endTag(ENV12, "Body").endTag(ENV12, "Envelope");
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV12, "Envelope");
        // the Header, if any, is skipped up to the Body
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IOException("SOAP Body missing");
            }
        }
        parser.nextTag();
        if (ENV12.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            // Throws a plain IOException carrying the fault's flattened text; ksoap2 throws a
            // SoapFault, itself an IOException, with the code and reason kept apart.
            throw new IOException("SOAP fault: " + text(parser).trim());
        }
        SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // Each child becomes a String of all its text, nested elements flattened; ksoap2 keeps
            // simple values as SoapPrimitive and nested elements as SoapObject.
            response.addProperty(name, text(parser));
        }
        bodyIn = response;
    }

    /** the text of the element at the parser, nested elements' text included */
    private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText()).append(depth > 1 ? " " : "");
            }
        }
        return text.toString();
    }
}
