/*
 * Holds a form template as EquipmentRecordActivity parses it with Gson: its id, type, description
 * and index, plus the lists of fields and tables. The activity shows the fields first and then the
 * tables, each in list order.
 */
package com.ap4.mm.elergone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormReport {
    private UUID templateFormID = null;
    private UUID templateFormTypeID = null;
    private String templateFormDescription = "";
    /**
     * List order sets the row order, and a field's index here is also its index in the activity's
     * row list. Both lists are empty by default, so JSON without these keys gives no rows.
     */
    private List<FormField> fields = new ArrayList<FormField>();
    private List<FormTable> tables = new ArrayList<FormTable>();
    private int templateIndex = 0;

    public int getTemplateIndex() {
        return templateIndex;
    }

    public void setTemplateIndex(int templateIndex) {
        this.templateIndex = templateIndex;
    }

    public UUID getTemplateFormID() {
        return templateFormID;
    }

    public void setTemplateFormID(UUID templateFormID) {
        this.templateFormID = templateFormID;
    }

    public UUID getTemplateFormTypeID() {
        return templateFormTypeID;
    }

    public void setTemplateFormTypeID(UUID templateFormTypeID) {
        this.templateFormTypeID = templateFormTypeID;
    }

    public String getTemplateFormDescription() {
        return templateFormDescription;
    }

    public void setTemplateFormDescription(String templateFormDescription) {
        this.templateFormDescription = templateFormDescription;
    }

    public List<FormField> getFields() {
        return fields;
    }

    /**
     * The setters take ArrayList, while the getters return List.
     */
    public void setFields(ArrayList<FormField> fields) {
        this.fields = fields;
    }

    public List<FormTable> getTables() {
        return tables;
    }

    public void setTables(ArrayList<FormTable> tables) {
        this.tables = tables;
    }

}
