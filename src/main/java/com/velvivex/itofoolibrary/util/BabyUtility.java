/*
 * Helpers that turn baby, keeper and user records into round avatar images and localized names for
 * chat messages. Image methods turn a server-relative photo name into a full URL with
 * formatPhotoUrl, pick a gender- or role-specific drawable for both fallback slots, and pass both
 * to WebImageView. Text methods look records up in the shared BabyList, KeeperList, UserInfoList
 * and UserIdentityInfoList singletons. They fall back to string resources when a lookup or a given
 * value is empty. Identity value 1 takes the guardian path everywhere; any other value takes the
 * other path.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;

import java.text.Collator;
import java.util.Comparator;

public class BabyUtility {
    /**
     * An unknown id gives null, which the overload below draws as the girl drawable with an empty
     * URL.
     */
    public static void displayBabyImageView(int baby, WebImageView v) {
        BabyInformation b = BabyList.getInstance().getBabyById(baby);
        displayBabyImageView(b, v);
    }
    
    public static void displayBabyImageView(BabyInformation b, WebImageView v) {
        String sUrl = "";
        // Girl is the default, used both for a missing record and for a girl; only a record that
        // is not a girl switches to boy.
        int nDefPhoto = R.drawable.girl;
        if (b != null) {
            if (!b.isGirl()) {
                nDefPhoto = R.drawable.boy;
            }
            sUrl = formatPhotoUrl(b._photo);
        }
        v.setRound(true);
        v.setImageURL(sUrl, nDefPhoto, nDefPhoto);
    }
  public static void displayBabyLogoView(String gender, String sUrl, WebImageView v) {
      sUrl = formatPhotoUrl(sUrl);
      int nDefPhoto = R.drawable.girl;
      // Only the text "boy", in any case, selects the boy drawable; null, empty or any other
      // gender keeps girl.
      if (gender != null && gender.equalsIgnoreCase("boy")) {
          nDefPhoto = R.drawable.boy;
      }
      v.setRound(true);
      v.setImageURL(sUrl, nDefPhoto, nDefPhoto);
    }
    
    
    /**
     * Uses the keeper's logo when the keeper is known. If that logo is empty and the id is the
     * signed-in user's, the user's own logo from Network is used instead. The result is drawn with
     * the toddler fallback.
     */
    static public void displayKeeperImageView(int nKeeper, WebImageView v) {
        final Keeper k = KeeperList.getInstance().getKeeperById(nKeeper);
        String sLogo = (k != null) ? k.logo : "";
        if (TextUtils.isEmpty(sLogo) && nKeeper == Network.getInstance().getUserId()) {
            sLogo = Network.getInstance().getUserLogo();
        }
        displayToddlerLogoView(sLogo, v);
    }

    /**
     * Resolves a logo in this order: the signed-in user's logo when the id matches and the
     * identity agrees with the app's guardian-care mode, then the identity record's logo, then for
     * identity 1 the UserInfoList logo, and last the passed sLogo. Example: identity 2 for another
     * user with no identity record returns sLogo unchanged.
     */
    static public String getUserIdentityLogo(int nUserId, String sLogo, int nIdentity) {
        boolean bZooIdentity = (nIdentity == 1); // identity 1: guardian, otherwise toddler
        if (Network.getInstance().getUserId() == nUserId && bZooIdentity == BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            return Network.getInstance().getUserLogo();
        }
        final UserIdentityInfoList.IdentityInfo identityInfo = UserIdentityInfoList.sInstance.getIdentityInfoByUserIdentity(nUserId, nIdentity);
        if(identityInfo!=null){//get logo from identity_info
            return identityInfo.userLogo;
        }
        else if(bZooIdentity){//guardian identity: get logo from userinfolist
            final UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(nUserId);
            if(userInfo!=null){
                return userInfo.logo;
            }
        }
        return sLogo;
    }

    public static void displayIdentityLogoView(String sLogo, int nIdentity, WebImageView v) {
        int nDefPhoto;
        if(nIdentity== 1){
            nDefPhoto=R.drawable.guardian;
        }
        else {
            nDefPhoto=R.drawable.toddler;
        }
        v.setRound(true);
        v.setImageURL(formatPhotoUrl(sLogo), nDefPhoto, nDefPhoto);
  }

    static public void displayToddlerLogoView(String sLogo, WebImageView v) {
        v.setRound(true);
        v.setImageURL(formatPhotoUrl(sLogo), R.drawable.toddler, R.drawable.toddler);
    }
    static public void displayNurseryLogoView(String sLogo, WebImageView v) {
        v.setRound(true);
        v.setImageURL(formatPhotoUrl(sLogo), R.drawable.nursery_s, R.drawable.nursery_s);
    }
    static public void displayNoRuleView(String sLogo, WebImageView v) {
        v.setRound(true);
        v.setImageURL(formatPhotoUrl(sLogo), R.drawable.no_rule, R.drawable.no_rule);
    }
    /**
     * displayPhotoImage takes a server-relative name, displayPhotoUrl a ready URL, and
     * displayPhotoFile a path that gets a file scheme. displayPhotoLocalFile passes its string
     * through as is.
     */
    static public void displayPhotoImage(String sPhoto, WebImageView v) {
        displayPhotoUrl(formatPhotoUrl(sPhoto), v);
    }
    static public void displayPhotoUrl(String sUrl,  WebImageView v) {
        v.setImageURL(sUrl, R.drawable.photos, R.drawable.photos_broken);
    }
    static public void displayPhotoFile(String sFile,  WebImageView v) {
        v.setImageURL(formatLocalFile(sFile), R.drawable.photos, R.drawable.photos_broken);
    }

    static public void displayPhotoLocalFile(String sLocalFile, WebImageView v) {
        v.setImageURL(sLocalFile, R.drawable.photos, R.drawable.photos_broken);
    }

    /**
     * Prefixes the SSL domain and adds a slash only when the name lacks one, so "/a.jpg" and
     * "a.jpg" both become the domain followed by "/a.jpg". Null or empty input returns "" rather
     * than the bare domain.
     */
    static public String formatPhotoUrl(String sImageName) {
        String sUrl = "";
        if (!TextUtils.isEmpty(sImageName)) {
            if (sImageName.startsWith("/")) {
                sUrl = String.format("%s%s", Network.getInstance().getDomainSSL(), sImageName);
            }
            else {
                sUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), sImageName);
            }
        }
        return sUrl;
    }
    public static String formatLocalFile(String fileUrl) {
        // A string containing "://" is taken to have a scheme already and is returned as is; any
        // other string gets the image loader's file scheme. A null fileUrl throws
        // NullPointerException here.
        return ( ! fileUrl.contains( "://")) ? ImageDownloader.Scheme.FILE .wrap (fileUrl) : fileUrl;
    }
    /**
     * Never returns null: an unknown baby or a null name gives "", so callers can format the
     * result directly.
     */
    static public String getBabyNameNotNull(int nBaby) {
        String sBaby = null;
        BabyInformation baby = BabyList.getInstance().getBabyById(nBaby);
        if (baby != null) {
            sBaby = baby._name;
        }
        if (sBaby == null) {
            sBaby = "";
        }
        return sBaby;
    }

    /**
     * Compares at primary collator strength in the default locale, which ignores case and accents,
     * and treats null as "". Only names that are equal at that level fall back to a
     * case-insensitive String comparison.
     */
    public static final Comparator<String> _comparatorName = new Comparator<String>() {
        public int compare(String o1, String o2) {
            String strLhs = (o1 == null) ? "" : o1;
            String strRhs = (o2 == null) ? "" : o2;
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            int nResult = collator.compare(strLhs, strRhs);
            if (nResult == 0) {
                nResult = strLhs.compareToIgnoreCase(strRhs);
            }
            return nResult;
        }
    };

    /**
     * Aligned by index with relationships below: a match at relationships[i] is shown as
     * guardianIds[i].
     */
    private static final int[] guardianIds = {R.string.Dad, R.string.Mom, R.string.Grandpa, R.string.Grandma, R.string.paternal,  R.string.maternal, R.string.Other};
    public static final int teacherId = R.string.Teacher;
    public static final int guardianId = R.string.Guardian;
    public final static String relationshipTeacher = "teacher";
    public final static String relationshipGuardian = "guardian";
    private static final String relationships[] = {"Dad", "Mom", "Grandpa", "Grandma", "Mgf", "Mgm"};
    /**
     * A case-insensitive match in relationships maps to the resource at the same index, so "mom"
     * becomes R.string.Mom. Null, empty or "guardian" becomes the Guardian resource. Any other
     * text is returned unchanged.
     */
    static public String getGuardianRelation(Context c, String sRelation) {
        if ( ! TextUtils.isEmpty(sRelation)) {
            int i = 0;
            for (; i < relationships.length; i++)
                if (sRelation.compareToIgnoreCase(relationships[i]) == 0)
                    break;
            if (i == relationships.length) {
                if (sRelation.equalsIgnoreCase(relationshipGuardian)) {
                    sRelation = c.getString(guardianId);
                }
            }
            else sRelation = c.getString(guardianIds[i]);
        }
        else {
            sRelation = c.getString(guardianId);
        }
        return sRelation;
    }
    /**
     * For identity 1, a non-empty show name replaces sRelation and still goes through
     * getGuardianRelation, so a show name of "Dad" is localized too. For other identities, a
     * non-empty show name is returned as is. Otherwise an empty relation or "teacher" becomes the
     * Teacher resource, and other text is kept.
     */
    static public String getRelationShipNotNull(Context c, int nUserId, String sRelation, int nIdentity) {
        if (nIdentity == 1) {// identity 1: guardian, otherwise toddler
            UserIdentityInfoList.IdentityInfo identityInfo = UserIdentityInfoList.sInstance.getIdentityInfoByUserIdentity(nUserId, nIdentity);
            if (identityInfo != null) {
                if( ! TextUtils.isEmpty(identityInfo.userShowName)) {
                    sRelation = identityInfo.userShowName;
                }
            }
            sRelation = getGuardianRelation(c, sRelation);
        }
        else {
            UserIdentityInfoList.IdentityInfo identityInfo = UserIdentityInfoList.sInstance.getIdentityInfoByUserIdentity(nUserId, nIdentity);
            if (identityInfo != null) {
                if( ! TextUtils.isEmpty(identityInfo.userShowName)) {
                    return identityInfo.userShowName;
                }
            }
            if ( ! TextUtils.isEmpty(sRelation)) {
                if (sRelation.equalsIgnoreCase(relationshipTeacher)) {
                    sRelation = c.getString(teacherId);
                }
            }
            else {
                sRelation = c.getString(teacherId);
            }
        }
        return sRelation;
    }

    public static boolean isRelationshipTeacher(String sRelation) {
    	if ( ! TextUtils.isEmpty(sRelation)) {
    		if (sRelation.equalsIgnoreCase(relationshipTeacher)) {
    			return true;
    		}
    	}
    	return false;
    }

    public static boolean isRelationshipGuardian(String sRelation) {
        if ( ! TextUtils.isEmpty(sRelation)) {
            if (sRelation.equalsIgnoreCase(relationshipGuardian)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guardians appear as the user plus a baby-and-relation phrase from chat_relationship_format;
     * others appear as the user plus their relation alone. The format resources must take their
     * arguments in the order passed here.
     */
    public static String getReplyInterlocutionDetailString(Context c, String sUser, int nBaby, int nUserId, String sRelation, int nIdentity) {
        String sBaby = BabyUtility.getBabyNameNotNull(nBaby);
        sRelation = BabyUtility.getRelationShipNotNull(c, nUserId, sRelation, nIdentity);
        if (nIdentity == 1) {
            sRelation = String.format(c.getString(R.string.chat_msg_sender_format), sUser, String.format(c.getString(R.string.chat_relationship_format), sBaby, sRelation));
        }
        else {
            sRelation = String.format(c.getString(R.string.chat_msg_sender_format), sUser,  sRelation);
        }
        return sRelation;
    }
    static public String getToddlerChatSenderString(Context c, String sUser, int nUserId) {
        return String.format(c.getString(R.string.chat_msg_sender_format), sUser, getToddlerUserString(c, nUserId));
    }
    /**
     * Priority is the keeper's first name, then the keeper's user name, then the UserInfoList user
     * name, then the Teacher resource.
     */
    static public String getToddlerUserString(Context c, int nUserId) {
        final Keeper k = KeeperList.getInstance().getKeeperById(nUserId);
        if (k != null) {
          if ( ! TextUtils.isEmpty(k.firstName)) {
              return k.firstName;
          }
          else if ( ! TextUtils.isEmpty(k.userName) ) {
              return k.userName;
          }
        }
        final UserInfo u = UserInfoList.getInstance().getUserInfoById(nUserId);
        if (u != null && ! TextUtils.isEmpty(u.userName)) {
            return u.userName;
        }
        return c.getString(teacherId);
    }

    /**
     * Splits on identity the same way as the sender line above, but fills chat_msg_quote_format;
     * sQuote is passed through unchanged.
     */
    static public String getReplyInterlocutionQuoteString(Context c, int nBaby, int nUserId, String sRelation, int nIdentity, String sQuote) {
        String sBaby = BabyUtility.getBabyNameNotNull(nBaby);
        sRelation = BabyUtility.getRelationShipNotNull(c, nUserId, sRelation, nIdentity);
        if (nIdentity== 1) {
            return String.format(c.getString(R.string.chat_msg_quote_format), String.format(c.getString(R.string.chat_relationship_format), sBaby, sRelation), sQuote);
        }
        else {
           return String.format(c.getString(R.string.chat_msg_quote_format), sRelation, sQuote);
        }
    }
}
