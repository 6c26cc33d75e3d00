/*
 * Shows TSnackbar messages from an Activity. Both showBar methods attach a long-duration bar to
 * the content view, one taking a string resource id and one taking text. showMsgBar builds a
 * two-part message on a white bar attached to the window's decor view and returns the snackbar to
 * the caller.
 */
package com.velvivex.itofoolibrary.util;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.velvivex.itofoolibrary.R;

public class MaterialUtil {
    public static void  showBar(Activity activity,int message){
        TSnackbar.make(activity.findViewById(android.R.id.content),
                message, TSnackbar.LENGTH_LONG)
        .show();
    }
    public static void  showBar(Activity activity,CharSequence message){
        TSnackbar.make(activity.findViewById(android.R.id.content),
                message, TSnackbar.LENGTH_LONG)
            .show();
    }
    public static void show(Activity activity,View v,String message,String btn){
    }
    public static TSnackbar showMsgBar(Activity activity,String title,String content){
        TSnackbar snackbar=TSnackbar.make(activity.getWindow().getDecorView(),
                "", TSnackbar.LENGTH_LONG);
        TSnackbar.SnackbarLayout layout=(TSnackbar.SnackbarLayout)snackbar.getView();
        layout.setBackgroundColor(0xffffffff);
        TextView textView=(TextView)layout.findViewById(R.id.snackbar_text);
        // Allows up to ten lines so that the title and the content can both show.
        textView.setMaxLines(10);

        SpannableStringBuilder builder=new SpannableStringBuilder();
        builder.append(title);
        // index marks the end of the title and index2 the start of the content. The newline
        // between them gets only the base text appearance, while black covers the title and gray
        // covers the content.
        int index=builder.length();
        builder.append("\n");
        int index2=builder.length();
        builder.append(content);
        builder.setSpan(new TextAppearanceSpan(activity, android.R.style.TextAppearance_Holo_Medium), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), index2, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        snackbar.show();
        return snackbar;
    }
}
