// Stand-in for a property of an asset of the deployer's asset descriptor, with its values.
package com.webmethods.deployer.common.acdl;

import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AcdlAssetProperty {
    private final Element element;

    AcdlAssetProperty(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getAttribute("name");
    }

    public List<String> getValues() {
        return AcdlManager.children(element, "value").stream().map(v -> v.getTextContent().trim()).collect(Collectors.toList());
    }
}
