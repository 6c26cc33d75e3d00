/*
 * Wraps an inflated quote frame and looks up its text row, image row, two labels and image view
 * once, in the constructor, so callers can switch the quote between a text form and an image form.
 * Each setter fills its own row and flips the visibility of both rows, so after any setter call
 * exactly one row shows.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class QuoteFrameView {
    public FrameLayout mFrameLayout;
    public LinearLayout mLLText;
    public LinearLayout mLLImage;
    public TextView mTVSenderContent;
    public TextView mTVSender;
    public WebImageView mImageView;

    public QuoteFrameView(FrameLayout frameLayout) {
        mFrameLayout = frameLayout;
        mLLText = mFrameLayout.findViewById(R.id.ll_text);
        mLLImage = mFrameLayout.findViewById(R.id.ll_image);
        mTVSenderContent = mFrameLayout.findViewById(R.id.tv_sender_content);
        mTVSender = mFrameLayout.findViewById(R.id.tv_sender);
        mImageView = mFrameLayout.findViewById(R.id.image);
    }

    public void setQuoteText(String content) {
        mTVSenderContent.setText(content);
        mLLText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden row's space in the layout. The sender label
        // is left untouched here.
        mLLImage.setVisibility(View.INVISIBLE);
    }

    public void setQuoteImage(String sender, String url) {
        mTVSender.setText(sender);
        BabyUtility.displayPhotoImage(url, mImageView);
        mLLText.setVisibility(View.INVISIBLE);
        mLLImage.setVisibility(View.VISIBLE);
    }
}
