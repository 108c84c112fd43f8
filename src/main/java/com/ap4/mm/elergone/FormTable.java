/*
 * Describes one table of a form template. EquipmentRecordActivity shows it as a row keyed by its
 * table id, and passes its rows, columns and label to TableActivity when that row is tapped.
 */
package com.ap4.mm.elergone;

import java.util.ArrayList;
import java.util.UUID;

public class FormTable {
    private UUID formTableID = null;
    /**
     * Unlike the id, it has no default. Its string form is the row's type, which is compared with
     * one fixed id to choose the table kind sent to TableActivity.
     */
    private UUID formTableTypeID;
    private String formTableLabel = "";
    private int formPosition = 0;
    /**
     * Empty by default, so a table without columns or rows in the JSON is passed on as an empty
     * list.
     */
    private ArrayList<FormTableColumn> tableColumns = new ArrayList<FormTableColumn>();
    private ArrayList<FormTableRow> tableRows = new ArrayList<FormTableRow>();

    public int getFormPosition() {
        return formPosition;
    }

    public void setFormPosition(int formPosition) {
        this.formPosition = formPosition;
    }

    public UUID getFormTableID() {
        return formTableID;
    }

    public void setFormTableID(UUID formTableID) {
        this.formTableID = formTableID;
    }

    public String getFormTableLabel() {
        return formTableLabel;
    }

    public void setFormTableLabel(String formTableLabel) {
        this.formTableLabel = formTableLabel;
    }

    public ArrayList<FormTableColumn> getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(ArrayList<FormTableColumn> tableColumns) {
        this.tableColumns = tableColumns;
    }

    public ArrayList<FormTableRow> getTableRows() {
        return tableRows;
    }

    public void setTableRows(ArrayList<FormTableRow> tableRows) {
        this.tableRows = tableRows;
    }

    public UUID getFormTableTypeID() {
        return formTableTypeID;
    }

    public void setFormTableTypeID(UUID formTableTypeID) {
        this.formTableTypeID = formTableTypeID;
    }
}
