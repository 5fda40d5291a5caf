// Stand-in for the implementation of an asset or composite of the deployer's asset descriptor.
package com.webmethods.deployer.common.acdl;

import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AcdlAssetImplementation {
    private final Element element;

    AcdlAssetImplementation(Element element) {
        this.element = element;
    }

    public String getType() {
        return element.getAttribute("type");
    }

    public List<AcdlAssetImplementationDetail> getImplementationDetails() {
        return AcdlManager.children(element, "detail").stream().map(AcdlAssetImplementationDetail::new).collect(Collectors.toList());
    }
}
