package com.meltevel.applocklite.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.applocklite.R;
import com.meltevel.applocklite.util.AppLockPrefs;

import java.util.ArrayList;
import java.util.List;

public class ChooseLockPatternExampleActivity extends Activity implements LockPatternView.OnPatternListener
{
	private static final int MIN_CELLS = 4;

	private TextView titleView;
	private LockPatternView patternView;
	// the first drawing, waiting for its confirmation; null while none is pending
	private List<Integer> firstPattern;
	private AppLockPrefs prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_pattern);

		prefs = new AppLockPrefs(this);
		titleView = (TextView) findViewById(R.id.pattern_choose_title);
		patternView = (LockPatternView) findViewById(R.id.pattern_choose_view);
		patternView.setOnPatternListener(this);
	}

	public void cancelPattern(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onPatternDetected(List<Integer> cells)
	{
		if (firstPattern == null)
		{
			if (cells.size() < MIN_CELLS)
			{
				titleView.setText(R.string.pattern_msg_too_short);
			}
			else
			{
				firstPattern = new ArrayList<Integer>(cells);
				titleView.setText(R.string.pattern_msg_confirm);
			}
			patternView.clearPattern();
		}
		else if (firstPattern.equals(cells))
		{
			// pattern confirmed so save it
			new PatternLockStore(getContentResolver(), this).savePattern(cells);
			prefs.setPwdType("2");

			Toast.makeText(this, R.string.pattern_msg_saved, Toast.LENGTH_LONG).show();

			setResult(RESULT_OK);
			finish();
		}
		else
		{
			// confirmation differs so start over
			firstPattern = null;
			titleView.setText(R.string.pattern_msg_mismatch);
			patternView.clearPattern();
		}
	}
}
