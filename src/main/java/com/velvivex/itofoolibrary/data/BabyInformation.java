/*
 * Holds one baby's profile: identity, birth and expected birth dates, sex, growth measurements,
 * guardian, community and department data, plus JSON permission blocks from the server. Data
 * arrives through updateBabyInfo, which reads full profile keys, or updateBaseInfo, which reads
 * babyid/babyname/babysex/babylogo keys, and toBaseJson writes that short shape back out. copy
 * produces an independent deep duplicate, whereas update shares the other object's references. Age
 * strings and month counts come from _born, or from _expectedborn for corrected age, through
 * TCUtility.calcBetweenDate. The is... flag methods query the permission and forbidden objects.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TCUtility;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyInformation
{
    public static final String SEX_GIRL	= "girl";
    public static final String SEX_BOY	= "boy";

    /**
     * 1 January 1900; GregorianCalendar months are zero-based, so 0 means January.
     */
    public static final GregorianCalendar BORN_MIN = new GregorianCalendar(1900, 0, 1);

    public int _babyid = 0;
	public String _name = "";

    /**
     * Defaults to the moment of construction, so the age methods have a date to work with before
     * any data is loaded.
     */
    public GregorianCalendar _born = new GregorianCalendar();
	/**
	 * Null means no expected date is known; isPrematureBirth then returns false, while
	 * getExpectedborn and getPrematureAgeMonths dereference it.
	 */
	public GregorianCalendar _expectedborn;
    public String _sex = SEX_GIRL;

    public String _photo = null;

    public double _height = 0;
    public double _weight = 0;
    public double _head = 0;

	/**
	 * Filled from the growthdate, talldate, weightdate and headdate keys; copy and toJson skip
	 * whichever of these is null.
	 */
	public GregorianCalendar _measuredTime = null;
	public GregorianCalendar _heightMeasuredDate = null;
	public GregorianCalendar _weightMeasuredDate = null;
	public GregorianCalendar _headMeasuredDate = null;


    /**
     * Read from the guardian key, while _primaryRelation comes from guardianname.
     */
    public String _primaryGuardian = null;
    public String _primaryRelation = null;

    public String _relation = null;
    public int _communityId = 0;
    public String _communityName = null;
    public String _communityLogo = null;
    public String _communityTimezone = null;

    public int _departmentId = 0;
    public String _departmentName = null;

    public JSONArray _applications = null;
    public JSONObject _link = null;

    /**
     * Consulted by isReportComment and isChargeExportEnabled; _forbidden is consulted by
     * isForbiddenCommunityPersonalChat.
     */
    public JSONObject _permission = null;
    public JSONObject _forbidden = null;

	public String _address = null;

	public Boolean _evolution_badge = null;

    public BabyInformation()
    {
    }

    public BabyInformation(int babyId)
    {
        _babyid = babyId;
    }


    /**
     * Copies each profile field listed below by reference and leaves _babyid alone, so the
     * receiver keeps its id but afterwards shares calendars and JSON objects with other; mutating
     * one, for example setBirthDay on _born, changes both. Use copy when independence is needed.
     */
    public void update(BabyInformation other)
    {
        _name = other._name;
        _born = other._born;
		_expectedborn = other._expectedborn;
        _sex = other._sex;
        _photo = other._photo;

        _height = other._height;
        _weight = other._weight;
        _head = other._head;

		_measuredTime = other._measuredTime;
		_heightMeasuredDate = other._heightMeasuredDate;
		_weightMeasuredDate = other._weightMeasuredDate;
		_headMeasuredDate = other._headMeasuredDate;

        _primaryGuardian = other._primaryGuardian;
        _primaryRelation = other._primaryRelation;

        _relation = other._relation;
        _communityId = other._communityId;
        _communityName = other._communityName;
        _communityLogo = other._communityLogo;
        _communityTimezone = other._communityTimezone;

        _departmentId = other._departmentId;
        _departmentName = other._departmentName;

        _applications = other._applications;
        _link = other._link;
        _permission = other._permission;
        _forbidden = other._forbidden;

		_address = other._address;
    }

    /**
     * Builds an independent duplicate: strings are re-created, calendars cloned, and JSON arrays
     * and objects are serialised through Network and parsed back, so later edits on either side do
     * not leak across. Null fields stay null in the copy.
     */
    public BabyInformation copy()
    {
        BabyInformation copy = new BabyInformation();

        copy._babyid = _babyid;
        copy._name = new String(_name);
        copy._born = (GregorianCalendar)_born.clone();
		if (_expectedborn != null) {
			// Rebuilt from the millisecond value rather than cloned, so the copy carries the
			// default time zone and settings of a fresh GregorianCalendar.
			copy._expectedborn = new GregorianCalendar();
			copy._expectedborn.setTimeInMillis(_expectedborn.getTimeInMillis());
		}
        copy._sex = new String(_sex);

        if (_photo != null)
        {
            copy._photo = new String(_photo);
        }
        else
        {
            copy._photo = null;
        }

        copy._height = _height;
        copy._weight = _weight;
        copy._head = _head;

        if (_measuredTime != null)
        {
            copy._measuredTime = (GregorianCalendar)_measuredTime.clone();
        }
		if (_heightMeasuredDate != null)
		{
			copy._heightMeasuredDate = (GregorianCalendar)_heightMeasuredDate.clone();
		}
		if (_weightMeasuredDate != null)
		{
			copy._weightMeasuredDate = (GregorianCalendar)_weightMeasuredDate.clone();
		}
		if (_headMeasuredDate != null)
		{
			copy._headMeasuredDate = (GregorianCalendar)_headMeasuredDate.clone();
		}

        if (_primaryGuardian != null)
        {
            copy._primaryGuardian = new String(_primaryGuardian);
        }

        if (_primaryRelation != null)
        {
            copy._primaryRelation = new String(_primaryRelation);
        }

        if (_relation != null)
        {
            copy._relation = new String(_relation);
        }

        copy._communityId = _communityId;

        if (_communityName != null)
        {
            copy._communityName = new String(_communityName);
        }

        if (_communityLogo != null)
        {
            copy._communityLogo = new String(_communityLogo);
        }

        if (_communityTimezone != null)
        {
            copy._communityTimezone = new String(_communityTimezone);
        }

        copy._departmentId = _departmentId;

        if (_departmentName != null)
        {
            copy._departmentName = new String(_departmentName);
        }

        if (_applications != null)
        {
            copy._applications = Network.parseJSONArray(Network.encodeJSONArray(_applications));
        }

        if (_link != null)
        {
            copy._link = Network.parseJSONObject(Network.encodeJSONObject(_link));
        }
        if (_permission != null)
        {
            copy._permission = Network.parseJSONObject(Network.encodeJSONObject(_permission));
        }
        if (_forbidden != null)
        {
            copy._forbidden = Network.parseJSONObject(Network.encodeJSONObject(_forbidden));
        }

        if (_address != null)
        {
            copy._address = new String(_address);
        }

        return copy;
    }

	/**
	 * Loads the full profile from a server object; each Network.parse... call is given the
	 * fallback for its field, so sex falls back to SEX_GIRL and the measurements to 0. Birth dates
	 * are {y,m,d} objects read by parseDateValue; measurement dates go through
	 * BabyEvent.parseDateTimeValue. _babyid is not read here.
	 */
	public void updateBabyInfo(JSONObject jsonObj)
	{
		_name = Network.parseStringValue(jsonObj, "name", "");
		_sex = Network.parseStringValue(jsonObj, "sex", SEX_GIRL);
		_photo = Network.parseStringValue(jsonObj, "photo", null);

		_born = parseDateValue(Network.parseJSONObjectValue(jsonObj, "born"));
		_expectedborn = parseDateValue(Network.parseJSONObjectValue(jsonObj, "expectedborn"));

		_height = Network.parseDoubleValue(jsonObj, "tall", 0);
		_weight = Network.parseDoubleValue(jsonObj, "weight", 0);
		_head = Network.parseDoubleValue(jsonObj, "headperimeter", 0);

		_measuredTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "growthdate"));
		_heightMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "talldate"));
		_weightMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "weightdate"));
		_headMeasuredDate = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "headdate"));

		_primaryGuardian = Network.parseStringValue(jsonObj, "guardian", null);
		_primaryRelation = Network.parseStringValue(jsonObj, "guardianname", null);

		_relation = Network.parseStringValue(jsonObj, "curreleation", null);

		_communityId = Network.parseIntValue(jsonObj, "communityid", 0);
		_communityName = Network.parseStringValue(jsonObj, "communityname", null);
		_communityLogo = Network.parseStringValue(jsonObj, "communitylogo", null);
		_communityTimezone = Network.parseStringValue(jsonObj, "communitytimezone", null);

		_departmentId = Network.parseIntValue(jsonObj, "departmentid", 0);
		_departmentName = Network.parseStringValue(jsonObj, "departmentname", null);

		_applications = Network.parseJSONArrayValue(jsonObj, "applications");
		_link = Network.parseJSONObjectValue(jsonObj, "link");
        _permission = Network.parseJSONObjectValue(jsonObj, "permission");
        _forbidden = Network.parseJSONObjectValue(jsonObj, "forbidden");

		_address = Network.parseStringValue(jsonObj, "address", null);
	}

    /**
     * Writes the same keys updateBabyInfo reads, so its output can be loaded back; dates go
     * through BabyEvent.createJSONObject and are left out when null. org.json's put with a null
     * value removes the key, so null strings and JSON fields are simply absent.
     */
    private JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("name", _name);
            jsonObject.put("sex", _sex);
            jsonObject.put("photo", _photo);

            if (_born != null)
            {
                jsonObject.put("born", BabyEvent.createJSONObject(_born));
            }
			if (_expectedborn != null)
			{
				jsonObject.put("expectedborn", BabyEvent.createJSONObject(_expectedborn));
			}

            jsonObject.put("tall", _height);
            jsonObject.put("weight", _weight);
            jsonObject.put("headperimeter", _head);

			if (_measuredTime != null)
			{
				jsonObject.put("growthdate", BabyEvent.createJSONObject(_measuredTime));
			}
			if (_heightMeasuredDate != null)
			{
				jsonObject.put("talldate", BabyEvent.createJSONObject(_heightMeasuredDate));
			}
			if (_weightMeasuredDate != null)
			{
				jsonObject.put("weightdate", BabyEvent.createJSONObject(_weightMeasuredDate));
			}
			if (_headMeasuredDate != null)
			{
				jsonObject.put("headdate", BabyEvent.createJSONObject(_headMeasuredDate));
			}

            jsonObject.put("guardian", _primaryGuardian);
            jsonObject.put("guardianname", _primaryRelation);

            jsonObject.put("curreleation", _relation);

            jsonObject.put("communityid", _communityId);
            jsonObject.put("communityname", _communityName);
            jsonObject.put("communitylogo", _communityLogo);
            jsonObject.put("communitytimezone", _communityTimezone);

            jsonObject.put("departmentid", _departmentId);
            jsonObject.put("departmentname", _departmentName);

            jsonObject.put("applications", _applications);
            jsonObject.put("link", _link);
            jsonObject.put("permission", _permission);
            jsonObject.put("forbidden", _forbidden);

			jsonObject.put("address", _address);

            return jsonObject;
        }
        catch (JSONException e)
        {
            // Wrapped unchecked so callers need no try block; put throws JSONException for values
            // org.json rejects, such as NaN or infinite doubles.
            throw new RuntimeException(e);
        }
    }

	/**
	 * Reads the short record shape; the name fallback here is null, unlike the empty string used
	 * by updateBabyInfo. toBaseJson writes this same shape.
	 */
	public void updateBaseInfo(JSONObject jsonObj)
	{
		_babyid = Network.parseIntValue(jsonObj, "babyid", 0);

		_name = Network.parseStringValue(jsonObj, "babyname", null);
		_sex = Network.parseStringValue(jsonObj, "babysex", SEX_GIRL);
		_photo = Network.parseStringValue(jsonObj, "babylogo", null);
	}

	public JSONObject toBaseJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("babyid", _babyid);
            jsonObject.put("babyname", _name);
            jsonObject.put("babysex", _sex);
            jsonObject.put("babylogo", _photo);

            return jsonObject;
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Case-insensitive, so "Girl" and "GIRL" both match; a sex value matching neither constant
     * makes both isGirl and isBoy false.
     */
    public boolean isGirl()
    {
        return _sex.equalsIgnoreCase(SEX_GIRL);
    }

    public boolean isBoy()
    {
        return _sex.equalsIgnoreCase(SEX_BOY);
    }

    /**
     * Uses the default locale and time zone; 5 March 2021 gives 2021-03-05.
     */
    public String getBorn()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(_born.getTime());
    }

    public String getExpectedborn()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(_expectedborn.getTime());
    }

    /**
     * Falls back to the literal "guardian" when the relation is null or empty.
     */
    public String getRelation()
    {
        if (!TextUtils.isEmpty(_relation))
        {
            return _relation;
        }
        return "guardian";
    }

    public String getAge(Resources resources)
	{
		return getAgeByTime(resources, new GregorianCalendar());
	}

	/**
	 * True when the baby arrived more than 21 days early: born 1 March with expected 25 March
	 * gives a limit of 22 March, which is before the expected date, so true; born 5 March gives 26
	 * March, so false.
	 */
	public boolean isPrematureBirth()
	{
		if (_expectedborn != null)
		{
			Calendar earlyBabyLimit = (Calendar)_born.clone();
			// 3 weeks before expectedBorn
			earlyBabyLimit.add(Calendar.DATE, 21);
			return (earlyBabyLimit.before(_expectedborn));
		}
		return false;
	}


    /**
     * A current time before the birth yields the long format with zeros. Otherwise the year count
     * picks the format: 1 year 2 months 3 days uses the long string with all three values, while 0
     * years 5 months 10 days uses the short string with months and days only.
     */
    public String getAgeByTime(Resources resources, GregorianCalendar curTime)
    {
        if (curTime.getTimeInMillis() < _born.getTimeInMillis())
        {
            return resources.getString(R.string.navigation_title_ages_long, 0, 0, 0);
        }

        TCUtility.BetweenDate betweenDate = TCUtility.calcBetweenDate(_born, curTime);
        int year = betweenDate.year;
        int month = betweenDate.month;
        int day = betweenDate.day;

        if (year > 0)
        {
            return resources.getString(R.string.navigation_title_ages_long, year, month, day);
        }
        else
        {
            return resources.getString(R.string.navigation_title_ages_short, month, day);
        }
    }

	/**
	 * Same rules as getAgeByTime, filled into the health-exam string resources instead.
	 */
	public String getAgeByTimeNoBracket(Resources resources, GregorianCalendar curTime)
	{
		if (curTime.getTimeInMillis() < _born.getTimeInMillis())
		{
			return resources.getString(R.string.health_exam_ages_long, 0, 0, 0);
		}

		TCUtility.BetweenDate betweenDate = TCUtility.calcBetweenDate(_born, curTime);
		int year = betweenDate.year;
		int month = betweenDate.month;
		int day = betweenDate.day;

		if (year > 0)
		{
			return resources.getString(R.string.health_exam_ages_long, year, month, day);
		}
		else
		{
			return resources.getString(R.string.health_exam_ages_short, month, day);
		}
	}

	/**
	 * Whole months of age with days dropped: 1 year 3 months 20 days gives 15. A null time means
	 * now; a birth at or after curTime gives 0.
	 */
	public int getAgeMonths(GregorianCalendar curTime)
	{
		if (curTime == null) {
			curTime = new GregorianCalendar();
		}
		if (_born.compareTo(curTime) >= 0)
		{
			return 0;
		}

		TCUtility.BetweenDate betweenDate = TCUtility.calcBetweenDate(_born, curTime);
		int year = betweenDate.year;
		int month = betweenDate.month;
		return year * 12 + month;
	}

    /**
     * True only for strictly more than monthDiff months: with monthDiff 6, an age of 6 months 0
     * days is false, 6 months 1 day is true, and 7 months is true. Null curTime means now; a birth
     * not before curTime gives false.
     */
    public boolean isAgeOverMonths(GregorianCalendar curTime, int monthDiff)
    {
		if (curTime == null) {
			curTime = new GregorianCalendar();
		}
        if (_born.compareTo(curTime) >= 0)
        {
            return false;
        }

        TCUtility.BetweenDate betweenDate = TCUtility.calcBetweenDate(_born, curTime);
        int year = betweenDate.year;
        int month = betweenDate.month;
        int ageMonths = year * 12 + month;

		if (ageMonths > monthDiff)
			return true;
		if (ageMonths == monthDiff) {
			if (betweenDate.day > 0)
				return true;
		}
		return false;
    }

    /**
     * Corrected age in whole months counted from _expectedborn instead of _born, with the same
     * truncation as getAgeMonths; _expectedborn is dereferenced without a check, so it must be
     * set.
     */
    public int getPrematureAgeMonths(GregorianCalendar curTime)
    {
		if (curTime == null) {
			curTime = new GregorianCalendar();
		}
		if (_expectedborn.compareTo(curTime) >= 0)
		{
			return 0;
		}

		TCUtility.BetweenDate betweenDate = TCUtility.calcBetweenDate(_expectedborn, curTime);
		int year = betweenDate.year;
		int month = betweenDate.month;
		return year * 12 + month;
    }

    /**
     * Calendar.set takes a zero-based month, so March is 2; the time-of-day fields of _born keep
     * their current values.
     */
    public void setBirthDay(int year, int month, int day)
    {
        _born.set(year, month, day);
    }

    public void setExpectedbornDay(int year, int month, int day) {
		if (_expectedborn == null)
		{
			// A base calendar is created through BabyEvent.getIntDate only when none exists; its
			// date is then overwritten, with the same zero-based month as setBirthDay.
			_expectedborn = BabyEvent.getIntDate(new GregorianCalendar(), true);
		}
		_expectedborn.set(year, month, day);
    }

    /**
     * Builds the name, a space and the age: the name range is black, and the range from the name's
     * end to the text's end, covering the space and the age, is small white text. With a
     * 3-character name and a 4-character age, the spans cover 0 to 3 and 3 to 8.
     */
    public CharSequence getTitle(Context context) {
        String age = getAge(context.getResources());

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(_name);
        builder.append(" ");
        builder.append(age);
        builder.setSpan(new ForegroundColorSpan(Color.rgb(0, 0, 0)), 0, _name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small), _name.length(), _name.length() + 1 + age.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.rgb(255, 255, 255)), _name.length(), _name.length() + 1 + age.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public boolean isReportComment()
    {
        if (_permission == null)
        {
            return false;
        }
        // optInt yields 0 when the key is missing or not numeric, so only an explicit 1 enables
        // the flag.
        int flag = _permission.optInt("report_comment");
        return (flag == 1) ? true : false;
    }

    public boolean isForbiddenCommunityPersonalChat()
    {
        if (_forbidden == null)
        {
            return false;
        }

        // Forbidden only when the key holds a non-empty array; an empty array, or a non-array
        // value for which optJSONArray returns null, counts as allowed.
        if (_forbidden.has("community_personal_chat"))
        {
            JSONArray personalChatArray = _forbidden.optJSONArray("community_personal_chat");
            if (personalChatArray != null && personalChatArray.length() > 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the permission object carries a non-empty charge_export array.
     */
    public boolean isChargeExportEnabled()
    {
        if (_permission == null)
        {
            return false;
        }

        JSONArray chargeExportArray = Network.parseJSONArrayValue(_permission, "charge_export");
        if (chargeExportArray != null && chargeExportArray.length() > 0)
        {
            return true;
        }

        return false;
    }

	/**
	 * Expects {"y","m","d"} with a one-based month and converts it to Calendar's zero-based month:
	 * {"y":2020,"m":3,"d":15} becomes 15 March 2020. A null object gives null.
	 */
	public static  GregorianCalendar parseDateValue(JSONObject jsonBorn)
	{
		if (jsonBorn == null) {
			return null;
		}

		int year = Network.parseIntValue(jsonBorn, "y", 0);
		int month = Network.parseIntValue(jsonBorn, "m", 0);
		int day = Network.parseIntValue(jsonBorn, "d", 0);

		return new GregorianCalendar(year, month - 1, day);
	}


    /**
     * Orders babies by name with the default-locale collator at primary strength, which ignores
     * case and accents, then by a case-insensitive string comparison to break collator ties, and
     * finally by ascending _babyid so babies with equal names still get a fixed order. The
     * parameter named right is the first argument.
     */
    public static final Comparator<BabyInformation> _comparatorBabies = new Comparator<BabyInformation>()
    {
        @Override
        public int compare(BabyInformation right, BabyInformation left)
        {
            Collator collator = Collator.getInstance();
            // 以Primary方式顯示
            collator.setStrength(Collator.PRIMARY);
            // 比較後回傳結果值
            int result = 0;

            result = collator.compare(right._name, left._name);
            if (0 != result)
            {
                return result;
            }

            result = right._name.compareToIgnoreCase(left._name);
            if (0 != result)
            {
                return result;
            }

            return right._babyid - left._babyid;
        }
    };

}
