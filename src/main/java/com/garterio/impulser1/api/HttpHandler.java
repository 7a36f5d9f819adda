package com.garterio.impulser1.api;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches an API reply and parses it as XML. Errors are thrown to the callers, which catch them.
 */
public class HttpHandler {

    public HttpHandler() {
    }

    /** The body of a GET of this address, read as UTF-8. */
    public String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len = input.read(buffer); len > 0; len = input.read(buffer))
                body.write(buffer, 0, len);
            input.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public Document toDocument(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }
}
