package com.cydevia.alm.tracker;

/**
 * Stand-in for the host platform's tracker service.
 */
public class TrackerService implements ITrackerService {
}
