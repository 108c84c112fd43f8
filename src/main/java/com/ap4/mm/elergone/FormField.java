/*
 * Describes one field of a form template, which Gson fills from the template JSON.
 * EquipmentRecordActivity reads it to build rows and check required answers. Gson uses the
 * no-argument constructor, so keys absent from the JSON keep the defaults below.
 */
package com.ap4.mm.elergone;

import java.util.UUID;

public class FormField {
    private UUID formFieldID = null;
    private UUID formFieldTypeID = null;
    private String formFieldLabel = "";
    /**
     * Defaults to true, so a field whose JSON has no required key must be answered.
     */
    private boolean required = true;
    private int formPosition = 0;

    public int getFormPosition() {
        return formPosition;
    }

    public void setFormPosition(int formPosition) {
        this.formPosition = formPosition;
    }

    public UUID getFormFieldID() {
        return formFieldID;
    }

    public void setFormFieldID(UUID formFieldID) {
        this.formFieldID = formFieldID;
    }

    public UUID getFormFieldTypeID() {
        return formFieldTypeID;
    }

    public void setFormFieldTypeID(UUID formFieldTypeID) {
        this.formFieldTypeID = formFieldTypeID;
    }

    public String getFormFieldLabel() {
        return formFieldLabel;
    }

    public void setFormFieldLabel(String formFieldLabel) {
        this.formFieldLabel = formFieldLabel;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
