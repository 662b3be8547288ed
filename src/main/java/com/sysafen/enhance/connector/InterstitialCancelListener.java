/*
 * Cancel handler for the dummy interstitial dialog; cancelling does nothing more.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;

class InterstitialCancelListener implements DialogInterface.OnCancelListener {

	public void onCancel(DialogInterface dialog) {
	}

}
