package com.ap4.mm;

import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.ToDo;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities (to-do categories) of the current project, each holding its open to-dos. getList
 * returns the shared list itself, so changes made through it reach every screen.
 */
public class ActivitiesList {

	private static List<Activity> list = new ArrayList<Activity>();

	public static List<Activity> getList() {
		return list;
	}

	public static void setList(List<Activity> list) {
		ActivitiesList.list = list;
	}

	public static void addActivity(Activity activity) {
		list.add(activity);
	}

	/**
	 * Adds the to-do to the very activity object given.
	 */
	public static void addTodoInActivity(Activity activity, ToDo todo) {
		activity.addTodo(todo);
	}

	/**
	 * The collaborators of an active assignee filter. No such filter is kept here, so this is
	 * always null.
	 */
	public static List<Collaborator> getAllCollaborators() {
		return null;
	}

	/**
	 * All the to-dos of the given activities, in order.
	 */
	public static List<ToDo> getAllTodos(List<Activity> activities) {
		List<ToDo> todos = new ArrayList<ToDo>();
		for (Activity activity : activities) {
			todos.addAll(activity.getM_listTodos());
		}
		return todos;
	}
}
