package com.meltevel.applocklite.util;

/**
 * Device administration for the app, so that it cannot be removed without turning it off first.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
