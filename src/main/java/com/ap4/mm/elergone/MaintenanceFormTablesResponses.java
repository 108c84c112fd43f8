package com.ap4.mm.elergone;

import java.io.Serializable;
import java.util.UUID;

/**
 * Answers to one template table. responses is a (rows+1) x (cols+1) grid: [0][c+1] holds the
 * column ids, [r+1][0] the row ids and the other cells the answers. The fields are public, so
 * callers may bypass these accessors.
 */
public class MaintenanceFormTablesResponses implements Serializable {
	public UUID templateTableId = null;
	public String[][] responses = null;

	public UUID getTemplateTableId() {
		return templateTableId;
	}
	public void setTemplateTableId(UUID templateTableId) {
		this.templateTableId = templateTableId;
	}
	public String[][] getResponses() {
		return responses;
	}
	public void setResponses(String[][] responses) {
		this.responses = responses;
	}

}
