package com.meltevel.applocklite.f;

/**
 * One row of the time-based lock dialog.
 */
public class TimeSlot {
	private String label;
	private int dayIndex;
	private boolean dayChecked;
	private String startTime;
	private String endTime;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}

	public boolean isDayChecked() {
		return dayChecked;
	}

	public void setDayChecked(boolean dayChecked) {
		this.dayChecked = dayChecked;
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
