// Stand-in for the deployer's AcdlAssetProperty: a named property of an ACDL asset, with its values.
package com.webmethods.deployer.common.acdl;

import java.util.List;

public class AcdlAssetProperty {
    private String name;
    private List<String> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
