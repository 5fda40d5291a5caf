// Stand-in for the deployer's asset descriptor (ACDL) reader and writer. A descriptor is plain XML:
//   <composite name="..."><implementation type="bpmprocess"/>
//     <asset name="..." displayName="project/name">
//       <implementation type="..."><detail name="processId">id</detail></implementation>
//       <property name="executionEnabled"><value>true</value></property>
//       <dependsOn>type:id</dependsOn>
//     </asset>
//   </composite>
package com.webmethods.deployer.common.acdl;

import com.webmethods.core.xml.XmlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AcdlManager {
    public AcdlCompositeAsset loadFromInputStream(InputStream in) throws XmlFile.XmlFileSerializationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new AcdlCompositeAsset(factory.newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new XmlFile.XmlFileSerializationException(e);
        }
    }

    public AcdlCompositeAsset loadFromFile(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return loadFromInputStream(in);
        }
    }

    public void saveToFile(String path, AcdlCompositeAsset composite) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(composite.element), new StreamResult(new File(path)));
    }

    /** The child elements of that tag. */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getLocalName())) list.add((Element) n);
        return list;
    }
}
