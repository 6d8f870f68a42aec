/*
 * Stand-in for the ksoap2-android library (not served by any registry): posts a SOAP 1.2 envelope
 * over HTTP and reads the answer into the envelope; an HTTP error or a SOAP fault throws.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        // No timeouts are set here, unlike ksoap2, which applies a default timeout to the
        // connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Always the SOAP 1.2 type, whatever the envelope's version; ksoap2 picks the type
            // from the version and sends SOAPAction as a header for 1.1.
            connection.setRequestProperty("Content-Type",
                    "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            OutputStream out = connection.getOutputStream();
            XmlSerializer writer = Xml.newSerializer();
            writer.setOutput(out, "UTF-8");
            writer.startDocument("UTF-8", null);
            envelope.write(writer);
            writer.endDocument();
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // a fault throws here, with its reason
                envelope.parse(parser);
            } catch (XmlPullParserException e) {
                if (status < 400) {
                    throw e;
                }
            } finally {
                in.close();
            }
            if (status >= 400) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
