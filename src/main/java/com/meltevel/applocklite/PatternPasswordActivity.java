package com.meltevel.applocklite;

import android.os.Bundle;
import android.widget.TextView;

import com.meltevel.applocklite.pattern.LockPatternView;
import com.meltevel.applocklite.pattern.PatternLockStore;

import java.util.List;

public class PatternPasswordActivity extends BaseActivity implements LockPatternView.OnPatternListener
{
	private LockPatternView patternView;
	private PatternLockStore patternStore;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pattern_password);

		TextView hintView = (TextView) findViewById(R.id.pattern_hint);
		hintView.setText(prefs.getPwdFaceMsgPattern(this));

		patternView = (LockPatternView) findViewById(R.id.pattern_lock_view);
		patternView.setPathVisible(prefs.isUseDrawPath());
		patternView.setOnPatternListener(this);

		patternStore = new PatternLockStore(getContentResolver(), this);
	}

	@Override
	public void onPatternDetected(List<Integer> cells)
	{
		if (patternStore.checkPattern(cells))
		{
			finishWithAction();
		}
		else
		{
			// pattern is incorrect so refuse access
			patternView.clearPattern();
			onUnlockAttempt("pattern", "" + getText(R.string.col_pattern));
		}
	}
}
