// Stand-in for the host server's IData XML coder. Format: <IData> holding one element per entry:
// <value name="k">text</value> for a String, <record> for an IData, <array type="component class">
// for an array, <bytes> (base64) for a byte[], <object type="class"> for numbers, booleans, dates
// (epoch milliseconds) and locales (language tag, e.g. sv-SE), <null/>; any other object is
// written as its text.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder {
    private final String encoding;

    public IDataXMLCoder() {
        this("UTF-8");
    }

    public IDataXMLCoder(String encoding) {
        this.encoding = encoding;
    }

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(out, data);
        return out.toByteArray();
    }

    public void encode(OutputStream out, IData data) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<IData>\n");
        writeEntries(sb, data, "  ");
        out.write(sb.append("</IData>\n").toString().getBytes(encoding));
        out.flush();
    }

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            encode(out, data);
        }
    }

    public IData decode(InputStream in) throws IOException {
        try {
            return readRecord(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return decode(in);
        }
    }

    private static void writeEntries(StringBuilder sb, IData data, String indent) {
        IDataCursor c = data.getCursor();
        while (c.next()) write(sb, c.getKey(), c.getValue(), indent);
        c.destroy();
    }

    private static void write(StringBuilder sb, String name, Object value, String indent) {
        String attr = name == null ? "" : " name=\"" + escape(name) + "\"";
        sb.append(indent);
        if (value == null) {
            sb.append("<null").append(attr).append("/>\n");
        } else if (value instanceof IData) {
            sb.append("<record").append(attr).append(">\n");
            writeEntries(sb, (IData) value, indent + "  ");
            sb.append(indent).append("</record>\n");
        } else if (value instanceof byte[]) {
            sb.append("<bytes").append(attr).append(">").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</bytes>\n");
        } else if (value.getClass().isArray()) {
            sb.append("<array").append(attr).append(" type=\"").append(value.getClass().getComponentType().getName()).append("\">\n");
            for (int i = 0; i < Array.getLength(value); i++) write(sb, null, Array.get(value, i), indent + "  ");
            sb.append(indent).append("</array>\n");
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Date || value instanceof Locale) {
            String text = value instanceof Date ? String.valueOf(((Date) value).getTime())
                    : value instanceof Locale ? ((Locale) value).toLanguageTag() : value.toString();
            sb.append("<object").append(attr).append(" type=\"").append(value.getClass().getName()).append("\">").append(text).append("</object>\n");
        } else {
            sb.append("<value").append(attr).append(">").append(escape(value.toString())).append("</value>\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    private static IData readRecord(Element e) throws Exception {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Element child : children(e)) c.insertAfter(child.getAttribute("name"), read(child));
        c.destroy();
        return data;
    }

    private static Object read(Element e) throws Exception {
        String text = e.getTextContent();
        switch (e.getTagName()) {
            case "null":
                return null;
            case "record":
                return readRecord(e);
            case "bytes":
                return Base64.getDecoder().decode(text.trim());
            case "array": {
                List<Element> items = children(e);
                Object array = Array.newInstance(Class.forName(e.getAttribute("type")), items.size());
                for (int i = 0; i < items.size(); i++) Array.set(array, i, read(items.get(i)));
                return array;
            }
            case "object": {
                Class<?> type = Class.forName(e.getAttribute("type"));
                if (Date.class.isAssignableFrom(type)) return type.getConstructor(long.class).newInstance(Long.parseLong(text));
                if (type == BigDecimal.class) return new BigDecimal(text);
                if (type == Locale.class) return Locale.forLanguageTag(text.trim());
                return type.getMethod("valueOf", String.class).invoke(null, text);
            }
            default:
                return text;
        }
    }
}
