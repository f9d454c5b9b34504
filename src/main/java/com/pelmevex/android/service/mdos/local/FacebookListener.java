/*
 * Contract for showing a Facebook dialog: action names the dialog, params carry its fields, and
 * listener receives its outcome.
 */
package com.pelmevex.android.service.mdos.local;

import android.os.Bundle;

/**
 * Shows a Facebook dialog for a Facebook object.
 */
public interface FacebookListener {

	public void showDialog(com.facebook.android.Facebook facebook, String action, Bundle params, com.facebook.android.Facebook.DialogListener listener);
}
