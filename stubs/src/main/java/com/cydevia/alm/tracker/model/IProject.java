package com.cydevia.alm.tracker.model;

/**
 * Stand-in for the host platform: the project of a work item.
 */
public interface IProject {

	String getId();
}
