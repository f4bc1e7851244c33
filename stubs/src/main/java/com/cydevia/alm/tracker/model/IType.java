package com.cydevia.alm.tracker.model;

/**
 * Stand-in for the host platform: the type of a work item.
 */
public interface IType {

	String getId();
}
