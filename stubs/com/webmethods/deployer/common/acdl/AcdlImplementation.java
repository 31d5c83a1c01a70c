// Stand-in for the deployer's ACDL implementation element: the kind of an asset.
package com.webmethods.deployer.common.acdl;

public class AcdlImplementation {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
