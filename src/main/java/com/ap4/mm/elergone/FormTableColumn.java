/*
 * Describes one column of a form table as a serializable bean holding an identifier, a label and a
 * position. The no-argument constructor starts with a null id, an empty label and position 0, and
 * each setter replaces its value unchecked.
 */
package com.ap4.mm.elergone;

import java.io.Serializable;
import java.util.UUID;

public class FormTableColumn implements Serializable { 
	private UUID formTableColumnID;
	private String columnLabel;
	private int columnPosition;
	
	public FormTableColumn()
	{
		this.formTableColumnID = null;
		this.columnLabel = "";
		this.columnPosition = 0;
	}

	public int getColumnPosition() {
		return columnPosition;
	}

	/**
	 * No range or uniqueness check, so negative or repeated positions are stored as given.
	 */
	public void setColumnPosition(int columnPosition) {
		this.columnPosition = columnPosition;
	}

	public UUID getFormTableColumnID() {
		return formTableColumnID;
	}

	public void setFormTableColumnID(UUID formTableColumnID) {
		this.formTableColumnID = formTableColumnID;
	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}
	
}
