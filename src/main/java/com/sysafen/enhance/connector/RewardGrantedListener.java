/*
 * Success-button handler of the dummy rewarded-ad dialog, which fakes an onRewardGranted event.
 */
package com.sysafen.enhance.connector;

import android.content.DialogInterface;
import android.content.Intent;

class RewardGrantedListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		// onReceive hands the callback ITEM with value 0; with no sdkId extra, m_lastRewardSdkId
		// becomes null.
		FglEnhance.m_receiver.onReceive(FglEnhance.m_activity, new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onRewardGranted").putExtra("rewardType", "ITEM").putExtra("rewardValue", 0));
	}

}
