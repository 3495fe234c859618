/*
 * Fragment that fills the info screen once its activity exists. onCreate creates prefs, which
 * onActivityCreated later reads. onActivityCreated widens the layout to 600 dp on tablets, appends
 * the version name and turns contact strings in the thanks text into HTML links. It then shows the
 * SMS lock text with the stored password and sets the buy section by market. Finally it sets the
 * run-from-password flag.
 */
package com.meltevel.applocklite;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltevel.applocklite.util.AppConfig;
import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.ImageTextButton;
import com.meltevel.applocklite.util.StringUtils;

public class InfoActivity extends BaseFragment
{
	private AppLockPrefs prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.info, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		String versionName = AppUtils.getVersionName(activity);
		
		// check whether running on a tablet and adjust layout if required
		if (AppUtils.isTablet(activity))
        {	 
			LinearLayout mainLayout = (LinearLayout)activity.findViewById(R.id.info_layout);
			// The cast assumes the info layout sits inside a FrameLayout.
			FrameLayout.LayoutParams currentLayoutParams = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
			final int newWidth = AppUtils.dpToPx(activity, 600); 
			currentLayoutParams.width = newWidth;
			currentLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			mainLayout.setLayoutParams(currentLayoutParams);
        }
		
		TextView appName = (TextView)activity.findViewById(R.id.app_name);
		appName.setText(appName.getText() + " v" + versionName);
		appName.setMovementMethod(LinkMovementMethod.getInstance());
	
		String thxInfo = getResources().getString(R.string.info_thx_01);
		
		// convert email address to clickable links
		thxInfo = thxInfo.replaceAll("contributor@mail.example", "<a href='mailto:contributor@mail.example'>contributor@mail.example</a>");
		thxInfo = thxInfo.replaceAll("developer@mail.example", "<a href='mailto:support@mail.example'>support@mail.example</a>");
		
		// convert twitter account to clickable link
		thxInfo = thxInfo.replaceAll("@appdeveloper", "<a href=\"http://www.twitter.com/appdeveloper\">@appdeveloper</a>");
		
		// convert website url to clickable link
		thxInfo = thxInfo.replaceAll("http://blog.developer.example", "<a href=\"http://blog.developer.example\">http://blog.developer.example</a>");
		
		// convert \n to <br> for html
		thxInfo = thxInfo.replaceAll("\n", "<br>");
		
		TextView infoText = (TextView)activity.findViewById(R.id.info_thx);
		infoText.setText(Html.fromHtml(thxInfo));
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// display sms message text
		TextView smsLock = (TextView)activity.findViewById(R.id.txt_sms_lock);
		// Inserts the current password into the SMS instruction text.
		smsLock.setText(StringUtils.formatResString(activity, R.string.info_manual_25, prefs.getPassword()));
		
		if (AppConstants.buyAppEnabled)
		{
			activity.findViewById(R.id.buy_app).setVisibility(View.VISIBLE);			
			// add event listener for the buy full version button
			ImageTextButton button = (ImageTextButton)activity.findViewById(R.id.btn_buy_app);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cleared before opening the store page.
					MainActivity.buyFlowActive = false;
					AppUtils.openAppMarketPage(v.getContext());
				}
			});
			
			// GOOGLE keeps the buy button; AMAZON hides both the button and the buy message; any
			// other market hides only the button.
			if (!"GOOGLE".equals(AppConfig.marketName))
			{
				if ("AMAZON".equals(AppConfig.marketName))
				{
					activity.findViewById(R.id.info_buy_msg).setVisibility(View.GONE);
				}
				
				button.setVisibility(View.GONE);				
			}
		}
		
		prefs.setRunFromPassword(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
       	// Created here so that onActivityCreated, which runs later, can read it.
       	prefs = new AppLockPrefs(activity);
	}		
}
