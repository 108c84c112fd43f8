package com.ap4.mm.model;

import java.util.ArrayList;

/**
 * ProjectsCategories is the container class, containing an Array of Projects and an Array of Categories.
 *
 */

public class ProjectsCategories {

	private ArrayList<ProjectCategory> categories;
	private ArrayList<Project> projects;

	/**
	 * Keeps the caller's lists without copying them, so changes made through either reference show
	 * up in both.
	 */
	public ProjectsCategories(ArrayList<ProjectCategory> categories, ArrayList<Project> projects) {
		this.categories = categories;
		this.projects = projects;
	}

	public ArrayList<ProjectCategory> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<ProjectCategory> categories) {
		this.categories = categories;
	}

	public ArrayList<Project> getProjects() {
		return projects;
	}

	public void setProjects(ArrayList<Project> projects) {
		this.projects = projects;
	}

}
