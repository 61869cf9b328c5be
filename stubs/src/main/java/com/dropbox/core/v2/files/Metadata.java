// Replacement (stand-in) for the Dropbox SDK's Metadata: name and lower-case path of an entry.
package com.dropbox.core.v2.files;

public class Metadata {

    private final String name;
    private final String pathLower;

    Metadata(String name, String pathLower) {
        this.name = name;
        this.pathLower = pathLower;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }
}
