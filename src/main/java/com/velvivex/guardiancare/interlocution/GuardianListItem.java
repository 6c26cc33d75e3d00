package com.velvivex.guardiancare.interlocution;

import android.view.View;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class GuardianListItem {

	/**
	 * List row for one baby whose detail text shows a topic count.
	 */
	public static abstract class AbsBabyTopicCountItem extends ZListView.ZListWebImageDetailItem {
		BabyInformation mBaby;

		public AbsBabyTopicCountItem(BabyInformation baby) {
			super();
			mBaby = baby;
			if (mBaby != null) {
				mTitle = mBaby._name;
			}
		}

		public BabyInformation getBaby() {
			return mBaby;
		}

		public void setCount(int count) {
			mDetail = String.valueOf(count);
		}

		@Override
		public void refillView(View rootView) {
			super.refillView(rootView);
			ZListView.ZListWebImageDetailItem.ViewHolder holder = (ZListView.ZListWebImageDetailItem.ViewHolder) rootView.getTag();
			holder.iv_topmost.setVisibility(View.INVISIBLE);
			holder.frameChoice.setVisibility(View.GONE);
			// refillView, hasPushMsg and hasUnRead read mBaby._babyid, so they require a non-null
			// baby even though the constructor accepts null.
			BabyUtility.displayBabyImageView(mBaby._babyid, holder.photo);
			holder.hasNewMsg.setVisibility(this.hasUnRead()?View.VISIBLE:View.GONE);
			holder.draft.setVisibility(View.GONE);
		}

		public boolean hasPushMsg() {
			return BabyPushMessage.sIntance.isBabyHasPushMessage(1, mBaby._babyid);
		}

		public boolean hasUnRead() {
			return hasPushMsg();
		}

		@Override
		public boolean isArrowShown() {
			return true;
		}
	}
}
