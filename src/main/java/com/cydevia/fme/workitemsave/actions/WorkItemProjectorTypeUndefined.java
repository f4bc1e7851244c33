/*
 * Signals that the type id or project id of the work item could not be read.
 */
package com.cydevia.fme.workitemsave.actions;

public class WorkItemProjectorTypeUndefined extends Exception {

	private static final long serialVersionUID = -8569541384924732417L;
}
