// Stand-in for a named detail of an asset's implementation in the deployer's asset descriptor.
package com.webmethods.deployer.common.acdl;

import org.w3c.dom.Element;

public class AcdlAssetImplementationDetail {
    private final Element element;

    AcdlAssetImplementationDetail(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getAttribute("name");
    }

    public String getValue() {
        return element.getTextContent().trim();
    }
}
