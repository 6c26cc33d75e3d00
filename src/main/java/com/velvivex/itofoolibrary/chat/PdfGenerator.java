/*
 * Renders a chat topic and its replies as a paginated PDF through the Android print framework.
 * PdfGenerator holds the fallback avatar bitmaps and one MyPrintDocumentAdapter, and printDocument
 * hands that adapter to PrintManager. In onLayout the adapter turns the page size from mils into
 * points and walks the topic and then each reply through calcMsg, calcTextMsg and calcImageMsg.
 * These split text into page-sized chunks, size images and file every DrawData under a page index
 * in mPageItems. onWrite later replays that map page by page through drawPage, so it depends on
 * the page size and map that the most recent layout left behind.
 */
package com.velvivex.itofoolibrary.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.RoundImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.photocropper.CropFileUtils;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The nested adapter is a non-static inner class, so it reads the icon fields and mFilename below
 * directly from this outer instance.
 */
public class PdfGenerator {

    /**
     * Kept as ActionBarBaseActivity because printDocument needs getOriginalBaseContext; the
     * adapter keeps its own mActivity field, which shadows this one inside the adapter.
     */
    ActionBarBaseActivity mActivity;
    MyPrintDocumentAdapter mAdapter;
    /**
     * Used both as the print job name and as the name in the PrintDocumentInfo built by onLayout.
     */
    String mFilename;
    /**
     * Each of these fallbacks may be null: drawIcon draws nothing for a null bitmap, and
     * drawImageMsg skips a null mBrokenImage.
     */
    Bitmap mGuardianIcon = null;
    Bitmap mToddlerIcon = null;
    Bitmap mBabyBoyIcon = null;
    Bitmap mBabyGirlIcon = null;
    Bitmap mNoRuleIcon = null;
    Bitmap mBrokenImage = null;

    /**
     * The adapter is built once here, so every call to printDocument reuses the same topic and
     * message list.
     */
    public PdfGenerator(ActionBarBaseActivity activity,
                        ReplyInterlocution topic,
                        ChatMessageBoxItems messageItems,
                        String filename,
                        Bitmap guardianIcon,
                        Bitmap toddlerIcon,
                        Bitmap babyBoyIcon,
                        Bitmap babyGirlIcon,
                        Bitmap noRuleIcon,
                        Bitmap brokenImage) {
        mActivity = activity;

        mAdapter = new MyPrintDocumentAdapter(activity, topic, messageItems);
        mFilename = filename;
        mGuardianIcon = guardianIcon;
        mToddlerIcon = toddlerIcon;
        mBabyBoyIcon = babyBoyIcon;
        mBabyGirlIcon = babyGirlIcon;
        mNoRuleIcon = noRuleIcon;
        mBrokenImage = brokenImage;
    }

    /**
     * Starts a print job whose layout and writing are then driven by the framework through the
     * adapter's onLayout and onWrite.
     */
    public void printDocument() {
        PrintManager printManager = (PrintManager) mActivity.getOriginalBaseContext()
                .getSystemService(Context.PRINT_SERVICE);

        // Passing null attributes lets the print framework start from its default attributes.
        printManager.print(mFilename, mAdapter, null);
    }

    /**
     * Chooses between the text path and the image path in drawPage.
     */
    enum DrawContentType {
        CONTENT_TYPE_TEXT,
        CONTENT_TYPE_IMAGE
    }

