/*
 * A callback with no arguments and no result, used by dialog buttons.
 */
package com.meltevel.applocklite.util;

public interface ActionCallback {
	void onAction();
}
