/*
 * Holds session data, content versions and news, plus per-key timestamps and the last login time
 * used to judge whether cached data for a key is still fresh; reset clears all of them.
 */
package com.belratix.base;

public class RootGameContext {
	public StormHashMap session;

	public String cdnVersion;

	public String contentCdnVersion;

	public StormHashMap news;

	protected StormHashMap _timestamps;

	protected long _lastLoginTime;

	public void reset() {
		cdnVersion = null;
		contentCdnVersion = null;

		_timestamps = null;
		session = null;
		news = null;

		_lastLoginTime = 0;
	}

	public void updateTimestampForKey(String key) {
		if (_timestamps == null) {
			_timestamps = new StormHashMap();
		}
		_timestamps.put(key, System.currentTimeMillis());
	}

	public void removeTimestampForKey(String key) {
		if (_timestamps != null) {
			_timestamps.remove(key);
		}
	}

	/**
	 * True only if key was stamped less than timeout seconds ago, e.g. stamped 30000 ms ago with
	 * timeout 60 gives 30000 < 60000, so valid; a missing map or key gives false.
	 */
	public boolean isKeyValid(String key, int timeout) {
		if (_timestamps == null) {
			return false;
		}
		Object timestampObj = _timestamps.get(key);
		if (timestampObj == null) {
			return false;
		}
		long timeoutMs = ((Long) timestampObj).longValue();
		return (timeoutMs > 0) && (System.currentTimeMillis() - timeoutMs < timeout * 1000);
	}

	public void updateLoginTime() {
		_lastLoginTime = System.currentTimeMillis();
	}

	/**
	 * If no login time is recorded, it is set now, so the first call returns 0.
	 */
	public int secondsSinceLastLogin() {
		if (_lastLoginTime <= 0) {
			updateLoginTime();
		}
		return (int) ((System.currentTimeMillis() - _lastLoginTime) / 1000);
	}
}
