// Stand-in for an asset of the deployer's asset descriptor (see AcdlManager).
package com.webmethods.deployer.common.acdl;

import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AcdlAsset {
    private final Element element;

    AcdlAsset(Element element) {
        this.element = element;
    }

    public String getDisplayName() {
        return element.getAttribute("displayName");
    }

    public List<AcdlAssetProperty> getProperties() {
        return AcdlManager.children(element, "property").stream().map(AcdlAssetProperty::new).collect(Collectors.toList());
    }

    public AcdlAssetImplementation getImplementation() {
        return new AcdlAssetImplementation(AcdlManager.children(element, "implementation").get(0));
    }
}
