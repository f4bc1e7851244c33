package com.cydevia.platform.persistence;

/**
 * Stand-in for the host platform's data service: stores any object it is given.
 */
public interface IDataService {

	void save(Object object);
}
