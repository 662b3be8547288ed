/*
 * Cancel handler for the dummy offerwall dialog; cancelling does nothing more.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;

class OfferwallCancelListener implements DialogInterface.OnCancelListener {

	public void onCancel(DialogInterface dialog) {
	}

}
