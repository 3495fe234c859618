package com.meltevel.applocklite.model;

/**
 * One day of the time-based lock: whether it is on and its "HH:mm" window.
 */
public class TimeSchedule {
	private int day;
	private boolean enabled;
	private String startTime;
	private String endTime;

	public void setDay(int day) {
		this.day = day;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
