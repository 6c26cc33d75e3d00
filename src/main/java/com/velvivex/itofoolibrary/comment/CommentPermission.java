/*
 * Answers whether the user may comment on a baby by delegating to Permission.canComment; an id of
 * zero or below is refused without a lookup.
 */
package com.velvivex.itofoolibrary.comment;

import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Permission;

public class CommentPermission {
	public static boolean hasCommentPermission(BabyInformation information) {
		return Permission.canComment(information);
    }

	public static boolean hasCommentPermission(int babyId) {
		if (babyId > 0)
			return hasCommentPermission(BabyList.getInstance().getBabyById(babyId));
		return false;
    }
	
}
