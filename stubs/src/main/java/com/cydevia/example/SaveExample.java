package com.cydevia.example;

import com.cydevia.alm.tracker.model.WorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.DataService;
import com.cydevia.platform.persistence.IDataService;

/**
 * Stand-in for the host platform's part: builds the platform, takes its data service and saves one work
 * item for each argument "project/type/id/title" (an empty project or type is left out), then prints
 * the item as the data service stored it, or the message of the exception that refused it.
 */
public class SaveExample {

	public static void main(String[] args) {
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		for (String arg : args) {
			String[] fields = arg.split("/", 4);
			WorkItem workItem = new WorkItem(emptyToNull(fields[0]), emptyToNull(fields[1]), fields[2], fields[3]);
			int before = DataService.SAVED.size();
			try {
				dataService.save(workItem);
				System.out.println("saved:   " + DataService.SAVED.subList(before, DataService.SAVED.size()));
			} catch (RuntimeException e) {
				System.out.println("refused: " + e.getMessage());
			}
		}
	}

	private static String emptyToNull(String field) {
		return field.isEmpty() ? null : field;
	}
}
