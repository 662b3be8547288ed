/*
 * Cancel handler for the dummy special-offer dialog; cancelling does nothing more.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;

class SpecialOfferCancelListener implements DialogInterface.OnCancelListener {

	public void onCancel(DialogInterface dialog) {
	}

}
