/*
 * Carries one form version record as a serializable bean: several identifiers, an integer version
 * number, a date kept as text, and lists of field responses, table responses and shared objects.
 * The lists start empty and are handed out and replaced by reference. A static helper turns a JSON
 * date string of the /Date(...)/ form into a Date.
 */
package com.ap4.mm.elergone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class MaintenanceFormVersion implements Serializable{
	private UUID objectId = null;
	private int objectVersionId = 0;
	private UUID responsibleId = null;
	private String date = null;
	private UUID templateFormId = null;
	/**
	 * The getters return this list itself, so callers that add to it change this object, and a
	 * setter may replace it with null.
	 */
	private List<MaintenanceFormFieldResponses> fields = new ArrayList<MaintenanceFormFieldResponses>();
	private List<MaintenanceFormTablesResponses> tables = new ArrayList<MaintenanceFormTablesResponses>();
	private List<MaintenanceObjectsShared> sharedObjects = new ArrayList<MaintenanceObjectsShared>();
	
	public int getObjectVersionId() {
		return objectVersionId;
	}
	public void setObjectVersionId(int objectVersionId) {
		this.objectVersionId = objectVersionId;
	}
	public UUID getObjectId() {
		return objectId;
	}
	public void setObjectId(UUID objectId) {
		this.objectId = objectId;
	}
	public UUID getResponsibleId() {
		return responsibleId;
	}
	public void setResponsibleId(UUID responsibleId) {
		this.responsibleId = responsibleId;
	}
	public UUID getTemplateFormId() {
		return templateFormId;
	}
	public void setTemplateFormId(UUID templateFormId) {
		this.templateFormId = templateFormId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public List<MaintenanceFormFieldResponses> getFields() {
		return fields;
	}
	public void setFields(List<MaintenanceFormFieldResponses> fields) {
		this.fields = fields;
	}
	public List<MaintenanceFormTablesResponses> getTables() {
		return tables;
	}
	public void setTables(List<MaintenanceFormTablesResponses> tables) {
		this.tables = tables;
	}
	public List<MaintenanceObjectsShared> getSharedObjects() {
		return sharedObjects;
	}
	public void setSharedObjects(List<MaintenanceObjectsShared> sharedObjects) {
		this.sharedObjects = sharedObjects;
	}
	
	// Parses a "/Date(millis+offset)/" JSON date into a Date
	public static Date JsonDateToDate(String jsonDate)
	{
		// Group 2 is the milliseconds, and an optional "+offset" or "-offset" is dropped and not
		// applied. For example, "/Date(1000+0200)/" gives "1000".
		String JSONDateToMilliseconds = "\\/(Date\\((-?\\d+)([+-].*)?\\))\\/";
		Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
		// If the text does not match, nothing is replaced and the whole string reaches the Long
		// parse, which then throws NumberFormatException unless it is already a plain integer.
		String result = pattern.matcher(jsonDate).replaceAll("$2");
		// Date(long) reads the value as milliseconds since the Unix epoch, so 1000 gives one
		// second after it.
		Date data = new Date(new Long(result));
		return data;
	}
}
