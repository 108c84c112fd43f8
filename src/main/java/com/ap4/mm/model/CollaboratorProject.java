package com.ap4.mm.model;

import java.io.Serializable;

/**
 * A member of the project, as read by Gson from the JSON keys "id", "name" and "GPU". GPU is true
 * for the project's managers (general power users).
 */
public class CollaboratorProject implements Serializable {

    private String id;
    private String name;
    private boolean GPU;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getGPU() {
        return GPU;
    }
}
