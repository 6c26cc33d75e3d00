/*
 * Turns the parent box's sorted ReplyVerified messages into row models and answers adapter-style
 * queries (count, item, id, view type) over them. onMessageListChanged rebuilds the rows and asks
 * UserInfoList about senders that have no logo, while onMessageAdd and onMessageRemove edit the
 * rows one at a time. Each row lazily builds its own view, reusing a passed convertView's tagged
 * holder, and caches it until recycleView clears it. The parent box is reached through a weak
 * reference with no null check, so it must still be alive whenever these methods run.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.interlocution.reply.verified.ReplyVerifiedMessageList;
import com.velvivex.itofoolibrary.interlocution.verified.viewphoto.VerifiedChatViewPhotoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerifiedChatMessageBoxItems {
	
	protected static final int MSG_BOX_ITEM_TYPE_BASE_ITEM=0;
	protected static final int MSG_BOX_ITEM_TYPE_DELETE_ITEM=1;
	protected static final int MSG_BOX_ITEM_TYPE_VERIFIED_ITEM=2;
	/**
	 * Kept one above the highest type, so 2+1 gives 3; adapters need every type to lie in [0,
	 * count).
	 */
	private static final int MSG_BOX_ITEM_TYPE_TOTAL=MSG_BOX_ITEM_TYPE_VERIFIED_ITEM+1;
	
	WeakReference<VerifiedChatMessageBox> mBox;
	
	public VerifiedChatMessageBoxItems(VerifiedChatMessageBox parent){
		this.mBox=new WeakReference<VerifiedChatMessageBox>(parent);
	}
	
	/**
	 * User ids that queryUserInfo leaves out; it only reads this list, and the getter hands out
	 * the same instance.
	 */
	ArrayList<Integer> mQueryedList=new ArrayList<Integer>();
	
	public ArrayList<Integer> getQueryedList(){
		return mQueryedList;
	}
	
	/**
	 * Strips ids already in mQueryedList from the passed list, which changes the caller's list,
	 * then queries the rest; e.g. [5,7] with [7] already queried leads to one query, for 5.
	 */
	private void queryUserInfo(ArrayList<Integer> userList){
		
		if(userList==null || userList.size()==0)
			return;

		userList.removeAll(mQueryedList);
		
		if(!userList.isEmpty()){
			for(int user:userList)
				if(!mQueryedList.contains(user))
					UserInfoList.queryUserInfo(user);
		}
	}
	
	/**
	 * Positions used by getItem and getItemViewType index this list, in the order
	 * getSortedMessages returned.
	 */
	final ArrayList<MessageBoxItem> _msgItems=new ArrayList<MessageBoxItem>();
	
	public void onMessageListChanged(boolean clearAll){
		
		_msgItems.clear();
		
		//query the user first
		int userId=Network.getInstance().getUserId();
		ArrayList<Integer> userList=new ArrayList<Integer>();
		
		// A verified message that is also deleted gets no row at all, whereas an unverified
		// deleted one becomes a delete row.
		for(ReplyVerified msg:mBox.get().getMsgData().getSortedMessages()){
			if(msg.isVerified&&msg.data.deleted)
				continue;
			
			MessageBoxItem item=getMessageBoxItem(msg);
			
			// Collects each sender without a logo once, leaving out the signed-in user, so each is
			// queried a single time.
			if(TextUtils.isEmpty(item.mData.getUserLogo())
					&& !userList.contains(item.mData.getUser())
					&& item.mData.getUser()!=userId)
				userList.add(item.mData.getUser());
			
			_msgItems.add(item);
		}
		
		queryUserInfo(userList);
	}
	
	/**
	 * Appends at the end without the deleted-message filter or the user lookup that a full rebuild
	 * does.
	 */
	public void onMessageAdd(ReplyVerified reply){
		
		MessageBoxItem item=getMessageBoxItem(reply);
		_msgItems.add(item);
	}
	
	public void onMessageRemove(ReplyVerified data){
		
		for(MessageBoxItem m:_msgItems){
			// Matches on the wrapped ReplyVerified by equals and removes only the first match; the
			// break is needed because the for-each would throw ConcurrentModificationException if
			// it kept iterating after the removal.
			if(m.mData.mData.equals(data)){
				_msgItems.remove(m);
				break;
			}
		}
	}
	
	private MessageBoxItem getMessageBoxItem(ReplyVerified msg){
		
		MessageBoxItem item=null;
		// Verified wins over deleted: a message with both flags becomes a verified row, which can
		// only happen through onMessageAdd.
		if(msg.isVerified){
			item=new MessageBoxVerifiedItem(new VerifiedChatData(msg));
		}else if(msg.data.deleted){
			item=new MessageBoxDeleteItem(new VerifiedChatData(msg));
		}else{
			item=new MessageBoxBaseItem(new VerifiedChatData(msg));
		}

		return item;
	}
	
	public int getCount() {
		return _msgItems.size();
	}

	public MessageBoxItem getItem(int position) {
		return _msgItems.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever rows are added or removed.
		return position;
	}
	
	public int getItemViewType(int position) {
		
		MessageBoxItem item=getItem(position);
		return item.getItemType();
	}
	
	public int getViewTypeCount() {
		return MSG_BOX_ITEM_TYPE_TOTAL;
	}
	
	public MessageBoxItem findItemByView(View view) {
		for(MessageBoxItem item:_msgItems) {
			// Compares by identity with each row's cached view, in a linear scan.
			if (item.getItemView() == view)
				return item;
		}
		return null;
	}
	
	public void recycleView(View view){
		MessageBoxItem item=findItemByView(view);
		if(item!=null)
			item.onRecycle();
	}

	public ActionBarBaseActivity getActivity() {
		return mBox.get().getReference().getActionBarBaseActivity();
	}

	public static abstract class MessageBoxItem{
		
		protected VerifiedChatData mData;
		protected int mItemType;
		
		public MessageBoxItem(VerifiedChatData data, int itemType){
			this.mData=data;
			this.mItemType=itemType;
		}
		
		public VerifiedChatData getMessageData(){
			return this.mData;
		}
		
		public int getItemType(){
			return mItemType;
		}
		
		protected View mItemView;
		
		public View getItemView(){
			return mItemView;
		}
		
		/**
		 * Only the first call builds the view; later calls return the cached one and ignore
		 * convertView until onRecycle clears it.
		 */
		public View getItemView(int position, View convertView, ViewGroup parent){
			
			if(mItemView==null){
				mItemView=createItemView(position, convertView, parent);
			}
			return mItemView;
		}
		
		public void onRecycle(){
			mItemView=null;
		}
		
		public abstract View createItemView(int position, View convertView, ViewGroup parent);
		public abstract void refreshState();
	}
	
	class MessageBoxBaseItem extends MessageBoxItem implements View.OnClickListener, View.OnLongClickListener{

		protected ViewHolder mViewHolder;
		
		public class ViewHolder {
			WebImageView head;
			LinearLayout container;
			TextView content;
			FrameLayout imageFrame;
			WebImageView image;
			TextView detail;
		}
		
		public MessageBoxBaseItem(VerifiedChatData data) {
			super(data, MSG_BOX_ITEM_TYPE_BASE_ITEM);
		}
		
		/**
		 * The holder is stored as the view's tag, so a convertView from this layout skips the
		 * findViewById lookups.
		 */
		public View createItemView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			
			if (convertView == null) {
				
				convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item, null);
				holder = new ViewHolder();
				
				holder.head=(WebImageView)convertView.findViewById(R.id.item_head);
				holder.container=(LinearLayout)convertView.findViewById(R.id.item_msg_container);
				holder.content=(TextView)convertView.findViewById(R.id.item_content);
				holder.imageFrame=(FrameLayout)convertView.findViewById(R.id.item_image_frame);
				holder.image=(WebImageView)convertView.findViewById(R.id.item_image);
				holder.detail=(TextView)convertView.findViewById(R.id.item_detail);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The holder is kept so onClick, onLongClick and refreshState can reach the bound
			// views.
			mViewHolder=holder;
			
			holder.image.setOnClickListener(this);
			mViewHolder.image.setOnLongClickListener(this);
			holder.container.setOnClickListener(
					new TextUtility.DoubleClickListener(holder.content, 0));
			
			setViewHolder(holder, position, convertView);
			
			return convertView;
		}
		
		/**
		 * Relies on createItemView having run first, since it dereferences mViewHolder.
		 */
		public void onRecycle(){
			mViewHolder.image.setOnClickListener(null);
			mViewHolder=null;
			
			super.onRecycle();
		}
		
		public void refreshState(){
			// Does nothing while no view is bound; otherwise it rebuilds the detail text, e.g.
			// after user info arrives.
			if(mItemView!=null && mViewHolder!=null){
				mViewHolder.detail.setText(formatDetail(mItemView.getContext()));
				mViewHolder.detail.invalidate();
			}
		}
		
		public void onClick(View v){
			if(mViewHolder!=null && mViewHolder.image==v)
				onClickImageView(mViewHolder.image);
		}
		
		protected void onClickImageView(WebImageView checkView){
			// Taps are ignored until the photo has loaded.
			if(!checkView.isLoadingCompleted())
				return;
			
			ArrayList<ReplyVerified> list=new ArrayList<ReplyVerified>();
			
			for(MessageBoxItem m:_msgItems)
				list.add(m.mData.mData);
			
			// Hands the box's full current message list to ReplyVerifiedMessageList under the
			// reply-to id before starting the gallery activity with this message's id and verified
			// flag.
			ReplyVerifiedMessageList.sInstance.setUsingChatDataWithTopicId(
					mBox.get().getMsgData().getReplyToId(), list);
			 
			BaseReflectActivity.ReflectData data=BaseReflectActivity.ReflectData.createGalleryActivity();
			data.args=VerifiedChatViewPhotoFragment.createArguments(
					mBox.get().getMsgData().getReplyToId(),
					mData.mData.data.id,
					mData.mData.isVerified);
			data.clz=VerifiedChatViewPhotoFragment.class;
			data.tag=data.clz.getName();
			
			BaseReflectActivity.startReflectActivity(getActivity(), data);
		}
		
		public boolean onLongClick(View v) {
			if(mViewHolder==null)
				return false;
			// Returns true only for the image, so a long press on it is consumed without further
			// action.
			return mViewHolder.image==v;
		}
		
		protected void setViewHolder(ViewHolder holder, int position, View convertView) {
			//head icon
			setHeadIcon(holder, position, convertView);
			
			// Identity 1 gets the plain bubble and any other identity the toddler bubble; a banned
			// sender's bubble is set afterwards and so replaces either.
			if(mData.getIdentity()!=1)
			{
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
			}
			else
			{
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
			}
			
			if(UserInfoList.getInstance().isBannedUser(mData.getUser())) {
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
			}
			
			// Plain text shows the content; both image kinds treat the content as a photo
			// reference; any other mime shows an empty text and hides the image frame.
			Mime mime=Mime.getMimeByType(mData.getMime());
			if(mime.equals(Mime.MIME_PLAN_TEXT)){
				holder.content.setText(mData.getContent());
				holder.content.setVisibility(View.VISIBLE);
				holder.imageFrame.setVisibility(View.GONE);
			}else if(mime.equals(Mime.MIME_IMAGE)){
				holder.content.setText("");
				holder.content.setVisibility(View.GONE);
				
				BabyUtility.displayPhotoImage(mData.getContent(), holder.image);
				
				holder.imageFrame.setVisibility(View.VISIBLE);
			}else if(mime.equals(Mime.MIME_DUPLICATE_IMAGE)){
				holder.content.setText("");
				holder.content.setVisibility(View.GONE);
				
				BabyUtility.displayPhotoImage(mData.getContent(), holder.image);
				
				holder.imageFrame.setVisibility(View.VISIBLE);
			}
			else{
				holder.content.setText("");
				holder.content.setVisibility(View.VISIBLE);
				holder.imageFrame.setVisibility(View.GONE);
			}
			holder.detail.setText(formatDetail(convertView.getContext()));
			// Lets spans inside the detail text respond to taps.
			holder.detail.setMovementMethod(new LinkMovementMethod());
			holder.content.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
			
		}
		
		protected void setHeadIcon(ViewHolder holder, int position, View convertView)
		{
			//identity 1 is guardian, any other is toddler
			int resource = 0;
			// A banned sender overrides identity; the chosen drawable is used both as placeholder
			// and as fallback image.
			if(UserInfoList.getInstance().isBannedUser(mData.getUser()))
				resource = R.drawable.no_rule;
			else if(mData.getIdentity()!=1)
				resource = R.drawable.toddler;
			else
				resource = R.drawable.guardian;
			
			holder.head.setRound(true);
			holder.head.setImageURL(BabyUtility.formatPhotoUrl(mData.getUserLogo()),
				resource, resource);
		}
		
		/**
		 * Builds the detail line from creation time, baby, user, relationship and identity through
		 * BabyUtility.
		 */
		private SpannableStringBuilder formatDetail(Context context){
			
			SpannableStringBuilder msg=new SpannableStringBuilder();
			
			msg.append(BabyUtility.getReplyInterlocutionDetailString(context, 
					mData.formatCreatedDateTimeString(context),
					mData.getBabyId(),
					mData.getUser(),
					mData.getRelationship(),
					mData.getIdentity()
					));

			return msg;
		}
	}
	
	/**
	 * Binds like the base row but with the review layout and an extra tag area that opens the
	 * review alert.
	 */
	class MessageBoxVerifiedItem extends MessageBoxBaseItem{

		public class ViewHolder extends MessageBoxBaseItem.ViewHolder{
			ImageView review;
			LinearLayout tagLayer;
		}
		
		public MessageBoxVerifiedItem(VerifiedChatData data) {
			super(data);
			// Overwrites the type after super has set it to the base type, so the adapter keeps
			// these rows apart from base rows.
			mItemType=MSG_BOX_ITEM_TYPE_VERIFIED_ITEM;
		}

		@Override
		public View createItemView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
						
			if (convertView == null) {
				
				convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item_review, null);
				
				holder = new ViewHolder();
				
				holder.head=(WebImageView)convertView.findViewById(R.id.item_head);
				holder.container=(LinearLayout)convertView.findViewById(R.id.item_msg_container);
				holder.content=(TextView)convertView.findViewById(R.id.item_content);
				holder.imageFrame=(FrameLayout)convertView.findViewById(R.id.item_image_frame);
				holder.image=(WebImageView)convertView.findViewById(R.id.item_image);
				holder.detail=(TextView)convertView.findViewById(R.id.item_detail);
				holder.tagLayer=(LinearLayout)convertView.findViewById(R.id.tagLayer);
				holder.review=(ImageView)convertView.findViewById(R.id.review);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.image.setOnClickListener(this);
			holder.image.setOnLongClickListener(this);
			holder.container.setOnClickListener(
					new TextUtility.DoubleClickListener(holder.content, 0));
			
			// Tag-area taps go to this item's onClick alongside image taps.
			holder.tagLayer.setOnClickListener(this);
			
			mViewHolder=holder;

			setViewHolder(holder, position, convertView);
			
			return convertView;
		}
		
		public void onRecycle(){
			// This cast holds because createItemView stored the subclass holder; listeners are
			// cleared here before super sets mViewHolder to null.
			ViewHolder holder=(ViewHolder)mViewHolder;
			holder.image.setOnClickListener(null);
			holder.tagLayer.setOnClickListener(null);
			
			super.onRecycle();
		}
		
		public void onClick(View v){
			// The base class handles image taps; only the tag-area check is added.
			super.onClick(v);
			
			ViewHolder holder=(ViewHolder)mViewHolder;
			if(holder.tagLayer==v)
				onClickReview(holder.review);
		}
		
		protected void onClickReview(View view){
			// Passes the tapped review icon and this message's data to the parent's reference to
			// show the alert.
			mBox.get().getReference()
				.showReviewAlert(view,mData);
		}
	}
	
	/**
	 * Shows only a recall notice naming who deleted the message; it has no listeners.
	 */
	class MessageBoxDeleteItem extends MessageBoxItem{

		public final class DeleteViewHolder {
	        public TextView content;
	    }
		
		protected DeleteViewHolder mViewHolder;
		
		public MessageBoxDeleteItem(VerifiedChatData data) {
			super(data, MSG_BOX_ITEM_TYPE_DELETE_ITEM);
		}

		@Override
		public void refreshState() {
		}
		
		@Override
		public View createItemView(int position, View convertView, ViewGroup parent) {

			DeleteViewHolder holder;
			if (convertView == null) {
				
				convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item_recall, null);
				holder = new DeleteViewHolder();
				
				holder.content = (TextView) convertView.findViewById(R.id.item_content);
				
				convertView.setTag(holder);
				
			} else {
				holder = (DeleteViewHolder) convertView.getTag();
			}
			mViewHolder = holder;
			
			String name;
			// Messages from the signed-in user use the "yourself" string, and all other senders
			// use getShowName.
			if(mData.getUser()==Network.getInstance().getUserId()){
				name=convertView.getContext().getString(R.string.chat_recall_yourself);
			}else{
				name=getShowName(convertView.getContext());
			}
			
			mViewHolder.content.setText(convertView.getContext().getString(R.string.chat_delete_text, name));
			
			return convertView;
		}	
		
		public void onRecycle(){
			mViewHolder=null;
			
			super.onRecycle();
		}
		
		/**
		 * For identity 1 the baby's name and the relationship are merged through
		 * chat_relationship_format; any other identity returns the relationship string alone.
		 */
		protected String getShowName(Context context){
			
			String name=BabyUtility.getBabyNameNotNull(mData.getBabyId());
			String relationship=BabyUtility.getRelationShipNotNull(context, 
					mData.getUser(),
					mData.getRelationship(), 
					mData.getIdentity());
			
			if(mData.getIdentity()==1){
				
				String format=context.getString(R.string.chat_relationship_format);
				relationship=String.format(format, name,relationship);
			}
			
			return relationship;
		}
	}
}
