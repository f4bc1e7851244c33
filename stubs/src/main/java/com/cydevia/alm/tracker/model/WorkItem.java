package com.cydevia.alm.tracker.model;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

/**
 * Stand-in for the host platform's work item: project, type, id and a title that scripts may read and
 * set; a missing project or type is null. save() saves it through the platform's data service.
 */
public class WorkItem implements IWorkItem {

	private final String project;
	private final String type;
	private final String id;
	private String title;

	public WorkItem(String project, String type, String id, String title) {
		this.project = project;
		this.type = type;
		this.id = id;
		this.title = title;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IType getType() {
		return type == null ? null : () -> type;
	}

	@Override
	public IProject getProject() {
		return project == null ? null : () -> project;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void save() {
		((IDataService) PlatformContext.getPlatform().lookupService(IDataService.class)).save(this);
	}

	@Override
	public String toString() {
		return project + "/" + type + "/" + id + "/" + title;
	}
}
