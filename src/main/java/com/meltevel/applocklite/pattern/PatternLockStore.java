package com.meltevel.applocklite.pattern;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the lock pattern as the SHA-256 hex of its cell sequence (for example "0,1,2,5,8") in
 * the default SharedPreferences.
 */
public class PatternLockStore
{
	static final String KEY_PATTERN_HASH = "lock_pattern_hash";

	private ContentResolver resolver;
	private Context context;

	public PatternLockStore(ContentResolver resolver, Context context)
	{
		this.resolver = resolver;
		this.context = context;
	}

	public boolean hasPattern()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PATTERN_HASH, null) != null;
	}

	public void savePattern(List<Integer> cells)
	{
		String hash = hashOf(cells);
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString(KEY_PATTERN_HASH, hash);
		edit.commit();
		PatternLoader.patternHash = hash;
	}

	// checks against the hash that PatternLoader cached
	public boolean checkPattern(List<Integer> cells)
	{
		// the cache is empty when the lock screen opens in a process that has not loaded it yet
		if (PatternLoader.patternHash == null)
		{
			new PatternLoader(resolver, context);
		}
		return hashOf(cells).equals(PatternLoader.patternHash);
	}

	private static String hashOf(List<Integer> cells)
	{
		StringBuilder sequence = new StringBuilder();
		for (int i = 0; i < cells.size(); i++)
		{
			if (i > 0)
			{
				sequence.append(',');
			}
			sequence.append(cells.get(i));
		}

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(sequence.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
