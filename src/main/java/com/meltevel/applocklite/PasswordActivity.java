package com.meltevel.applocklite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The lock screen for the numeric PIN (type "1", a keypad) and the text password (type "3", a
 * text field). A locked app with the fake popup on first shows a fake crash popup: OK goes home,
 * a long press on OK shows the lock screen. With the finger popup on, the fake fingerprint screen
 * comes first and its grant unlocks.
 */
public class PasswordActivity extends BaseActivity
{
	private static final int REQUEST_FINGER = 1;

	private String pwdType;
	private String entered = "";
	private TextView enteredView;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		pwdType = getIntent().getStringExtra("pwd_type");
		if (pwdType == null)
		{
			pwdType = prefs.getPwdType();
		}
		enteredView = (TextView) findViewById(R.id.txt_entered);
		passwordField = (EditText) findViewById(R.id.edit_password);
		if (prefs.isUseRandomKeypad())
		{
			shuffleDigits();
		}
		if ("3".equals(pwdType))
		{
			findViewById(R.id.keypad).setVisibility(View.GONE);
			enteredView.setVisibility(View.GONE);
			passwordField.setVisibility(View.VISIBLE);
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						checkPassword(passwordField.getText().toString());
						return true;
					}
					return false;
				}
			});
		}

		if (getIntent().getBooleanExtra("fake_popup", false))
		{
			findViewById(R.id.password_layout).setVisibility(View.INVISIBLE);
			showFakePopup();
		}
		else
		{
			showFingerPopupIfOn();
		}
	}

	// the ten digit keys take shuffled places; C and OK stay
	private void shuffleDigits()
	{
		ArrayList<Button> keys = new ArrayList<Button>();
		ArrayList<CharSequence> digits = new ArrayList<CharSequence>();
		ViewGroup keypad = (ViewGroup) findViewById(R.id.keypad);
		for (int row = 0; row < keypad.getChildCount(); row++)
		{
			ViewGroup keyRow = (ViewGroup) keypad.getChildAt(row);
			for (int i = 0; i < keyRow.getChildCount(); i++)
			{
				if (keyRow.getChildAt(i).getId() == View.NO_ID)
				{
					keys.add((Button) keyRow.getChildAt(i));
					digits.add(((Button) keyRow.getChildAt(i)).getText());
				}
			}
		}
		Collections.shuffle(digits);
		for (int i = 0; i < keys.size(); i++)
		{
			keys.get(i).setText(digits.get(i));
		}
	}

	private void keyFeedback(View key)
	{
		if (key != null && prefs.isUseKeypadHaptic())
		{
			key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}

	private void showFakePopup()
	{
		prefs.incrementFakePopupCount();
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(StringUtils.formatResString(this, R.string.msg_fake_popup, AppUtils.getAppLabel(this, packageName)))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					AppUtils.goHomeLauncher(PasswordActivity.this);
					finish();
				}
			})
			.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				dialog.dismiss();
				findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
				showFingerPopupIfOn();
				return true;
			}
		});
	}

	private void showFingerPopupIfOn()
	{
		if (getIntent().getBooleanExtra("finger_popup", false))
		{
			startActivityForResult(new Intent(this, FingerPrintActivity.class), REQUEST_FINGER);
		}
	}

	// the fingerprint screen finishes on its own only after a grant; leaving it otherwise closes
	// this screen too (FingerPrintActivity.onStop)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FINGER && !isFinishing())
		{
			finishWithAction();
		}
	}

	public void onDigitClick(View view)
	{
		keyFeedback(view);
		entered += ((Button) view).getText();
		enteredView.setText(entered.replaceAll(".", "\u25CF"));
		// with auto login the right PIN unlocks without OK
		if (prefs.isAutoLogin() && AppUtils.checkLockPassword(this, action, entered, pwdType))
		{
			finishWithAction();
		}
	}

	public void onClearClick(View view)
	{
		keyFeedback(view);
		entered = "";
		enteredView.setText("");
	}

	public void onOkClick(View view)
	{
		keyFeedback(view);
		checkPassword("3".equals(pwdType) ? passwordField.getText().toString() : entered);
	}

	private void checkPassword(String password)
	{
		if (AppUtils.checkLockPassword(this, action, password, pwdType))
		{
			finishWithAction();
		}
		else
		{
			onClearClick(null);
			passwordField.setText("");
			onUnlockAttempt("password", "" + getText(R.string.col_password));
		}
	}
}
