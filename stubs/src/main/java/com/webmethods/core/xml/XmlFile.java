// Stand-in for the XML file support of the deployer's libraries: only its serialization failure.
package com.webmethods.core.xml;

public class XmlFile {
    public static class XmlFileSerializationException extends Exception {
        public XmlFileSerializationException(Throwable cause) {
            super(cause);
        }
    }
}
