// Stand-in for the deployer's AcdlAsset: one asset of a deployment composite's description (ACDL).
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlAsset {
    private String name;
    private String displayName;
    private AcdlImplementation implementation;
    private List<AcdlAssetProperty> properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public AcdlImplementation getImplementation() {
        return implementation;
    }

    public void setImplementation(AcdlImplementation implementation) {
        this.implementation = implementation;
    }

    public List<AcdlAssetProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<AcdlAssetProperty> properties) {
        this.properties = properties;
    }
}
