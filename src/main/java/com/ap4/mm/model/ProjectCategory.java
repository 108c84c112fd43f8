package com.ap4.mm.model;

/**
 * ProjectCategory class, used to hold and filter data referring the Categories created by a user to store his
 * projects. 
 * 
 */

public class ProjectCategory {

	private String id;
	private String name;
	private String constId;

	public ProjectCategory(String id, String name, String constId) {
		this.setId(id);
		this.setName(name);
		this.setConstId(constId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConstId() {
		return constId;
	}

	public void setConstId(String constId) {
		this.constId = constId;
	}

	/**
	 * Equality uses only the case-sensitive name, ignoring id and constId. Two categories with the
	 * same name count as one in sets and in contains checks.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this.getName().compareTo(((ProjectCategory) obj).getName()) == 0)
			return true;
		
		return false;
	}

	/**
	 * Hashes the name so that it stays consistent with equals. A null name throws.
	 */
	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}
}
