package com.cydevia.alm.tracker.model;

/**
 * Stand-in for the host platform's work item.
 */
public interface IWorkItem {

	String getId();

	IType getType();

	IProject getProject();
}
