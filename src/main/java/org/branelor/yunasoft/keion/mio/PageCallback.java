/*
 * Receives the task's status code, HTML page, auth-failure and cache flags.
 */
package org.branelor.yunasoft.keion.mio;

public interface PageCallback {
	void onResult(int resultCode, String res, boolean authFailed, boolean fromCache);
}
