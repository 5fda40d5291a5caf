// Stand-in for a composite of the deployer's asset descriptor (see AcdlManager).
package com.webmethods.deployer.common.acdl;

import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class AcdlCompositeAsset {
    final Element element;

    AcdlCompositeAsset(Element element) {
        this.element = element;
    }

    public List<AcdlAsset> getAssets() {
        return AcdlManager.children(element, "asset").stream().map(AcdlAsset::new).collect(Collectors.toList());
    }

    public AcdlAssetImplementation getImplementation() {
        return new AcdlAssetImplementation(AcdlManager.children(element, "implementation").get(0));
    }
}
