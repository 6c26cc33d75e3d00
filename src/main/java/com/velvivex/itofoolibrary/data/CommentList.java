package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataEvaluation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList {
	public static final int CATEGORY_EVENT = 1;
	public static final int CATEGORY_INTERLOCUTION = 2;

	public static interface OnQueryEvaluationResponse {
		public void onQuery(final CommentData response);
	}
	public static long queryEvaluation(final int babyid, final int sn, final int fid, final int category, final OnQueryEvaluationResponse response) {
		BabyInformation information = BabyList.getInstance().getBabyById(babyid);
		return Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYEVALUATION.getCommand(),
				"app/evaluation/service", 
				getQueryEvaluationRequest(sn, category),
				(information != null) ? information._communityId : 0, 
				new OnQueryEvaluationsResult(sn, fid, category, response));
	}
	
	public static long submitEvaluation(final int babyid, final int fid, final int category, final String content, final JSONArray evaluations, final Network.OnOpResult callback) {
		BabyInformation information = BabyList.getInstance().getBabyById(babyid);
		return Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.ADDEVALUATION.getCommand(),
				"app/evaluation/service", 
				getAddEvaluationRequest(fid, category, content, evaluations), 
				(information != null) ? information._communityId : 0, 
				callback);
	}
	private static JSONObject getQueryEvaluationRequest(final int sn, final int category) {
		JSONObject data = new JSONObject();
		try {
			data.put("evaluationid", sn);
			data.put("category", category);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private static JSONObject getAddEvaluationRequest(final int fid, final int category, final String content, final JSONArray evaluations) {
		JSONObject data = new JSONObject();
		try {
			data.put("content", content);
			data.put("category", category);
			data.put("fid", fid);
			data.put("evaluations", evaluations);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public static CommentData loadCommentFromDb(final int sn, final int fid, final int category) {
		CoreDataEvaluation evaluation = null;
		CoreDataEvaluation.InnerDao daoImpl = CoreDataEvaluation.newDaoImpl();
		try {
			if (sn > 0) {
				evaluation = daoImpl.queryForId(sn);
				if (evaluation != null && !TextUtils.isEmpty(evaluation._evaluation)) {
					return CommentData.parse(Network.parseJSONObject(evaluation._evaluation));
				}
			} else {
				HashMap<String, Object> condition = new HashMap<String, Object>();
				condition.put("fid", fid);
				condition.put("category", category);
				List<CoreDataEvaluation> evaluations = daoImpl.queryForFieldValues(condition);
				if (evaluations != null && evaluations.size() == 1) {
					evaluation = evaluations.get(0);
					if (evaluation != null && !TextUtils.isEmpty(evaluation._evaluation)) {
						return CommentData.parse(Network.parseJSONObject(evaluation._evaluation));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void saveCommentToDb(final int sn, final CommentData data, final int fid, final int category) {
		CoreDataEvaluation.InnerDao daoImpl = CoreDataEvaluation.newDaoImpl();
		try {
			CoreDataEvaluation evaluation = new CoreDataEvaluation();
			evaluation._evaluationId = sn;
			evaluation._evaluation = (data != null) ? data.encodeToString() : null;
			evaluation._fid = fid;
			evaluation._category = category;
			if (data != null && data.createtime != null) {
				evaluation._createTime = data.createtime.getTime();
			}
			daoImpl.createOrUpdate(evaluation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	private static class OnQueryEvaluationsResult implements Network.OnOpResult {
		public OnQueryEvaluationsResult(final int sn, final int fid, final int category, final OnQueryEvaluationResponse response) {
			mEvaluationId = sn;
			mFId = fid;
			mCategory = category;
			mResponse = response;
		}
		@Override
		public void onOpResult(long command, String service, JSONObject result,
				int opResultCode) {
			if (opResultCode == 0) {
				JSONArray items = Network.parseJSONArrayValue(result, "evaluation");
				if (items != null && items.length() > 0) {
					JSONObject item = items.optJSONObject(0);
					CommentData data = CommentData.parse(item);
					CommentList.saveCommentToDb(mEvaluationId, data, mFId, mCategory);
					mResponse.onQuery(data);
				}
			}
		}
		
		private final int mEvaluationId;
		private final int mFId;
		private final int mCategory;
		private final OnQueryEvaluationResponse mResponse;
	}
	
	public static class CommentData {
		public String 				content = null;
		public GregorianCalendar 	createtime;
		public ArrayList<Evaluation> 	evaluations = null;
		public static CommentData generateData(final String text, final JSONArray evaluations) {
			CommentData data = new CommentData();
			data.content = text;
			if (evaluations != null) {
				data.evaluations = new ArrayList<Evaluation>();
				for (int i = 0; i < evaluations.length(); ++i) {
					JSONObject item;
					try {
						item = evaluations.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					data.evaluations.add(Evaluation.parse(item));
				}
			}
			return data;
		}
		public static CommentData parse(final JSONObject object) {
			CommentData data = new CommentData();
			data.createtime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(object, "createtime"));
			data.content = Network.parseStringValue(object, "content", null);
			JSONArray evaluations = Network.parseJSONArrayValue(object, "evaluations");
			if (evaluations != null) {
				data.evaluations = new ArrayList<Evaluation>();
				for (int i = 0; i < evaluations.length(); ++i) {
					JSONObject item;
					try {
						item = evaluations.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					data.evaluations.add(Evaluation.parse(item));
				}
			}
			return data;
		}
		public JSONObject encodeToJSONObject() {
			JSONObject object = new JSONObject();
			try {
				if (createtime != null) {
					object.put("createtime", BabyEvent.createJSONObject(createtime));
				}
				object.put("content", content);
				if (evaluations != null) {
					JSONArray evaluationsArray = new JSONArray();
					for (Evaluation evaluation : evaluations) {
						evaluationsArray.put(evaluation.encodeToJSONObject());
					}
					object.put("evaluations", evaluationsArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		
		public String encodeToString() {
			return Network.encodeJSONObject(encodeToJSONObject());
		}
	}
	public static class Evaluation {
		public int 			userId = 0;
		public String 		userName = null;//评价人
		public Content		content = null;
		public String		guardian = null;//评价人关系
		public String 		relation = null;//评价人与宝贝关系
		public String		babyName = null;//昵称
		public static Evaluation parse(final JSONObject object) {
			Evaluation evaluation = new Evaluation();
			evaluation.userId = Network.parseIntValue(object, "userid", 0);
			evaluation.userName = Network.parseStringValue(object, "username", null);
			JSONObject contentObject = Network.parseJSONObjectValue(object, "content");
			if (contentObject != null) {
				Number points = Network.parseNumberValue(contentObject, "points", 0);
				Content content = new Content();
				content.points = points.floatValue();
				evaluation.content = content;
			}
			evaluation.guardian = Network.parseStringValue(object, "guardian", null);
			evaluation.relation = Network.parseStringValue(object, "releation", null);
			evaluation.babyName = Network.parseStringValue(object, "babyname", null);
			return evaluation;
		}
		public static class Content {
			public float 		points;//指数
			public void encodeTo(final JSONObject object) throws JSONException {
				JSONObject contentObject = new JSONObject();
				contentObject.put("points", points);
				object.put("content", contentObject);
			}
		}
		public JSONObject encodeToJSONObject() throws JSONException {
			JSONObject object = new JSONObject();

			object.put("userid", userId);
			object.put("username", userName);
			if (content != null) {
				JSONObject contentObject = new JSONObject();
				contentObject.put("points", content.points);
				object.put("content", contentObject);
			}
			object.put("guardian", guardian);
			object.put("releation", relation);
			object.put("babyname", babyName);

			return object;
		}
		
	}
}
