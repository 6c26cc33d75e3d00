/*
 * Stores each group's unsent text in one row keyed by group id, through the helper's
 * RuntimeExceptionDao; an empty text removes the row instead of saving it. Every method prints and
 * swallows exceptions.
 */
package com.velvivex.itofoolibrary.storage;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Unsent message text of a group chat, one draft per group id.
 */
@DatabaseTable(tableName = "CoreDataGroupMsgDraft")
public class CoreDataGroupMsgDraft {

	public CoreDataGroupMsgDraft(){}

	@DatabaseField(columnName = "id", id = true) public String id;
	@DatabaseField(columnName = "content") public String content;


	/**
	 * Returns the saved text, or null when the group has no draft or the lookup throws.
	 */
	public static String getGroupMsgDraftById(String id) {
		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataGroupMsgDraft, String> dao = dbHelper.getRuntimeExceptionDao(CoreDataGroupMsgDraft.class);
			CoreDataGroupMsgDraft out = dao.queryForId(id);
			if (out != null) {
				return out.content;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deleting an id that has no row does nothing.
	 */
	private static void deleteGroupMsgDraftById(String id) {
		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataGroupMsgDraft, String> dao = dbHelper.getRuntimeExceptionDao(CoreDataGroupMsgDraft.class);
			dao.deleteById(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * createOrUpdate inserts a new row or replaces the content of an existing one with the same
	 * id, so each group keeps at most one draft.
	 */
	public static void updateGroupMsgDraftWithId(String id, String content) {
		if (TextUtils.isEmpty(content)) {
			// 如果 content 为空 那么删除这条记录
			deleteGroupMsgDraftById(id);
			return;
		}

		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataGroupMsgDraft, String> dao = dbHelper.getRuntimeExceptionDao(CoreDataGroupMsgDraft.class);
			CoreDataGroupMsgDraft in = new CoreDataGroupMsgDraft();
			in.id = id;
			in.content = content;

			dao.createOrUpdate(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
