/*
 * Pairs a response id and a template field id with the response text in a serializable bean. The
 * fields are public as well as having getters and setters, so both routes change the same state.
 */
package com.ap4.mm.elergone;

import java.io.Serializable;
import java.util.UUID;

public class MaintenanceFormFieldResponses implements Serializable { 
	public UUID  responseId = null;
	public UUID  templateFieldId = null;
	/**
	 * Starts empty rather than null, so a fresh object reads as a blank response.
	 */
	public String response = "";
	
	public UUID getResponseId() {
		return responseId;
	}
	public void setResponseId(UUID responseId) {
		this.responseId = responseId;
	}
	public UUID getTemplateFieldId() {
		return templateFieldId;
	}
	public void setTemplateFieldId(UUID templateFieldId) {
		this.templateFieldId = templateFieldId;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}

}
