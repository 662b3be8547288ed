/*
 * OK-button handler for the dummy offerwall dialog; a click does nothing more.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;

class OfferwallOkListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
	}

}
