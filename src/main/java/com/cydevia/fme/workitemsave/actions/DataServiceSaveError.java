/*
 * Carries a failure from the data service's own save, kept as the cause.
 */
package com.cydevia.fme.workitemsave.actions;

public class DataServiceSaveError extends Exception {

	private static final long serialVersionUID = 4938968958586726363L;

	public DataServiceSaveError(Throwable originalerror) {
		super(originalerror);
	}
}
