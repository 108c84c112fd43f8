package com.ap4.mm.model;

import java.io.Serializable;

/**
 * A user as listed among the assignees of a to-do. Gson fills it from the JSON keys "id" and
 * "name", and writes the same keys back into the to-do JSON.
 */
public class Collaborator implements Serializable {

    private String id;
    private String name;

    public Collaborator(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Two collaborators are equal when both the id and the name match, so the filters can find
     * the current user in a to-do's assignees with contains().
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Collaborator)) return false;
        Collaborator other = (Collaborator) obj;
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
