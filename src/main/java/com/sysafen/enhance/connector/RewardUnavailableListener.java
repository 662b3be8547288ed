/*
 * Failure-button handler of the dummy rewarded-ad dialog, which fakes an onRewardUnavailable
 * event.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;
import android.content.Intent;

class RewardUnavailableListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		// onReceive takes and clears the stored reward callback before calling it.
		FglEnhance.m_receiver.onReceive(FglEnhance.m_activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onRewardUnavailable"));
	}

}
