/*
 * Indexes a group's extra JSON, made of teachers and of children with their guardians, by user id
 * and baby id. From it, the class builds display names, avatars and the logged-in user's own
 * extra. The JSON constructor fills the indexes through setTeachers and setChildrenWithGuardians,
 * and each of those clears its own part first, so calling one again replaces its data instead of
 * merging it. The name and logo methods mix this data with the current user's id, nickname and
 * logo from Network, and with whether the app runs as the guardian-side app. removeMembers trims
 * only the id lists and leaves the maps alone.
 */
package com.velvivex.itofoolibrary.im.group;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatDataExtra {
    /**
     * Teacher JSON keyed by its "user" id; a later entry with the same id replaces an earlier one.
     */
    SparseArray<JSONObject> mMapTeachers;
    SparseArray<JSONObject> mMapChildren;

    /**
     * Teacher user ids in input order; an id repeated in the input appears here more than once.
     */
    ArrayList<Integer> mArrTeachers;
    /**
     * Guardian user ids, each listed once, in the order first seen across all children.
     */
    ArrayList<Integer> mArrGuardians;
    /**
     * For each guardian user id, one (child, guardian) pair per child that lists this user as a
     * guardian.
     */
    SparseArray<ArrayList<Pair<JSONObject, JSONObject>>> mMapUserToChildGuardian;

    public GroupChatDataExtra() {
        mMapTeachers = new SparseArray<>();
        mMapChildren = new SparseArray<>();
        mArrTeachers = new ArrayList<>();
        mArrGuardians = new ArrayList<>();
        mMapUserToChildGuardian = new SparseArray<>();
    }

    public GroupChatDataExtra(JSONObject jsonExtra) {
        this();
        // optJSONArray gives null for a missing or non-array key, and both setters treat null the
        // same as an empty array.
        setTeachers(jsonExtra.optJSONArray("teachers"));
        setChildrenWithGuardians(jsonExtra.optJSONArray("children"));
    }

    public void setTeachers(JSONArray teachers) {
        mMapTeachers.clear();
        mArrTeachers.clear();
        if (teachers == null || teachers.length() <= 0) {
            return;
        }

        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.optJSONObject(i);
            int idUser = teacher.optInt("user");
            mMapTeachers.put(idUser, teacher);
            mArrTeachers.add(idUser);
        }
    }

    public void setChildrenWithGuardians(JSONArray children) {
        mMapChildren.clear();
        mArrGuardians.clear();
        mMapUserToChildGuardian.clear();
        if (children == null || children.length() <= 0) {
            return;
        }

        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            // optInt returns 0 when "baby" is absent, so such children all share key 0 and the
            // last one wins in mMapChildren.
            int idBaby = child.optInt("baby");
            mMapChildren.put(idBaby, child);

            JSONArray guardians = child.optJSONArray("guardians");
            if (guardians == null || guardians.length() <= 0) {
                continue;
            }

            for (int j = 0; j < guardians.length(); j++) {
                JSONObject guardian = guardians.optJSONObject(j);
                int idUser = guardian.optInt("user");

                // contains keeps the list free of duplicates when one user guards several
                // children.
                if (!mArrGuardians.contains(idUser)) {
                    mArrGuardians.add(idUser);
                }
                ArrayList<Pair<JSONObject, JSONObject>> childGuardian = mMapUserToChildGuardian.get(idUser);
                if (childGuardian == null) {
                    // init
                    childGuardian = new ArrayList<>();
                    mMapUserToChildGuardian.put(idUser, childGuardian);
                }
                // The pair matches only when it has the same child (by equals) and the same user.
                // For example, child A listing guardian 5 twice leaves user 5 with a single pair
                // holding the second guardian object.
                if (childGuardian.size() > 0) {
                    // 先从已存在的列表中删除已经存在的
                    Iterator<Pair<JSONObject, JSONObject>> iterator = childGuardian.iterator();
                    while (iterator.hasNext()) {
                        Pair<JSONObject, JSONObject> item = iterator.next();
                        if (item.first.equals(child) && item.second.optInt("user") == idUser) {
                            iterator.remove();
                        }
                    }
                }
                childGuardian.add(new Pair<>(child, guardian));
            }
        }
    }

    public boolean isUserInTeacher(int idUser) {
        return mArrTeachers.contains(idUser);
    }

    public boolean isUserInGuardian(int idUser) {
        return mArrGuardians.contains(idUser);
    }

    public JSONObject getTeacherByUser(int idUser) {
        return mMapTeachers.get(idUser);
    }

    public ArrayList<Pair<JSONObject, JSONObject>> getChildGuardianByUser(int idUser) {
        return mMapUserToChildGuardian.get(idUser);
    }

    public JSONObject getChildByBaby(int idBaby) {
        return mMapChildren.get(idBaby);
    }

    public ArrayList<Integer> getTeacherArray() {
        return mArrTeachers;
    }

    public ArrayList<Integer> getGuardianArray() {
        return mArrGuardians;
    }

    /**
     * Returns null, not an empty list, when the user guards nobody; otherwise it returns baby ids
     * in pair order.
     */
    public ArrayList<Integer> getBabyIdsByUser(int idUser) {
        ArrayList<Pair<JSONObject, JSONObject>> childGuardian = getChildGuardianByUser(idUser);
        if (childGuardian == null || childGuardian.isEmpty()) {
            return null;
        }

        ArrayList<Integer> babyIds = new ArrayList<>();
        for (Pair<JSONObject, JSONObject> pair : childGuardian) {
            babyIds.add(pair.first.optInt("baby"));
        }
        return babyIds;
    }

    /**
     * Takes the logo from the teacher's extra entry. If that is empty, it uses the local logo only
     * when the teacher is the current user and the app is not the guardian-side app; otherwise it
     * returns an empty string.
     */
    public String getTeacherLogoFromExtra(int idTeacher) {
        Network network = Network.getInstance();
        int idUser = network.getUserId();
        String logoSelf = network.getUserLogo();

        boolean isSelf = idUser == idTeacher;
        boolean isApplicationGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
        JSONObject teacher = getTeacherByUser(idTeacher);
        String logo = teacher != null ? teacher.optString("logo") : "";
        if (TextUtils.isEmpty(logo)) {
            // 如果extra中没有logo，则如果是自己，并且不是家长端，使用本地的logo
            if (isSelf && !isApplicationGuardianCare) {
                logo = logoSelf;
            }
        }
        return logo;
    }

    /**
     * Picks the first usable name in this order: the extra "nickname", then the current user's own
     * nickname (only for self on the teacher-side app), then the extra "account", and finally ""
     * when there is no teacher entry.
     */
    public String getTeacherShowName(Context context, int idTeacher) {
        Network network = Network.getInstance();
        int idUser = network.getUserId();
        String nickNameSelf = network.getNickName();

        boolean isSelf = idUser == idTeacher;
        boolean isApplicationGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
        String nickName = "";
        JSONObject teacher = getTeacherByUser(idTeacher);
        if (teacher != null) {
            nickName = teacher.optString("nickname");
        }
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }

        if (isSelf && !isApplicationGuardianCare && !TextUtils.isEmpty(nickNameSelf)) {
            return nickNameSelf;
        } else {
            return teacher != null ? teacher.optString("account") : "";
        }
    }

    /**
     * The guardian object from the first pair supplies the logo, since a guardian has one pair per
     * child.
     */
    public String getGuardianLogoFromExtra(int idGuardian) {
        Network network = Network.getInstance();
        int idUser = network.getUserId();
        String logoSelf = network.getUserLogo();

        boolean isSelf = idUser == idGuardian;
        boolean isApplicationGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
        ArrayList<Pair<JSONObject, JSONObject>> childGuardian = getChildGuardianByUser(idGuardian);
        JSONObject guardian = (childGuardian != null && childGuardian.size() > 0)
                ? childGuardian.get(0).second : null;
        String logo = guardian != null ? guardian.optString("logo") : "";
        if (TextUtils.isEmpty(logo)) {
            // 如果extra中没有logo，则如果是自己，并且是家长端，使用本地的logo
            if (isSelf && isApplicationGuardianCare) {
                logo = logoSelf;
            }
        }
        // If neither the extra nor the local logo gave a value, this looks up the cached UserInfo.
        // The result is still empty when that entry is missing too.
        if (TextUtils.isEmpty(logo)) {
            // 使用UserInfoList中的头像
            UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(idGuardian);
            if (userInfo != null) {
                logo = userInfo.logo;
            }
        }

        return logo;
    }

    /**
     * Formats the child name or names together with the guardian's relation, using the
     * chat_relationship_format string.
     */
    public String getGuardianShowName(Context context, int idGuardian) {
        String relationship = null;
        ArrayList<Pair<JSONObject, JSONObject>> childGuardian = getChildGuardianByUser(idGuardian);
        // With no pairs, it returns only the relation text for a null relationship, with no child
        // name.
        if (childGuardian == null || childGuardian.isEmpty()) {
            return
                    BabyUtility.getGuardianRelation(context, relationship);
        }

        if (childGuardian.size() == 1) {
            String babyName = childGuardian.get(0).first.optString("name");
            relationship = childGuardian.get(0).second.optString("rule");
            String showName = String.format(context.getString(R.string.chat_relationship_format), babyName, BabyUtility.getGuardianRelation(context, relationship));
            return showName;
        } else {
            ArrayList<String> babyNames = new ArrayList<>();
            ArrayList<String> rules = new ArrayList<>();
            // Stays true only while every rule equals the one before it, ignoring case.
            boolean isOnlyOneRule = true;

            String babyName;
            String allBabyNames = "";
            for (Pair<JSONObject, JSONObject> pair : childGuardian) {
                babyName = pair.first.optString("name");
                babyNames.add(babyName);

                String rule = pair.second.optString("rule");
                // Comparing each rule with the previous one is enough, because any mismatch clears
                // the flag for good. For example, rules "father" and "Father" keep it true, while
                // "father" then "mother" clear it.
                if (!rules.isEmpty()) {
                    String lastRule = rules.get(rules.size() - 1);
                    if (lastRule != null && !lastRule.equalsIgnoreCase(rule)) {
                        isOnlyOneRule = false;
                    }
                    if (lastRule == null && rule != null) {
                        isOnlyOneRule = false;
                    }
                }
                rules.add(rule);

                // Joins names with " & ", so children A and B give "A & B".
                if (allBabyNames.length() > 0) {
                    allBabyNames += " & ";
                }
                allBabyNames += babyName;
            }
            // When the rules differ, relationship stays null, so the relation text is the one
            // BabyUtility gives for null.
            if (isOnlyOneRule && !rules.isEmpty()) {
                relationship = rules.get(0);
            }

            String showName = String.format(context.getString(R.string.chat_relationship_format), allBabyNames,
                    BabyUtility.getGuardianRelation(context, relationship));
            return showName;
        }
    }

    /**
     * Returns the current user's own part of the extra: {"children": [...]} on the guardian-side
     * app, or {"teachers": [teacher]} otherwise. It returns null when the user is not in the
     * matching role list, or when a guardian has no babies.
     */
    public JSONObject getSelfExtra() {
        Network network = Network.getInstance();
        int idUser = network.getUserId();
        JSONObject jsonExtra = null;

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (isUserInGuardian(idUser)) {
                ArrayList<Integer> babyIds = getBabyIdsByUser(idUser);
                if (babyIds != null && !babyIds.isEmpty()) {
                    jsonExtra = new JSONObject();
                    try {
                        JSONArray children = new JSONArray();
                        for (Integer idBaby : babyIds) {
                            JSONObject child = getChildByBaby(idBaby);
                            // Adds the same child objects held in mMapChildren, so the returned
                            // JSON shares them with this index.
                            children.put(child);
                        }
                        jsonExtra.put("children", children);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (isUserInTeacher(idUser)) {
                jsonExtra = new JSONObject();
                try {
                    JSONArray teachers = new JSONArray();
                    // This is the object stored in mMapTeachers, so the puts below also update the
                    // stored teacher entry.
                    JSONObject teacher = getTeacherByUser(idUser);
                    // 使用本机用户的最新的nick和logo
                    teacher.put("nickname", network.getNickName());
                    teacher.put("logo", network.getUserLogo());
                    teachers.put(teacher);
                    jsonExtra.put("teachers", teachers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonExtra;
    }

    /**
     * Removes the ids only from the teacher and guardian lists. Their map entries remain, so the
     * get*ByUser lookups still find them.
     */
    public void removeMembers(JSONArray group_operated) {
        for (int i = 0; i < group_operated.length(); i++) {
            int idUser = group_operated.optInt(i);
            // Integer.valueOf makes this call remove(Object) rather than remove(int index).
            // Removing user 3 from [7, 3] deletes the value 3, not the element at index 3.
            mArrTeachers.remove(Integer.valueOf(idUser));
            mArrGuardians.remove(Integer.valueOf(idUser));
        }
    }
}
