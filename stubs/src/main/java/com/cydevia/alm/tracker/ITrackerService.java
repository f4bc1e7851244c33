package com.cydevia.alm.tracker;

/**
 * Stand-in for the host platform's tracker service, handed to hook scripts; nothing calls a member.
 */
public interface ITrackerService {
}
