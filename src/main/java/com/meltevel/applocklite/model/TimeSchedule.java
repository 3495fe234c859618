package com.meltevel.applocklite.model;

import com.meltevel.applocklite.f.TimeSlot;

/**
 * One day of the time-based lock as the service loads it: the same day entry the settings dialog
 * edits.
 */
public class TimeSchedule extends TimeSlot {

	public void setDay(int day) {
		setDayIndex(day);
	}

	public void setEnabled(boolean enabled) {
		setDayChecked(enabled);
	}
}
