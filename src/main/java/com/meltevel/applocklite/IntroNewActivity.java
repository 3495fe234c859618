package com.meltevel.applocklite;

/**
 * A second way into the app, off until AppUtils.enableIntroActivity turns it on; it starts as
 * the launcher entry does.
 */
public class IntroNewActivity extends StartMainPopupActivity
{
}
