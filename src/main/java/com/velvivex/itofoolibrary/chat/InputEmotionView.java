/*
 * Builds the emoji panel. Each of the ten image views is paired by index with a name, loads that
 * emoji's relative URL, and keeps the URL as its tag so that a tap sends it through the input box.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class InputEmotionView {
    protected LinearLayout mView;
    protected WebImageView[] mEmotionViews;
    /**
     * Both arrays are read with the same index, so names and ids must stay in step; the loop
     * length follows _emojiIds.
     */
    protected final String[] _emojiStr = {"haha", "thx", "yeah", "good", "ok", "plz", "what", "wow", "grad", "love",};
    protected final int[] _emojiIds = {R.id.emoji_0, R.id.emoji_1, R.id.emoji_2, R.id.emoji_3, R.id.emoji_4, R.id.emoji_5, R.id.emoji_6, R.id.emoji_7, R.id.emoji_8, R.id.emoji_9,};
    protected ChatInputBox mInputBox;

    public InputEmotionView(ChatInputBox inputBox) {
        mInputBox = inputBox;
        mView = (LinearLayout) LinearLayout.inflate(inputBox.getAnimateView().getContext(), R.layout.chat_input_box_pick_emotion, null);
        mEmotionViews = new WebImageView[_emojiIds.length];
        for (int i = 0; i < _emojiIds.length; ++i) {
            mEmotionViews[i] = (WebImageView) mView.findViewById(_emojiIds[i]);
            mEmotionViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a view whose tag is not a String are ignored.
                    Object tag = v.getTag();
                    if (tag instanceof String) {
                        onClickEmoji((String) tag);
                    }
                }
            });
            String url = formatEmojiUrlByName(_emojiStr[i]);
            mEmotionViews[i].setTag(url);
            BabyUtility.displayPhotoImage(url, mEmotionViews[i]);
        }
    }

    public LinearLayout getView() {
        return mView;
    }

    public static String formatEmojiUrlByName(String name) {
        // Example: "haha" gives /static/kidsrun/images/emoji/haha.jpg, a relative path.
        return String.format("/static/kidsrun/images/emoji/%s.jpg", name);
    }

    protected void onClickEmoji(String tag) {
        mInputBox.sendEmojiUrl(tag);
    }
}
