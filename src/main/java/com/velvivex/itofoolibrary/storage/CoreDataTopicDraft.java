/*
 * Keeps one draft text per integer id in the CoreDataTopicDraft table. getTopicDraftById reads the
 * draft. updateTopicDraftWithId stores it with createOrUpdate, or for null or zero-length text
 * deletes the row through deleteTopicDraftById. All three methods use the helper's
 * RuntimeExceptionDao and print and swallow any exception.
 */
package com.velvivex.itofoolibrary.storage;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CoreDataTopicDraft")
public class CoreDataTopicDraft {

	public CoreDataTopicDraft(){}

	@DatabaseField(columnName = "id", id = true) public int id;
	@DatabaseField(columnName = "content") public String content;


	/**
	 * Returns null both when no draft exists and when the lookup fails.
	 */
	public static String getTopicDraftById(int id) {
		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataTopicDraft, Integer> dao = dbHelper.getRuntimeExceptionDao(CoreDataTopicDraft.class);
			CoreDataTopicDraft out = dao.queryForId(id);
			if (out != null) {
				return out.content;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void deleteTopicDraftById(int id) {
		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataTopicDraft, Integer> dao = dbHelper.getRuntimeExceptionDao(CoreDataTopicDraft.class);
			dao.deleteById(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateTopicDraftWithId(int id, String content) {
		// TextUtils.isEmpty is true for null and zero-length text, so clearing a draft removes its
		// row instead of storing blank content.
		if (TextUtils.isEmpty(content)) {
			// 如果 content 为空 那么删除这条记录
			deleteTopicDraftById(id);
			return;
		}

		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataTopicDraft, Integer> dao = dbHelper.getRuntimeExceptionDao(CoreDataTopicDraft.class);
			CoreDataTopicDraft in = new CoreDataTopicDraft();
			in.id = id;
			in.content = content;

			// createOrUpdate inserts when no row has this id and overwrites the content otherwise,
			// so repeated saves keep one row per id.
			dao.createOrUpdate(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
