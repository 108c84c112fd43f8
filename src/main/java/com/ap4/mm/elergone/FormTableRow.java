/*
 * Describes one row of a form table as a serializable bean holding an identifier, a label and a
 * position. A new row has a null id, an empty label and position 0 until its setters are called.
 */
package com.ap4.mm.elergone;

import java.io.Serializable;
import java.util.UUID;

public class FormTableRow implements Serializable { 
	private UUID formTableRowID;
	private String rowLabel;
	private int rowPosition;
	
	public FormTableRow()
	{
		this.formTableRowID = null;
		this.rowLabel = "";
		this.rowPosition = 0;
	}
	
	public int getRowPosition() {
		return rowPosition;
	}
	
	/**
	 * Any int is accepted, including negative or duplicate positions.
	 */
	public void setRowPosition(int rowPosition) {
		this.rowPosition = rowPosition;
	}
	
	public UUID getFormTableRowID() {
		return formTableRowID;
	}
	
	public void setFormTableRowID(UUID formTableRowID) {
		this.formTableRowID = formTableRowID;
	}
	
	public String getRowLabel() {
		return rowLabel;
	}
	
	public void setRowLabel(String rowLabel) {
		this.rowLabel = rowLabel;
	}
}