    /**
     * Each layout rebuilds the page map from scratch, and each write draws only the pages in the
     * requested range from that map.
     */
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {

        public MyPrintDocumentAdapter(Activity activity,
                                      ReplyInterlocution topic,
                                      ChatMessageBoxItems messageItems) {
            mActivity = activity;
            mTopic = topic;
            mItems = messageItems;

            // Size 16 is in PDF points, because the page canvas uses the same 1/72 inch units as
            // mPageWidth and mPageHeight.
            mTextPaint = new TextPaint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(16);
        }

        /**
         * Side of the square avatar drawn beside each message; it also sets the minimum height of
         * an item and part of the horizontal space reserved in front of the content.
         */
        private static final int HEADER_SIZE = 64;

        private static final int MARGIN_LEFT = 24;
        private static final int MARGIN_RIGHT = 24;
        private static final int MARGIN_TOP = 28;
        private static final int MARGIN_BOTTON = 24;

        /**
         * Keeping items with an avatar at least this tall stops the next item from overlapping the
         * avatar.
         */
        private static final int ITEM_MIN_HEIGHT = HEADER_SIZE;
        private static final int SPACE_HEADER_CONTENT = 16;
        private static final int MARGIN_ITEMS = 16;

        /**
         * Print media sizes come in thousandths of an inch.
         */
        private static final int MILS_PER_INCH = 1000;
        /**
         * PostScript points are 1/72 inch.
         */
        private static final int POINTS_IN_INCH = 72;
        /**
         * Set in onLayout. A media width of 8500 mils gives 8.5 * 72 = 612 points, and a height of
         * 11000 mils gives 792.
         */
        int mPageWidth;
        int mPageHeight;

        /**
         * Created in onLayout, and closed and set to null at the end of every onWrite; onWrite
         * rebuilds it from mPrintAttributes when it is null.
         */
        PdfDocument mPdfDocument;
        PrintAttributes mPrintAttributes;
        Activity mActivity;
        ReplyInterlocution mTopic;
        ChatMessageBoxItems mItems;
        TextPaint mTextPaint;

        /**
         * Layout cursor passed between the calc methods: the page index being filled and the
         * vertical space still free on it, which can go negative after an item is padded.
         */
        class CalcMsgResult {
            int pageNumber;
            int heightLeftInPage;

            public CalcMsgResult(int _pageNumber, int _heightLeftInPage) {
                pageNumber = _pageNumber;
                heightLeftInPage = _heightLeftInPage;
            }
        }

        /**
         * positionEnd is the character offset just past the last line that fits, and height is the
         * bottom of that line measured from the top of the text.
         */
        class CalcMultiLineTextResult {
            int positionEnd;
            int height;

            public CalcMultiLineTextResult(int _positionEnd, int _height) {
                positionEnd = _positionEnd;
                height = _height;
            }
        }

        /**
         * Draw data grouped by page number.
         */
        SparseArray<ArrayList<DrawData>> mPageItems = new SparseArray<ArrayList<DrawData>>();

        /**
         * One drawable unit on a page: a text chunk or an image. A positive userId means an avatar
         * is drawn beside it, and isdeleted actually carries the showCenter flag, which drawPage
         * uses to centre the text, skip the avatar and indent by 40 instead of 80.
         */
        class DrawData {
            int userId;
            String userLogo;
            int identity;
            DrawContentType contentType;
            String contentText;
            Uri imageFileUri;
            int width;
            int height;
            boolean isdeleted;
            boolean isEmoji;

            public DrawData(
                    int _userId,
                    String _userLogo,
                    int _identity,
                    DrawContentType _contentType,
                    String _contentText,
                    Uri _imageFileUri,
                    int _width,
                    int _height,
                    boolean _isDelete,
                    boolean _isEmoji
            ) {
                userId = _userId;
                userLogo = _userLogo;
                identity = _identity;
                contentType = _contentType;
                contentText = _contentText;
                imageFileUri = _imageFileUri;
                width = _width;
                height = _height;
                isdeleted = _isDelete;
                isEmoji = _isEmoji;
            }

        }

        /**
         * Crops the bitmap to a circle of radius HEADER_SIZE / 2 and stretches it into the
         * top-left HEADER_SIZE square of the already translated canvas; the cropped copy is
         * recycled right after drawing.
         */
        private void drawIcon(Canvas canvas,
                              Bitmap resImage,
                              int width,
                              int height
        ) {
            if (resImage != null) {

                final int radius = HEADER_SIZE / 2;

                Bitmap finalIcon = RoundImageView.getCroppedRoundBitmap(resImage, radius, false);

                canvas.drawBitmap(finalIcon, null, new Rect(0, 0, HEADER_SIZE, HEADER_SIZE), null);

                finalIcon.recycle();
            }
        }

        /**
         * Uses a cached avatar file when the disk cache has one and falls back to defaultBitmap
         * otherwise. The image is decoded twice: first for its bounds only, then with a sample
         * size.
         */
        private void drawHeader(Canvas canvas,
                                String logoUrl,
                                Bitmap defaultBitmap
        ) {
            String key = BabyUtility.formatPhotoUrl(logoUrl);

            Bitmap bitmap = defaultBitmap;
            int width = HEADER_SIZE;
            int height = HEADER_SIZE;

            // Only the disk cache is checked, so an avatar that has not been cached yet prints as
            // the default icon.
            File fileObj = ImageUtility.getAppStorageImageLoader(mActivity).getDiskCache().get(key);
            if (fileObj != null && fileObj.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                Uri fileUri = FileProviderUtility.fixUri(mActivity, fileObj, null);

                CropFileUtils.decodeImageFile(mActivity, fileUri, options);
                // A zero outHeight means the bounds could not be read; the bitmap then becomes
                // null and no avatar is drawn, not even the default one.
                if (options.outHeight != 0) {
                    // The sample size is the smaller of the height and width ratios to
                    // HEADER_SIZE, but never below 2. For a 512x384 avatar the ratios are 8 and 6,
                    // so 6 is requested, and BitmapFactory rounds that down to a power of two,
                    // which is 4.
                    int scale = options.outHeight / HEADER_SIZE;
                    int scaleWidth = options.outWidth / HEADER_SIZE;
                    scale = Math.min(scale, scaleWidth);
                    scale = Math.max(scale, 2);

                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;

                    bitmap = CropFileUtils.decodeImageFile(mActivity, fileUri, options);

                    width = options.outWidth;
                    height = options.outHeight;
                } else {
                    bitmap = null;
                }
            }

            drawIcon(canvas, bitmap, width, height);
        }

        /**
         * Picks a user's avatar: the user's logo, replaced by the logo tied to this identity when
         * one is registered. The fallback is the guardian icon for identity 1 and the toddler icon
         * otherwise.
         */
        public void drawHeader(Canvas canvas,
                               int userId,
                               int identity
        ) {
            String logoUrl = "";
            UserInfo user = UserInfoList.getInstance().getUserInfoById(userId);
            if (user != null) {
                logoUrl = user.logo;
            }
            if (userId > 0) {
                UserIdentityInfoList.IdentityInfo info = UserIdentityInfoList.sInstance.getIdentityInfoByUserIdentity(userId, identity);
                if (info != null) {
                    logoUrl = info.userLogo;
                }
            }

            Bitmap defIcon = (identity != 1) ? mToddlerIcon : mGuardianIcon;

            // Banned users always get an empty logo URL and the no-rule icon, even if a logo was
            // found above.
            if (UserInfoList.getInstance().isBannedUser(userId)) {
                logoUrl = "";
                defIcon = mNoRuleIcon;
            }

            drawHeader(canvas, logoUrl, defIcon);
        }

        /**
         * Uses the baby's photo and a gender-based fallback icon; when the baby id is unknown, the
         * girl icon and an empty URL are used.
         */
        public void drawBabyHeader(Canvas canvas,
                                   int userId,
                                   int babyId
        ) {
            String logoUrl = "";
            Bitmap defIcon = mBabyGirlIcon;

            BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
            if (baby != null) {
                defIcon = baby.isGirl() ? mBabyGirlIcon : mBabyBoyIcon;
                logoUrl = baby._photo;
            }

            if (UserInfoList.getInstance().isBannedUser(userId)) {
                logoUrl = "";
                defIcon = mNoRuleIcon;
            }

            drawHeader(canvas, logoUrl, defIcon);
        }

        /**
         * Draws the text with the given alignment at the rectangle's top-left corner. save and
         * restore leave the caller's translation exactly as it was.
         */
        private void drawMultiLineText(
                Canvas canvas,
                String message,
                Rect position,
                boolean showCenter
        ) {
            int startX = position.left;
            int startY = position.top;
            int width = position.right - position.left;
            int height = position.bottom - position.top;

            final Layout.Alignment alignment = showCenter ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;

            // Width, spacing (1, 0) and includepad=false match calcMultiLineText, so the lines
            // break at the same offsets that were measured during layout.
            StaticLayout myStaticLayout = new StaticLayout(message, mTextPaint, Math.abs(width), alignment, 1, 0, false);

            canvas.save();

            canvas.translate(startX, startY);
            myStaticLayout.draw(canvas);

            canvas.restore();
        }

        /**
         * Finds how many leading lines of message fit within the rectangle's height. getLineBottom
         * is cumulative from the top, so the loop stops at the first line whose bottom passes the
         * height. If the line bottoms are 19, 38 and 57 and the height is 50, two lines fit, so
         * the result is getLineEnd(1) with a height of 38.
         */
        private CalcMultiLineTextResult calcMultiLineText(
                String message,
                Rect position
        ) {
            int height = position.bottom - position.top;
            int width = position.right - position.left;

            final Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

            StaticLayout staticLayoutCalculation = new StaticLayout(message, mTextPaint, Math.abs(width), alignment, 1, 0, false);

            // Number of lines that fit into the given height
            int lastIndex = 0;
            int lineCount = staticLayoutCalculation.getLineCount();
            for (int i = 0; i < lineCount; i++) {
                int lineHeight = staticLayoutCalculation.getLineBottom(i);
                if (lineHeight > height)
                    break;
                lastIndex = i + 1;
            }

            // Not even the first line fits, and the null result tells calcTextMsg to go on to a
            // new page.
            if (lastIndex - 1 < 0) {
                return null;
            }
            lastIndex -= 1;

            int lastLenght;
            // If the line end cannot be read, the whole remaining message is treated as fitting.
            try {
                lastLenght = staticLayoutCalculation.getLineEnd(lastIndex);
            } catch (Throwable e) {
                lastLenght = message.length();
            }
            int lastlineHeight = staticLayoutCalculation.getLineBottom(lastIndex);

            return new CalcMultiLineTextResult(lastLenght, lastlineHeight);
        }

        /**
         * Splits a message across pages and records each chunk as text DrawData. Only the first
         * chunk carries the userId and avatar; later chunks get 0. A null or empty message records
         * nothing but still returns the cursor, which may already have moved to a new page.
         */
        private CalcMsgResult calcTextMsg(
                int pageNumber,
                int heightLeftInPage,
                int userId,
                String userLogo,
                int identity,
                String message,
                boolean showCenter
        ) {
            // An avatar item needs at least ITEM_MIN_HEIGHT of space, so with less than that left
            // it starts on a fresh page.
            if (heightLeftInPage <= 0 || (userId > 0 && heightLeftInPage < ITEM_MIN_HEIGHT)) {
                pageNumber++;
                heightLeftInPage = getPageContentHeight();
            }

            int contentWidth = getPageContentWidth();

            // Example with 740 points of content height: if 100 are left and the text needs 300,
            // the lines that fit go on this page. With the few points that remain,
            // calcMultiLineText returns null, and the rest moves to the next page with 740 points.
            String content = message;
            while (content != null && !content.isEmpty()) {
                Rect rect = new Rect(0, 0, contentWidth, heightLeftInPage);
                CalcMultiLineTextResult result = calcMultiLineText(content, rect);

                if (result != null) {
                    int height = result.height;
                    // This padding can push heightLeftInPage below zero, and the check at the end
                    // of the loop then opens a new page.
                    if (userId > 0 && height < ITEM_MIN_HEIGHT && !showCenter) {
                        height = ITEM_MIN_HEIGHT;
                    }

                    // The offset comes from the same StaticLayout settings used for drawing, so
                    // each chunk ends on a line break.
                    String contentShow = content.substring(0, result.positionEnd);
                    addDrawData(new DrawData(userId, userLogo, identity, DrawContentType.CONTENT_TYPE_TEXT, contentShow, null, contentWidth, height, showCenter, false), pageNumber);
                    content = content.substring(result.positionEnd);
                    heightLeftInPage -= height;
                    // Continuation chunks get no avatar, no minimum height and no item margin in
                    // drawPage.
                    userId = 0;
                } else {
                    pageNumber++;
                    heightLeftInPage = getPageContentHeight();
                    continue;
                }

                if (heightLeftInPage <= 0) {
                    pageNumber++;
                    heightLeftInPage = getPageContentHeight();
                }
            }

            return new CalcMsgResult(pageNumber, heightLeftInPage);
        }

        /**
         * Sizes an image to the content width and page height while keeping its aspect ratio, and
         * never splits it across pages. Emojis are fixed at 100x100. A missing or unreadable image
         * gets a HEADER_SIZE square for the broken-image placeholder.
         */
        private CalcMsgResult calcImageMsg(
                int pageNumber,
                int heightLeftInPage,
                int userId,
                String userLogo,
                int identity,
                Uri imageFileUri,
                boolean isEmoji
        ) {
            int height = 0;
            int width = 0;

            int contentWidth = getPageContentWidth();

            if (imageFileUri != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                CropFileUtils.decodeImageFile(mActivity, imageFileUri, options);

                if (options.outHeight != 0) {

                    // Images narrower than the content keep their own width, so they are never
                    // enlarged. With 484 points of content, a 2000x1000 image gets height 484 *
                    // 1000 / 2000 = 242, and the width is recomputed as 2000 * 242 / 1000 = 484.
                    int aimedWidth = contentWidth > options.outWidth ? options.outWidth : contentWidth;

                    height = aimedWidth * options.outHeight / options.outWidth;
                    // Very tall images are clamped to one full page, and the width is then derived
                    // from the clamped height.
                    if (height > getPageContentHeight())
                        height = getPageContentHeight();
                    width = options.outWidth * height / options.outHeight;

                    if (isEmoji)
                        height = width = 100;
                }
            }

            if (height < ITEM_MIN_HEIGHT)
                height = ITEM_MIN_HEIGHT;
            if (width == 0)
                width = height;

            // An image that does not fit moves whole to the next page, and the free space there is
            // the page height minus the image.
            if (height > heightLeftInPage) {
                heightLeftInPage = getPageContentHeight() - height;
                pageNumber++;
            } else {
                heightLeftInPage -= height;
            }

            if (userId > 0 && height < ITEM_MIN_HEIGHT)
                height = ITEM_MIN_HEIGHT;

            addDrawData(new DrawData(userId, userLogo, identity, DrawContentType.CONTENT_TYPE_IMAGE, null, imageFileUri, width, height, false, isEmoji), pageNumber);

            return new CalcMsgResult(pageNumber, heightLeftInPage);
        }

        /**
         * Lays out one message: first its body, as text or image, and then a detail line without
         * an avatar. The detail line holds the creation time, plus the baby and relationship
         * details when the message has a positive id.
         */
        private CalcMsgResult calcMsg(int pageNumber, int heightLeftInPage, ReplyInterlocution interlocution) {

            Mime mime = Mime.getMimeByType(interlocution.mime);

            if (mime.equals(Mime.MIME_PLAN_TEXT)) {

                // A message without a positive replyTo is the topic itself, so its title is built
                // from the subject, content and tag.
                String text = (interlocution.replyTo > 0) ? interlocution.content : TopicListFragment.formatTopicTitle(interlocution.subject, interlocution.content, interlocution.tag);
                CalcMsgResult result = calcTextMsg(pageNumber, heightLeftInPage, interlocution.user, interlocution.userLogo, interlocution.identity, text, false);

                pageNumber = result.pageNumber;
                heightLeftInPage = result.heightLeftInPage;
            } else {

                boolean isEmojiImage = Mime.isEmoji(interlocution.content);
                boolean isHttpImage = mime.equals(Mime.MIME_IMAGE);
                boolean isLocalImage = mime.equals(Mime.MIME_DUPLICATE_IMAGE);

                Uri cacheUri = null;

                // A message with a positive id uses the photo cache file for its URL; otherwise
                // its content is parsed directly as a URI. Any mime type other than the two image
                // types leaves cacheUri null, which prints the broken-image placeholder.
                if (isHttpImage) {
                    if (interlocution.id > 0) {
                        File cacheFile = getImageCacheFile(BabyUtility.formatPhotoUrl(interlocution.content));

                        cacheUri = FileProviderUtility.fixUri(mActivity, cacheFile, null);
                    } else {
                        cacheUri = Uri.parse(interlocution.content);
                    }
                } else if (isLocalImage) {
                    File cacheFile = getImageCacheFile(BabyUtility.formatPhotoUrl(interlocution.content));

                    cacheUri = FileProviderUtility.fixUri(mActivity, cacheFile, null);
                }

                CalcMsgResult result = calcImageMsg(pageNumber, heightLeftInPage, interlocution.user, interlocution.userLogo, interlocution.identity, cacheUri, isEmojiImage);

                pageNumber = result.pageNumber;
                heightLeftInPage = result.heightLeftInPage;
            }

            // Opens a new page when the body used up the current one, so the detail line never
            // starts on a full page.
            if (heightLeftInPage <= 0) {
                pageNumber++;
                heightLeftInPage = getPageContentHeight();
            }

            SpannableStringBuilder detail = new SpannableStringBuilder();
            String createdTime = interlocution.formatCreatedDateTimeString(mActivity);

            if (interlocution.id > 0) {
                detail.append(BabyUtility.getReplyInterlocutionDetailString(mActivity, createdTime, interlocution.babyid, interlocution.user, interlocution.relationship, interlocution.identity));
            } else {
                detail.append(createdTime);
            }
            // userId 0 means no avatar, no minimum height and no extra spacing for the detail
            // line.
            CalcMsgResult result = calcTextMsg(pageNumber, heightLeftInPage, 0, null, 0, detail.toString(), false);

            return result;
        }

        /**
         * Looks up the photo cache only; the result may be null when the image was never cached.
         */
        private File getImageCacheFile(String url) {
            return ImageUtility.getPhotoCacheImageLoader(mActivity).getDiskCache().get(url);
        }

        /**
         * Decodes the image again at draw time and draws it at the rectangle's height, with the
         * width taken from the aspect ratio. A null URI stretches mBrokenImage over the whole
         * rectangle.
         */
        private void drawImageMsg(Canvas canvas, Uri imageUri, boolean isEmoji, Rect rect) {
            if (imageUri != null) {

                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                CropFileUtils.decodeImageFile(mActivity, imageUri, options);
                // A failed bounds decode draws nothing, and the space reserved during layout stays
                // blank.
                if (options.outHeight != 0) {
                    int height = rect.bottom - rect.top;
                    int width = options.outWidth * height / options.outHeight;

                    if (isEmoji)
                        height = width = 100;

                    options.inSampleSize = 1; //no subsampling is done
                    final int OPTIM_SIZE = 1920 * 1080;
                    // Example: 4000x3000 is 12,000,000 pixels, which is above 8,294,400. The ratio
                    // is 12,000,000 / 2,073,600 = 5.79, whose square root 2.4 truncates to a
                    // sample size of 2.
                    if (options.outHeight * options.outWidth > 4 * OPTIM_SIZE) { //If image is larger than four times 1920 * 1080, subsample it toward 1920 * 1080
                        int rate = (int) Math.sqrt(options.outHeight * options.outWidth / (double) OPTIM_SIZE);
                        options.inSampleSize = rate; //set sampler
                    }

                    options.inJustDecodeBounds = false;
                    bitmap = CropFileUtils.decodeImageFile(mActivity, imageUri, options);

                    // The bitmap is scaled into this rectangle, so subsampling changes only memory
                    // use and sharpness, not the position or size on the page.
                    Rect showRect = new Rect(rect.left, rect.top, rect.left + width, rect.top + height);

                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, showRect, null);
                        bitmap.recycle();
                    }
                }

            } else {
                if (mBrokenImage != null) {
                    canvas.drawBitmap(mBrokenImage, null, rect, null);
                }
            }
        }

        /**
         * Replays the DrawData stored for one page. The canvas is first moved inside the margins;
         * each item is then drawn at the current origin, and the canvas moves down by the item's
         * height. A page with no entry in the map is left blank.
         */
        private void drawPage(PdfDocument.Page page, int pageNumber) {
            Canvas canvas = page.getCanvas();

            ArrayList<DrawData> items = mPageItems.get(pageNumber);
            if (items == null)
                return;

            canvas_translate(canvas, true);

            for (int i = 0; i < items.size(); i++) {

                DrawData data = items.get(i);

                if (!data.isdeleted) {
                    if (data.userId > 0) {
                        // The first item on page 0 is always the topic body.
                        if (pageNumber == 0 && i == 0) {
                            int userId = mTopic.user;

                            String userLogo = null;

                            UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(userId);
                            if (userInfo != null) {
                                userLogo = userInfo.logo;
                            }

                            // If the topic owner has a logo, the user avatar is drawn; otherwise
                            // the topic's baby avatar is drawn.
                            if (!TextUtils.isEmpty(userLogo)) {
                                drawHeader(canvas, data.userId, data.identity);
                            } else {
                                int babyId = mTopic.babyid;
                                drawBabyHeader(canvas, data.userId, babyId);
                            }
                        } else {
                            // MARGIN_ITEMS goes before each message's first item except at the top
                            // of a page, which matches the MARGIN_ITEMS that onLayout subtracts
                            // after every message.
                            if (i > 0)
                                canvas_translate(canvas, MARGIN_ITEMS);
                            drawHeader(canvas, data.userId, data.identity);
                        }
                    }
                } else {
                    // Deleted notices carry their own userId but are centred and drawn without an
                    // avatar, so only the spacing is applied.
                    if (i > 0)
                        canvas_translate(canvas, MARGIN_ITEMS);
                }

                if (data.contentType == DrawContentType.CONTENT_TYPE_TEXT) {
                    // 80 is HEADER_SIZE plus SPACE_HEADER_CONTENT, the column left free for the
                    // avatar; centred notices start further left, at 40.
                    int left = data.isdeleted ? 40 : 80;
                    Rect rect = new Rect(left, 0, data.width + left, data.height);

                    drawMultiLineText(canvas, data.contentText, rect, data.isdeleted);
                } else {
                    int left = 80;
                    Rect rect = new Rect(left, 0, data.width + left, data.height);

                    drawImageMsg(canvas, data.imageFileUri, data.isEmoji, rect);

                }

                // For avatar items this height is already at least HEADER_SIZE, so the next item
                // starts below the avatar.
                canvas_translate(canvas, data.height);
            }

            // The restore undoes the margin translation and every per-item translation made since
            // the matching save.
            canvas_translate(canvas, false);
        }

        /**
         * Calls with true and false must come in pairs, or the canvas save stack is left
         * unbalanced.
         */
        private void canvas_translate(Canvas canvas, boolean init) {
            if (init) {
                canvas.save();
                canvas.translate(MARGIN_LEFT, MARGIN_TOP);
            } else {
                canvas.restore();
            }
        }

        private void canvas_translate(Canvas canvas, int offsetY) {
            canvas.translate(0, offsetY);
        }

        /**
         * Example: 612 - 24 - 24 - 64 - 16 = 484 points of text or image width.
         */
        private int getPageContentWidth() {
            return mPageWidth - MARGIN_LEFT - MARGIN_RIGHT - HEADER_SIZE - SPACE_HEADER_CONTENT;
        }

        /**
         * Example: 792 - 28 - 24 = 740 points.
         */
        private int getPageContentHeight() {
            return mPageHeight - MARGIN_TOP - MARGIN_BOTTON;
        }

        /**
         * A page gets a list only when its first item is added, so the map holds only pages that
         * have content.
         */
        private void addDrawData(DrawData data, int pageNumber) {
            ArrayList<DrawData> datas = mPageItems.get(pageNumber);
            if (datas == null) {
                datas = new ArrayList<>();

                mPageItems.put(pageNumber, datas);
            }

            datas.add(data);
        }

        /**
         * Rebuilds the whole layout for the new attributes, starting with the topic and then each
         * reply in order, with MARGIN_ITEMS subtracted after each message.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {

            mPdfDocument = new PrintedPdfDocument(mActivity, newAttributes);
            mPrintAttributes = newAttributes;

            PrintAttributes.MediaSize mediaSize = newAttributes.getMediaSize();

            mPageWidth = (int) (((float) mediaSize.getWidthMils() / MILS_PER_INCH) * POINTS_IN_INCH);
            mPageHeight = (int) (((float) mediaSize.getHeightMils() / MILS_PER_INCH) * POINTS_IN_INCH);

            // Respond to cancellation request.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Clearing removes pages from an earlier layout, for example one done at a different
            // paper size.
            mPageItems.clear();

            int pageNumber = 0;
            int heightLeftInPage = getPageContentHeight();

            CalcMsgResult result = calcMsg(pageNumber, heightLeftInPage, mTopic);
            pageNumber = result.pageNumber;
            // The MARGIN_ITEMS gap after the topic comes off the free space here and is drawn by
            // drawPage before the next message.
            heightLeftInPage = result.heightLeftInPage - MARGIN_ITEMS;

            if (heightLeftInPage < 0) {
                pageNumber++;
                heightLeftInPage = getPageContentHeight();
            }

            for (int i = 0; i < mItems.getCount(); i++) {
                final ReplyInterlocution interlocution = mItems.getItem(i).getReplyInterlocution();

                if (!interlocution.deleted) {
                    CalcMsgResult resultItem = calcMsg(pageNumber, heightLeftInPage, interlocution);
                    pageNumber = resultItem.pageNumber;
                    heightLeftInPage = resultItem.heightLeftInPage;
                } else {
                    // A deleted reply is replaced by a localized notice that names its poster
                    // through getShowName; it is laid out centred and with identity 0.
                    String message = mActivity.getString(R.string.chat_delete_text, getShowName(mActivity, interlocution));
                    CalcMsgResult resultItem = calcTextMsg(pageNumber, heightLeftInPage, interlocution.user, interlocution.userLogo, 0, message, true);

                    pageNumber = resultItem.pageNumber;
                    heightLeftInPage = resultItem.heightLeftInPage;
                }

                heightLeftInPage -= MARGIN_ITEMS;
                if (heightLeftInPage < 0) {
                    pageNumber++;
                    heightLeftInPage = getPageContentHeight();
                }
            }
            // The page count is the number of page indexes that received at least one item.
            int totalPages = mPageItems.size();

            if (totalPages > 0) {
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(mFilename)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalPages)
                        .build();
                // Content layout reflow is complete.
                callback.onLayoutFinished(info, true);
            } else {
                // Otherwise report an error to the print framework.
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        /**
         * Both ends are inclusive, so PageRange.ALL_PAGES, which runs from 0 to Integer.MAX_VALUE,
         * matches every page.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }

        /**
         * Draws each requested page with the same size and page index used during layout and
         * writes the document to the given descriptor. The document is discarded afterwards, and
         * the next write rebuilds it.
         */
        @Override
        public void onWrite(
                final PageRange[] pageRanges,
                final ParcelFileDescriptor destination,
                final CancellationSignal cancellationSignal,
                final WriteResultCallback callback) {

            // A previous write closed the document and set it to null, so it is rebuilt from the
            // attributes of the last layout.
            if (mPdfDocument == null && mPrintAttributes != null) {
                mPdfDocument = new PrintedPdfDocument(mActivity, mPrintAttributes);
            }

            // Iterate over each page of the document,
            // check if it's in the output range.
            for (int i = 0; i < mPageItems.size(); i++) {
                // Check to see if this page is in the output range.
                if (pageInRange(pageRanges, i)) {

                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(mPageWidth, mPageHeight, i).create();

                    PdfDocument.Page page = null;
                    if (mPdfDocument != null) {
                        page = mPdfDocument.startPage(pageInfo);
                    } else {
                        return;
                    }
                    // Check for cancellation.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();

                        // The page already started has to be finished before the document can be
                        // closed.
                        mPdfDocument.finishPage(page);
                        mPdfDocument.close();
                        mPdfDocument = null;

                        return;
                    }

                    drawPage(page, i);

                    // Rendering is complete, so page can be finalized.
                    mPdfDocument.finishPage(page);
                }
            }

            // Write PDF document to file.
            try {
                // Only finished pages are written, so pages outside the requested ranges are not
                // in the output.
                mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document is closed on both success and failure, so every write creates a new
                // one from the attributes of the last layout.
                mPdfDocument.close();
                mPdfDocument = null;
            }

            // Signal the print framework the document is complete
            callback.onWriteFinished(pageRanges);
        }

    }

    /**
     * For identity 1 the name combines the baby's name and the relationship through a format
     * string; for other identities it is just the relationship.
     */
    private String getShowName(Context context, ReplyInterlocution interlocution) {

        String babyName = BabyUtility.getBabyNameNotNull(interlocution.babyid);
        String reltionShip = BabyUtility.getRelationShipNotNull(context, interlocution.user, interlocution.relationship, interlocution.identity);

        if (interlocution.identity == 1) {
            return String.format(context.getString(R.string.chat_relationship_format), babyName, reltionShip);
        } else {
            return reltionShip;
        }
    }
}
