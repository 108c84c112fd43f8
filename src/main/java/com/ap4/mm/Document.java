/*
 * Serializable model of a document whose ID, type, name, version, file size and MIME type are all
 * strings, plus a nested ListDocuments wrapper around a list of documents. Each constructor fills
 * a different subset of fields and leaves the rest null. getObjectID, getObjectType and
 * getObjectName read the document ID, type and name fields, and getAnexos and setAnexos read and
 * write attachments.
 */
package com.ap4.mm;

import java.io.Serializable;
import java.util.List;

/**
 * Modelo para um documento
 *
 */
public class Document implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * ID do documento
	 */
	private String documentID;
	/**
	 * Tipo de documento
	 */
	private String documentType;
	/**
	 * Nome do documento
	 */
	private String documentName;
	/**
	 * Versao do documento
	 */
	private String documentVersion;

	/**
	 * File size as text, set only by the five-argument constructor or its setter.
	 */
	private String documentFileSize;

	private String documentMimeType;

	public Document() {
		documentID = null;
		documentType = null;
		documentName = null;
	}

	public Document(String objectID, String objectType, String objectName) {
		this.documentID = objectID;
		this.documentType = objectType;
		this.documentName = objectName;
	}

	public Document(String objectID, String objectType, String objectName, String objectVersion) {
		this.documentID = objectID;
		this.documentType = objectType;
		this.documentName = objectName;
		this.documentVersion = objectVersion;
	}

	/**
	 * The fourth argument is stored as the file size and the fifth as the MIME type; version stays
	 * null.
	 */
	public Document(String objectID, String objectType, String objectName, String objectNumber, String objectMimeType) {
		this.documentID = objectID;
		this.documentType = objectType;
		this.documentName = objectName;
		this.setDocumentFileSize(objectNumber);
		this.setDocumentMimeType(objectMimeType);
	}

	/**
	 * Copies only the ID, type and name; the source's version, file size and MIME type are not
	 * carried over and stay null.
	 */
	public Document(Document document) {
		this.documentID = document.documentID;
		this.documentType = document.documentType;
		this.documentName = document.documentName;
	}

	public String getVersion() {
		return documentVersion;
	}

	public void setVersion(String Version) {
		this.documentVersion = Version;
	}

	public String getObjectID() {
		return documentID;
	}

	public void setObjectID(String objectID) {
		this.documentID = objectID;
	}

	public String getObjectType() {
		return documentType;
	}

	public void setObjectType(String objectType) {
		this.documentType = objectType;
	}

	public String getObjectName() {
		return documentName;
	}

	public void setObjectName(String objectName) {
		this.documentName = objectName;
	}

	public String getDocumentMimeType() {
		return documentMimeType;
	}

	public void setDocumentMimeType(String documentMimeType) {
		this.documentMimeType = documentMimeType;
	}

	public void setDocumentFileSize(String documentFileSize) {
		this.documentFileSize = documentFileSize;
	}

	public String getDocumentFileSize() {
		return documentFileSize;
	}

	/**
	 * Modelo que engloba uma listagem de documentos
	 * 
	 */
	public static class ListDocuments {

		/**
		 * Listagem de documentos
		 */
		public List<Document> attachments;

		/**
		 * attachments starts null, so getAnexos returns null until a list is set.
		 */
		public ListDocuments() {
			attachments = null;
		}

		public ListDocuments(List<Document> attachments) {
			this.attachments = attachments;
		}

		/**
		 * @return the attachments
		 */
		public List<Document> getAnexos() {
			return attachments;
		}

		/**
		 * @param attachments
		 *            the attachments to set
		 */
		public void setAnexos(List<Document> attachments) {
			this.attachments = attachments;
		}
	}
}
