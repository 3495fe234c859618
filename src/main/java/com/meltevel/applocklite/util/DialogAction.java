package com.meltevel.applocklite.util;

import android.app.Dialog;

/**
 * A dialog button's action; the action dismisses the dialog itself when it is done.
 */
public interface DialogAction {
	void onAction(Dialog dialog);
}
