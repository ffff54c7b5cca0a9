/*
 * Reads a connect response XML file with a streaming SAX parser and hands the result to a
 * listener. startParsing sets up a namespace-aware reader, switches off external entities where
 * the reader allows it, and feeds the file to an XMLHandler. The handler buffers element text and,
 * inside the response element, turns code, message and iserror into fields. When response closes,
 * the handler builds a ConnectResponse and throws a shared exception to abort the parse.
 * startParsing swallows that exception and then calls the listener synchronously on the calling
 * thread.
 */
package com.renvinia.android.util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConnectResponseParser {

    /**
     * Set by each startParsing call and kept afterwards; a null listener means the result is
     * dropped.
     */
    private OnConnectResponseParseListener mOnConnectResponseParseListener;

    public class ConnectResponse {
        private final String mMessage;
        private final int mCode;
        private final boolean mIsError;

        public ConnectResponse(int code, String message, boolean isError) {
            mMessage = message;
            mCode = code;
            mIsError = isError;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getCode() {
            return mCode;
        }
        public boolean isError() {
            return mIsError;
        }
    }

    public interface OnConnectResponseParseListener {
        void onConnectResponseParseComplete(final ConnectResponseParser connectResponseParser, final ConnectResponse connectResponse);
    }

        /**
         * Holds parse state for one document, and startParsing makes a fresh handler on each call,
         * so values from an earlier file never carry over. Fields not seen before response closes
         * keep their defaults: code 0, message null and error false.
         */
        private class XMLHandler extends DefaultHandler {

            // thrown once the response element is complete, to stop parsing early
            final SAXException STOP_PARSER_EXCEPTION = new SAXException();
            private boolean inResponse = false;
            private CharArrayWriter contents = new CharArrayWriter();

            private ConnectResponse mConnectResponse;
            private int mCode;
            private String mMessage;
            private boolean mIsError;

            @Override
            public void startDocument() throws SAXException {
                super.startDocument();
                inResponse = false;
            }

            @Override
            public void endDocument() throws SAXException {
                super.endDocument();
            }

            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, name, attributes);

                if (localName.equals("response")) {
                    inResponse = true;
                }

                // Clearing on every start tag means contents holds only the text since the most
                // recent opening tag, which for a leaf such as code is exactly its text.
                contents.reset();
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                super.endElement(uri, localName, name);

                if (localName.equals("response")) {
                    inResponse = false;
                    mConnectResponse = new ConnectResponse(mCode, mMessage, mIsError);
                    // Ending the parse here skips anything after the first response element, so a
                    // second response in the file is never read.
                    throw STOP_PARSER_EXCEPTION;
                }

                if (inResponse && localName.equals("code") ) {
                    // Text that is not a plain integer, including surrounding whitespace, makes
                    // parseInt throw NumberFormatException, which is not among the exceptions
                    // startParsing catches.
                    mCode = Integer.parseInt(contents.toString());
                }

                if (inResponse && localName.equals("message") ) {
                    mMessage = contents.toString();
                }

                if (inResponse && localName.equals("iserror") ) {
                    // Only the exact text "1" counts as an error; "true" or " 1" give false.
                    mIsError = contents.toString().equals("1");
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                contents.write(ch, start, length);
            }
        }

    public void startParsing(final File responseXMLFile, final OnConnectResponseParseListener listener) {
        mOnConnectResponseParseListener = listener;

        XMLHandler xmlHandler = null;
        try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                        // the reader does not support these features; parse with its defaults
                }
                xmlHandler = new XMLHandler();
                xr.setContentHandler(xmlHandler);
                try (FileInputStream in = new FileInputStream(responseXMLFile)) {
                        xr.parse(new InputSource(in));
                }
        } catch (ParserConfigurationException | SAXException | IOException e) {
                // The identity check tells the deliberate stop apart from real parse, I/O or
                // configuration failures, which are only printed.
                if (e != xmlHandler.STOP_PARSER_EXCEPTION) {
                        e.printStackTrace();
                }
        }

        if (mOnConnectResponseParseListener != null) {
            // The response is null when the file had no closed response element or parsing failed
            // before reaching it.
            mOnConnectResponseParseListener.onConnectResponseParseComplete(this, xmlHandler.mConnectResponse);
        }
    }

}
