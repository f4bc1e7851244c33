package com.cydevia.platform.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host platform's data service: keeps what is saved in memory, as text at the time of
 * the save, so a caller can read what was stored.
 */
public class DataService implements IDataService {

	public static final List<String> SAVED = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void save(Object object) {
		SAVED.add(String.valueOf(object));
	}
}
