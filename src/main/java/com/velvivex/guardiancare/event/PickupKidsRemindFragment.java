/*
 * Extends the shared pickup reminder screen so that, once its view exists, it queries the call
 * setting for the event's baby. It looks the baby up in BabyList first and falls back to
 * PickupMinder, doing nothing when the id is 0 or neither source knows the baby.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;

public class PickupKidsRemindFragment extends com.velvivex.itofoolibrary.event.PickupKidsRemindFragment
{
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		if ( mBabyId != 0 )
		{
			BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
			if ( baby != null )
			{
				queryBabyMamiCall(baby);
			}
			else
			{
				// Babies known only to PickupMinder are still queried.
				baby = PickupMinder.getInstance().getBabyById(mBabyId);
				if ( baby != null )
					queryBabyMamiCall(baby);
			}
		}
	}
}
