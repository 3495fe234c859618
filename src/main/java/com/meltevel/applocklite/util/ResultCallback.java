/*
 * Single-method callback through which a step hands back its outcome as an untyped Object.
 */
package com.meltevel.applocklite.util;

public interface ResultCallback {
	void onResult(Object result);
}
