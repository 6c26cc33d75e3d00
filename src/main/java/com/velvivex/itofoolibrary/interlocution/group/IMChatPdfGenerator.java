/*
 * Renders a group chat's messages into a paginated PDF through the Android print framework. The
 * outer class turns drawable resources into fallback bitmaps, such as avatars and a broken-image
 * placeholder, and wraps the message list in an inner PrintDocumentAdapter. printDocument hands
 * that adapter to PrintManager. In onLayout the adapter converts the paper size to points, walks
 * every message and splits it into DrawData slices filed by page index in mPageItems, carrying a
 * page number and the height left on that page from one message to the next. onWrite then replays
 * each page's slices onto PdfDocument canvases and writes the file, so it depends on the page
 * size, slices and document that onLayout set up.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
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
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.RoundImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropFileUtils;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMChatPdfGenerator {

    /**
     * Supplies the chat messages and the group's extra data used to resolve sender display names
     * and avatar URLs.
     */
    com.velvivex.itofoolibrary.im.group.GroupChatMessageData mMsgData;
    ActionBarBaseActivity mActivity;
    MyPrintDocumentAdapter mAdapter;
    String mFilename;

    /**
     * Fallback avatar for identity 1, the default identity; the other identities fall back to
     * mToddlerIcon. Each of these bitmaps is null when its resource is neither a BitmapDrawable
     * nor a TransitionDrawable whose second layer is one.
     */
    Bitmap mGuardianIcon;
    Bitmap mToddlerIcon;
    Bitmap mBabyBoyIcon;
    Bitmap mBabyGirlIcon;
    /**
     * Shown in place of the avatar of any banned user.
     */
    Bitmap mNoRuleIcon;
    /**
     * Stretched over the image slot when an image message has no file Uri.
     */
    Bitmap mBrokenImage;

    int mBabyId;

    /**
     * Holds the layout state built in onLayout (page size, per-page slices, open document) so
     * onWrite can draw from it later.
     */
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {

        /**
         * Paper sizes arrive in mils, thousandths of an inch, and PDF pages use 72 points per
         * inch. A Letter sheet of 8500 x 11000 mils becomes 612 x 792 points.
         */
        private static final int MILS_PER_INCH = 1000;
        private static final int POINTS_IN_INCH = 72;

        int mPageWidth;
        int mPageHeight;

        /**
         * All sizes below are in PDF points. Avatars are 64-point squares, and a message slice
         * that carries an avatar is at least that tall.
         */
        private static final int HEADER_SIZE = 64;
        private static final int ITEM_MIN_HEIGHT = HEADER_SIZE;
        private static final int MARGIN_LEFT = 24;
        private static final int MARGIN_RIGHT = 24;
        private static final int SPACE_HEADER_CONTENT = 16;
        private static final int MARGIN_BOTTON = 24;
        /**
         * 64 * 7 / 16 = 28 points of top margin.
         */
        private static final int MARGIN_TOP = ITEM_MIN_HEIGHT * 7 / 16;
        private static final int MARGIN_ITEMS = 16;

        /**
         * One drawable slice of a message on one page. Long text can span several slices. Only a
         * message's first slice has userId > 0, which tells drawPage to draw the avatar. width and
         * height give the slot the slice occupies.
         */
        class DrawData {
            int userId;
            int identity;
            String headUrl;
            DrawContentType contentType;
            String contentText;
            Uri imageFileUri;
            int width;
            int height;
            boolean isdeleted;
            boolean isEmoji;

            public DrawData(int _userId, int _identity, String _headUrl, DrawContentType _type, String _contentText, Uri _imageFileUri, int _width,
                            int _height, boolean _isdeleted, boolean _isEmoji) {
                userId = _userId;
                identity = _identity;
                headUrl = _headUrl;
                contentType = _type;
                contentText = _contentText;
                imageFileUri = _imageFileUri;
                width = _width;
                height = _height;
                isdeleted = _isdeleted;
                isEmoji = _isEmoji;
            }
        }

        /**
         * Page index mapped to that page's slices, in draw order. It is cleared and refilled on
         * each onLayout, and its size becomes the page count.
         */
        SparseArray<ArrayList<DrawData>> mPageItems = new SparseArray<>();
        Activity mActivity;
        ArrayList<ChatMessage> mItems;
        PdfDocument mPdfDocument;
        /**
         * One paint is used both for measuring in calcMultiLineText and for drawing, so measured
         * heights match what is drawn.
         */
        TextPaint mTextPaint;

        public MyPrintDocumentAdapter(Activity context, ArrayList<ChatMessage> items) {
            mActivity = context;
            mItems = items;
            mTextPaint = new TextPaint();
            mTextPaint.setColor(0xff000000);
            mTextPaint.setTextSize(16f);
        }

        /**
         * Crops the icon to a circle of radius HEADER_SIZE / 2 and scales it into a 64 x 64 square
         * at the canvas's current origin. The cropped bitmap is recycled after drawing. A null
         * icon draws nothing.
         */
        private void drawIcon(Canvas canvas, Bitmap headIcon, int cropWidth, int cropHeight) {
            if (headIcon != null) {
                Bitmap bitmap = RoundImageView.getCroppedRoundBitmap(headIcon, HEADER_SIZE / 2, false);
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, HEADER_SIZE, HEADER_SIZE), null);
                bitmap.recycle();
            }
        }

        /**
         * Looks up the avatar in the app-storage image loader's disk cache under the formatted
         * URL. If there is no cached file, the caller's fallback icon is drawn. For a cached file,
         * bounds are decoded first and then the bitmap is decoded with a sample size. A 512 x 512
         * file gives min(8, 8) = 8, then max(8, 2) = 8, so it decodes at 64 x 64. A 100 x 100 file
         * gives max(1, 2) = 2 and is decoded at 50 x 50, then scaled up. If a cached file's bounds
         * cannot be read, nothing is drawn.
         */
        private void drawHeader(Canvas canvas, String headUrl, Bitmap icon) {
            headUrl = BabyUtility.formatPhotoUrl(headUrl);

            File cacheFile = ImageUtility.getAppStorageImageLoader(mActivity).getDiskCache().get(headUrl);

            Bitmap headIcon = null;
            int cropWidth = HEADER_SIZE;
            int cropHeight = HEADER_SIZE;

            if (cacheFile != null && cacheFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Uri fileUri = FileProviderUtility.fixUri(mActivity, cacheFile, null);
                CropFileUtils.decodeImageFile(mActivity, fileUri, options);
                if (options.outHeight != 0) {
                    options.inSampleSize = Math.max(Math.min(options.outHeight / HEADER_SIZE, options.outWidth / HEADER_SIZE), 2);
                    options.inJustDecodeBounds = false;
                    headIcon = CropFileUtils.decodeImageFile(mActivity, fileUri, options);
                    cropWidth = options.outWidth;
                    cropHeight = options.outHeight;
                }
            } else {
                headIcon = icon;
            }

            drawIcon(canvas, headIcon, cropWidth, cropHeight);
        }

        /**
         * Fills an empty avatar URL from the user's logo in UserInfoList, then picks the fallback
         * icon by identity. For banned users it switches to the no-rule icon and clears the URL.
         */
        public void drawHeader(Canvas canvas, int userId, int identity, String headUrl) {

            if (TextUtils.isEmpty(headUrl)) {
                UserInfo info = UserInfoList.getInstance().getUserInfoById(userId);
                if (info != null) {
                    headUrl = info.logo;
                }
            }

            Bitmap icon = (identity == 1) ? mGuardianIcon : mToddlerIcon;
            if (UserInfoList.getInstance().isBannedUser(userId)) {
                icon = mNoRuleIcon;
                headUrl = "";
            }

            drawHeader(canvas, headUrl, icon);
        }

        /**
         * positionEnd is the character offset just past the last line that fits. height is that
         * line's bottom, measured from the top of the layout.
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
         * Wraps the text to the rect's width, translates to the rect's top-left and draws every
         * line. The text reaching here was already trimmed by calcMultiLineText, so it fits the
         * slot. save and restore keep the translation from shifting later slices.
         */
        private void drawMultiLineText(Canvas canvas, String text, Rect rectWindow, boolean isCenter) {
            int top = rectWindow.bottom;
            int bottom = rectWindow.top;
            int width = rectWindow.right - rectWindow.left;

            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            if (isCenter) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            }

            // Math.abs guards against a rect given with right < left, since StaticLayout needs a
            // non-negative width.
            StaticLayout layout = new StaticLayout(text, mTextPaint, Math.abs(width), alignment, 1.0F, 0.0F, false);

            canvas.save();

            canvas.translate(rectWindow.left, rectWindow.top);

            layout.draw(canvas);
            canvas.restore();
        }

        /**
         * Finds how much of the text fits within the rect's height at the rect's width. The names
         * top and bottom are swapped, so height comes out as the rect's positive height.
         */
        private CalcMultiLineTextResult calcMultiLineText(String text, Rect rectWindow) {

            int top = rectWindow.bottom;
            int bottom = rectWindow.top;
            int width = rectWindow.right - rectWindow.left;
            int height = top - bottom;

            StaticLayout layout = new StaticLayout(text, mTextPaint, Math.abs(width), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

            int lineCount = layout.getLineCount();
            int lineIndex = 0;
            int textHeight = 0;

            for (; lineIndex < lineCount; ++lineIndex) {
                int b = layout.getLineBottom(lineIndex);
                if (b > height) {
                    break;
                } else {
                    textHeight = b;
                }
            }
            --lineIndex;

            // Not even the first line fits, so the caller must move to a new page.
            if (lineIndex < 0) {
                return null;
            }

            int positionEnd;
            try {
                positionEnd = layout.getLineEnd(lineIndex);
            } catch (Throwable ex) {
                positionEnd = text.length();
            }

            return new CalcMultiLineTextResult(positionEnd, textHeight);
        }

        /**
         * The layout cursor after placing content: the current page index and the points still
         * free on it.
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
         * Places a text message, splitting it across pages line by line. The page break up front
         * also covers slices carrying an avatar that would have less than 64 points, so the avatar
         * is never cut.
         */
        private CalcMsgResult calcTextMsg(int pageNumber, int heightLeftInPage, int userId, int identity, String headUrl, String text, boolean isdeleted, boolean isEmoji) {
            String handingText = text;

            //如果当前页空间不够，就分页。
            if (heightLeftInPage <= 0 || (userId > 0 && heightLeftInPage < ITEM_MIN_HEIGHT)) {
                heightLeftInPage = getPageContentHeight();
                pageNumber++;
            }
            int pageContentWidth = getPageContentWidth();
            //当文本超过一页的时候，需要分页。
            while (!(handingText == null || handingText.isEmpty())) {
                // Each pass places as many whole lines as fit in the space left. The placed slice
                // is padded to 64 points when it carries a non-deleted avatar.
                CalcMultiLineTextResult res = calcMultiLineText(handingText, new Rect(0, 0, pageContentWidth, heightLeftInPage));
                //无法绘制多行文本，可能是当前页空间不够。
                if (res == null) {
                    heightLeftInPage = getPageContentHeight();
                    pageNumber++;
                    continue;
                }
                //当前页空间够，继续绘制。
                int w = pageContentWidth;
                int h = res.height;

                if (userId > 0 && h < ITEM_MIN_HEIGHT && !isdeleted) {
                    h = ITEM_MIN_HEIGHT;
                }

                String drawingText = handingText.substring(0, res.positionEnd);
                addDrawData(new DrawData(userId, identity, headUrl, DrawContentType.CONTENT_TYPE_TEXT, drawingText, null, w, h, isdeleted, isEmoji), pageNumber);
                //注意，只有一条消息的第一次绘制，才需要绘制头部。
                userId = 0;
                //更新剩余的待解析的数据，更新当前页剩余可供绘制的区域。
                handingText = handingText.substring(res.positionEnd);
                heightLeftInPage -= h;
                // On Letter paper, with 740 points of content height, a 900-point text fills the
                // first page's 740 points. The remaining 160 points start page two with 580 points
                // to spare.
                if (heightLeftInPage <= 0) {
                    heightLeftInPage = getPageContentHeight();
                    pageNumber++;
                }
            }

            return new CalcMsgResult(pageNumber, heightLeftInPage);
        }

        /**
         * Sizes an image slot without splitting it across pages. Width is capped at the content
         * width without upscaling, height follows the aspect ratio, and a height over one page is
         * capped with width recomputed. On Letter paper a 1000 x 2000 image gives w = 484 and h =
         * 968, capped to 740, so w = 740 * 1000 / 2000 = 370. Emoji are fixed at 100 x 100.
         */
        private CalcMsgResult calcImageMsg(int pageNumber, int heightLeftInPage, int userId, int identity, String headUrl, Uri fileUri, boolean isEmoji) {
            int w = 0;
            int h = 0;
            int contentWidth = getPageContentWidth();
            if (fileUri != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                CropFileUtils.decodeImageFile(mActivity, fileUri, options);
                if (options.outHeight != 0) {
                    w = contentWidth > options.outWidth ? options.outWidth : contentWidth;
                    h = w * options.outHeight / options.outWidth;

                    if (h > getPageContentHeight()) {
                        h = getPageContentHeight();
                    }
                    w = h * options.outWidth / options.outHeight;
                    if (isEmoji) {
                        h = w = 100;
                    }
                }
            }
            // An undecodable or missing image still gets a 64 x 64 square slot, since w is zero
            // and falls back to h.
            if (h < ITEM_MIN_HEIGHT) {
                h = ITEM_MIN_HEIGHT;
            }

            if (w == 0) {
                w = h;
            }

            //如果当前页空间不够绘制当前内容，换页。
            if (h > heightLeftInPage) {
                heightLeftInPage = getPageContentHeight() - h;
                pageNumber++;
            } else {
                heightLeftInPage -= h;
            }
            if (userId > 0 && h < ITEM_MIN_HEIGHT) {
                h = ITEM_MIN_HEIGHT;
            }
            addDrawData(new DrawData(userId, identity, headUrl, DrawContentType.CONTENT_TYPE_IMAGE, null, fileUri, w, h, false, isEmoji), pageNumber);

            return new CalcMsgResult(pageNumber, heightLeftInPage);
        }

        /**
         * Places one message followed by its timestamp line. Identity defaults to 1. A first entry
         * under "teachers" in the sender extras makes it 2 when its rule is "teacher" and 3
         * otherwise.
         */
        private CalcMsgResult calcMsg(int pageNumber, int heightLeftInPage, ChatMessage msg) {
            Mime mime = Mime.getMimeByType(msg.contentType);
            boolean isEmoji = false;
            // 1: guardian, 2: teacher, 3: other teaching staff
            int identity = 1;
            if (msg.from_extra != null && msg.from_extra.has("teachers")) {

                JSONArray teacher = msg.from_extra.optJSONArray("teachers");

                if (teacher != null && teacher.length() > 0) {
                    JSONObject jObject = teacher.optJSONObject(0);
                    if (jObject != null) {
                        String rule = jObject.optString("rule");
                        if ("teacher".equals(rule)) {
                            identity = 2;
                        } else {
                            identity = 3;
                        }
                    }
                }

            } else if (msg.from_extra != null && msg.from_extra.has("children")) {

                JSONArray children = msg.from_extra.optJSONArray("children");

                if (children != null && children.length() > 0) {
                    JSONObject jChild = children.optJSONObject(0);
                    if (jChild != null) {
                        JSONArray guardianArray = jChild.optJSONArray("guardians");
                        if (guardianArray != null && guardianArray.length() > 0) {
                            for (int i = 0; i < guardianArray.length(); ++i) {
                                JSONObject jGuardian = guardianArray.optJSONObject(i);
                                if (jGuardian.optInt("user") == msg.from) {
                                    String rule = jGuardian.optString("rule");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            CalcMsgResult res;
            // Plain text gets an avatar slice. Every other MIME type goes to calcImageMsg. Image
            // content is JSON whose "url" is either looked up in the photo cache for remote
            // messages or parsed directly for local ones. Duplicate-image content is the image
            // name itself. Any other type ends with a null Uri and the broken-image placeholder.
            if (mime.equals(Mime.MIME_PLAN_TEXT)) {
                res = calcTextMsg(pageNumber, heightLeftInPage, msg.from, identity, getHeadUrl(msg), msg.content, false, false);
            } else {
                Uri fileUri = null;
                if (mime.equals(Mime.MIME_IMAGE)) {
                    String url = "";
                    try {
                        JSONObject jImage = new JSONObject(msg.content);
                        url = jImage.optString("url");

                        isEmoji = Mime.isEmoji(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!msg.isLocal()) {
                        url = BabyUtility.formatPhotoUrl(url);
                        File cacheFile = getImageCacheFile(url);
                        fileUri = FileProviderUtility.fixUri(mActivity, cacheFile, null);
                    } else {
                        fileUri = Uri.parse(url);
                    }
                } else if (mime.equals(Mime.MIME_DUPLICATE_IMAGE)) {
                    String imageName = msg.content;
                    imageName = BabyUtility.formatPhotoUrl(imageName);
                    fileUri = FileProviderUtility.fixUri(mActivity, getImageCacheFile(imageName), null);
                }
                res = calcImageMsg(pageNumber, heightLeftInPage, msg.from, identity, getHeadUrl(msg), fileUri, isEmoji);
            }
            pageNumber = res.pageNumber;
            heightLeftInPage = res.heightLeftInPage;
            // If the content used up the page exactly, the timestamp starts on a fresh page.
            if (heightLeftInPage <= 0) {
                heightLeftInPage = getPageContentHeight();
                pageNumber++;
            }

            SpannableStringBuilder sb = new SpannableStringBuilder();

            String dateTime = msg.formatDateTimeString(mActivity);

            // Remote messages show date and sender through the localized format string. Local
            // messages show only the date.
            if (!msg.isLocal()) {
                sb.append(String.format(mActivity.getString(R.string.chat_msg_sender_format), dateTime, getShowName(mActivity, msg)));
            } else {
                sb.append(dateTime);
            }

            // userId 0 marks the timestamp as a plain slice, so it gets no avatar, no 64-point
            // minimum and no spacing before it in drawPage.
            return calcTextMsg(pageNumber, heightLeftInPage, 0, 0, "", sb.toString(), false, false);
        }

        /**
         * Uses the photo-cache loader, not the app-storage loader that drawHeader uses for
         * avatars.
         */
        private File getImageCacheFile(String url) {
            File cacheFile = ImageUtility.getPhotoCacheImageLoader(mActivity).getDiskCache().get(url);
            return cacheFile;
        }

        /**
         * Draws an image scaled to the slot's height, with the width taken from the file's own
         * aspect ratio. Emoji are drawn at 100 x 100. A null Uri stretches the broken-image
         * placeholder over the whole slot.
         */
        private void drawImageMsg(Canvas canvas, Uri imageFileUri, boolean isEmoji, Rect drawingRect) {
            if (imageFileUri != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                CropFileUtils.decodeImageFile(mActivity, imageFileUri, options);
                if (options.outHeight != 0) {
                    int drawingHeight = 0;
                    int drawingWidth = 0;

                    //绘制图片。
                    drawingHeight = drawingRect.bottom - drawingRect.top;
                    drawingWidth = drawingHeight * options.outWidth / options.outHeight;

                    if (isEmoji) {
                        drawingHeight = 100;
                        drawingWidth = 100;
                    }

                    // Very large files are subsampled before decoding. A 6000 x 4000 file has
                    // 24,000,000 pixels, and 24,000,000 / 2,073,600 gives about 11.57, whose
                    // square root truncates to a sample size of 3.
                    options.inSampleSize = 1;
                    if (options.outHeight * options.outWidth > 8294400/*3840 * 2160*/) {
                        options.inSampleSize = (int) Math.sqrt(options.outHeight * options.outWidth / (2160.0 * 960));
                    }

                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = CropFileUtils.decodeImageFile(mActivity, imageFileUri, options);

                    Rect rect = new Rect(drawingRect.left, drawingRect.top, drawingRect.left + drawingWidth, drawingRect.top + drawingHeight);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, rect, null);
                        bitmap.recycle();
                    }
                }
            } else {
                if (mBrokenImage != null) {
                    canvas.drawBitmap(mBrokenImage, null, drawingRect, null);
                }
            }
        }

        /**
         * Draws one page's slices top to bottom from the margin origin, advancing the canvas by
         * each slice's height. Avatar slices and recalled-message slices get a 16-point gap before
         * them unless they open the page, matching the MARGIN_ITEMS that onLayout subtracts after
         * each message. Timestamp slices follow their message directly.
         */
        private void drawPage(PdfDocument.Page page, int pageIndex) {
            Canvas canvas = page.getCanvas();

            //绘制当前页的每一个元素。
            ArrayList<DrawData> drawDataArray = mPageItems.get(pageIndex);
            if (drawDataArray == null) {
                return;
            }
            //平移到当前页的第一个绘制位置。
            canvas.save();
            canvas.translate(MARGIN_LEFT, MARGIN_TOP);

            for (int i = 0; i < drawDataArray.size(); ++i) {
                DrawData drawData = drawDataArray.get(i);

                if (!drawData.isdeleted) {
                    if (drawData.userId > 0) {//绘制头部。
                        if (i > 0) {//如果不是第一个元素，先平移item间距。
                            canvas.translate(0, MARGIN_ITEMS);
                        }
                        drawHeader(canvas, drawData.userId, drawData.identity, drawData.headUrl);
                    }
                } else {//已撤回的消息不绘制头部。
                    if (i > 0) {//平移
                        canvas.translate(0, MARGIN_ITEMS);
                    }
                }

                //绘制内容。
                if (drawData.contentType == DrawContentType.CONTENT_TYPE_TEXT) {
                    // Text starts 80 points in (64 * 5 / 4) to clear the avatar. Recalled-message
                    // notices have no avatar, start 40 points in and are centered.
                    int textIdent = HEADER_SIZE * 5 / 4;
                    if (drawData.isdeleted) {
                        textIdent = HEADER_SIZE * 5 / 8;
                    }
                    drawMultiLineText(canvas, drawData.contentText, new Rect(textIdent, 0, textIdent + drawData.width, drawData.height), drawData.isdeleted);
                } else {
                    int textIdent = HEADER_SIZE * 5 / 4;
                    drawImageMsg(canvas, drawData.imageFileUri, drawData.isEmoji, new Rect(textIdent, 0, textIdent + drawData.width, drawData.height));
                }

                //移动到下一个元素的位置。
                canvas.translate(0, drawData.height);
            }

            canvas.restore();
        }

        /**
         * Width left after both margins and the 80-point avatar column. On Letter paper: 612 - 48
         * - 80 = 484.
         */
        private int getPageContentWidth() {
            return mPageWidth - (MARGIN_LEFT + MARGIN_RIGHT) - HEADER_SIZE * 5 / 4;
        }

        /**
         * Height between the top and bottom margins. On Letter paper: 792 - (28 + 24) = 740.
         */
        private int getPageContentHeight() {
            return mPageHeight - (MARGIN_TOP + MARGIN_BOTTON);
        }

        /**
         * Creates a page's list on first use. Insertion order becomes draw order.
         */
        private void addDrawData(DrawData data, int pageNumber) {
            ArrayList<DrawData> drawDataArray = mPageItems.get(pageNumber);

            if (drawDataArray == null) {
                drawDataArray = new ArrayList<>();
                mPageItems.put(pageNumber, drawDataArray);
            }

            drawDataArray.add(data);
        }

        /**
         * Rebuilds the whole pagination for the new print attributes: a fresh PrintedPdfDocument,
         * the page size in points, and every message placed starting at page 0 with a full page
         * free.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            mPdfDocument = new PrintedPdfDocument(mActivity, newAttributes);

            // Compute the page size in points
            PrintAttributes.MediaSize mediaSize = newAttributes.getMediaSize();
            mPageWidth = (int) (mediaSize.getWidthMils() / (float) MILS_PER_INCH * POINTS_IN_INCH);
            mPageHeight = (int) (mediaSize.getHeightMils() / (float) MILS_PER_INCH * POINTS_IN_INCH);

            // Start the layout.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Compute the print content.
            mPageItems.clear();

            //根据消息的内容计算每条消息所占用空间, 由PDF生成库，绘制会按页绘制。
            int pageNumber = 0,
                heightLeftInPage = getPageContentHeight();

            for (int i = 0; i < mItems.size(); ++i) {
                ChatMessage msg = mItems.get(i);

                CalcMsgResult res;
                // Recalled messages become a centered notice built from the localized recall text.
                // It is marked deleted, so it gets no avatar and no 64-point minimum.
                if (!msg.isdeleted()) {
                    res = calcMsg(pageNumber, heightLeftInPage, msg);
                } else {
                    String text = mActivity.getString(R.string.chat_recall_text, getShowName(mActivity, msg));
                    res = calcTextMsg(pageNumber, heightLeftInPage, msg.from, 0, getHeadUrl(msg), text, true, false);
                }
                pageNumber = res.pageNumber;
                // Reserves the gap drawPage inserts before the next message. If the gap does not
                // fit, the next message opens a new page.
                heightLeftInPage = res.heightLeftInPage - MARGIN_ITEMS;
                if (heightLeftInPage < 0) {
                    heightLeftInPage = getPageContentHeight();
                    pageNumber++;
                }
            }

            // With no messages there are no pages, and layout is reported as failed instead of
            // producing an empty document.
            int pageCount = mPageItems.size();
            if (pageCount > 0) {
                PrintDocumentInfo info = new PrintDocumentInfo.
                        Builder(mFilename).
                        setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).
                        setPageCount(pageCount).
                        build();
                callback.onLayoutFinished(info, true);
                return;
            }
            callback.onLayoutFailed("Page count is zero.");
        }

        /**
         * Page ranges are inclusive at both ends. PageRange.ALL_PAGES spans 0 to
         * Integer.MAX_VALUE, so it matches every page.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Draws only the requested pages, each sized to the points computed in onLayout and
         * numbered by its index, then writes the document to the destination descriptor.
         * Cancellation finishes the open page and closes and drops the document.
         */
        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {

            // Iterate over each page of the document,
            // check if it's in the output range.
            for (int i = 0; i < mPageItems.size(); i++) {
                // Check to see if this page is in the output range.
                if (pageInRange(pageRanges, i)) {
                    // If the document was closed by a cancelled write and no layout has run since,
                    // the write is reported as failed.
                    if (mPdfDocument == null) {
                        callback.onWriteFailed("Document is closed.");
                        return;
                    }
                    PdfDocument.Page page =
                            mPdfDocument.startPage(new PdfDocument.PageInfo.Builder(mPageWidth, mPageHeight, i).create());

                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        mPdfDocument.finishPage(page);
                        mPdfDocument.close();
                        mPdfDocument = null;
                        return;
                    }
                    drawPage(page, i);
                    //Must call to conclude the editing of this pdf page after which the page can no longer be edited but it can be read.
                    mPdfDocument.finishPage(page);
                }
            }

            // Write PDF document to file
            try {
                mPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document is closed and nulled whether or not writing succeeded, so a later
                // write needs a new onLayout to recreate it.
                mPdfDocument.close();
                mPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);

        }

        /**
         * Resolves the sender's display name. A banned user gets the banned record's first name,
         * or the user name when that is empty. Otherwise the name comes from the group's teacher
         * or guardian lists, then from the message's own sender extras. An empty string is
         * returned when none match.
         */
        private String getShowName(Context context, ChatMessage msg) {
            if (UserInfoList.getInstance().isBannedUser(msg.from)) {
                UserInfo info = UserInfoList.getInstance().getBannedUserInfo(msg.from);
                if (!TextUtils.isEmpty(info.firstname)) return info.firstname;
                return info.userName;
            }
            if (mMsgData._dataExtra.isUserInTeacher(msg.from)) {
                return mMsgData._dataExtra.getTeacherShowName(context, msg.from);
            } else if (mMsgData._dataExtra.isUserInGuardian(msg.from)) {
                return mMsgData._dataExtra.getGuardianShowName(context, msg.from);
            } else if (msg.from_extra != null) {
                GroupChatDataExtra extra = new GroupChatDataExtra(msg.from_extra);
                if (extra.isUserInTeacher(msg.from)) {
                    return extra.getTeacherShowName(context, msg.from);
                } else if (extra.isUserInGuardian(msg.from)) {
                    return extra.getGuardianShowName(context, msg.from);
                }
            }
            return "";
        }

        /**
         * Resolves the sender's avatar URL. The current user starts with the logo from Network.
         * Group teacher or guardian data only fills a URL that is still empty, while a match in
         * the message's own sender extras replaces it. Guardians use the logo of the first
         * child-guardian pair. The result may be null, and drawHeader then tries UserInfoList.
         */
        private String getHeadUrl(ChatMessage msg) {
            String headUrl = null;
            if (Network.getInstance().getUserId() == msg.from) {
                headUrl = Network.getInstance().getUserLogo();
            }

            if (mMsgData != null && mMsgData._dataExtra.isUserInTeacher(msg.from)) {
                if (TextUtils.isEmpty(headUrl)) {
                    headUrl = mMsgData._dataExtra.getTeacherByUser(msg.from).optString("logo");
                }
            } else if (mMsgData != null && mMsgData._dataExtra.isUserInGuardian(msg.from)) {
                if (TextUtils.isEmpty(headUrl)) {
                    headUrl = mMsgData._dataExtra.getChildGuardianByUser(msg.from).get(0).second.optString("logo");
                }
            } else if (msg.from_extra != null) {
                GroupChatDataExtra extra = new GroupChatDataExtra(msg.from_extra);
                if (extra.isUserInTeacher(msg.from)) {
                    headUrl = extra.getTeacherByUser(msg.from).optString("logo");
                } else if (extra.isUserInGuardian(msg.from)) {
                    Pair<JSONObject, JSONObject> pair = extra.getChildGuardianByUser(msg.from).get(0);
                    headUrl = pair.second.optString("logo");
                }
            }
            return headUrl;
        }

    }

    /**
     * Tells drawPage whether a slice holds wrapped text or an image.
     */
    enum DrawContentType {
        CONTENT_TYPE_TEXT,
        CONTENT_TYPE_IMAGE;
    }

    /**
     * Builds the adapter at once from messageData's chat messages, so messageData must be
     * non-null. The fallback icons are converted here once and shared by every page drawn later.
     */
    public IMChatPdfGenerator(ActionBarBaseActivity activity, int babyId, com.velvivex.itofoolibrary.im.group.GroupChatMessageData messageData, String filename,
                              int guardianIconId, int toddlerIconId, int babyBoyIconId, int babyGirlIconId, int noRuleIconId, int brokenImageId) {
        mActivity = activity;
        mBabyId = babyId;
        mMsgData = messageData;
        mAdapter = new MyPrintDocumentAdapter(mActivity, mMsgData.getChatMessages());
        mFilename = filename;

        mGuardianIcon = getIconBitmap(activity, guardianIconId);
        mToddlerIcon = getIconBitmap(activity, toddlerIconId);
        mBabyBoyIcon = getIconBitmap(activity, babyBoyIconId);
        mBabyGirlIcon = getIconBitmap(activity, babyGirlIconId);
        mNoRuleIcon = getIconBitmap(activity, noRuleIconId);
        mBrokenImage = getIconBitmap(activity, brokenImageId);
    }

    /**
     * The filename serves as both the print job name and, through onLayout, the document name.
     * Null attributes leave the print dialog's defaults in place.
     */
    public void printDocument() {
        PrintManager printManager = (PrintManager) mActivity.getOriginalBaseContext().getSystemService(Context.PRINT_SERVICE);
        printManager.print(mFilename, mAdapter, null);
    }

    /**
     * Returns a mutable ARGB_8888 copy of a BitmapDrawable's bitmap. For a TransitionDrawable, it
     * uses layer 1 only when that layer's class is exactly BitmapDrawable. Every other case,
     * including a missing drawable, gives null.
     */
    private Bitmap getIconBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null) {
            if (BitmapDrawable.class.isInstance(drawable)) {
                return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } else {
                if (TransitionDrawable.class.isInstance(drawable)) {
                    Drawable d = ((TransitionDrawable) drawable).getDrawable(1);
                    if (d.getClass() == BitmapDrawable.class) {
                        return ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    }
                }
            }
        }
        return null;
    }

}
