/*
 * Replacement of richeditor-android 2.0.0's jp.wasabeef.richeditor.RichEditor (the AAR on the
 * classpath), with the members this app calls that 2.0.0 lacks: queryState(), editLink(...),
 * setOnConsoleMessageListener, setOnClickLinkListener, setOnRichClickListener and their listener
 * types, and an OnDecorationStateListener that receives the decoration state as one JSON string.
 * Only the members the app calls are here; those 2.0.0 has keep its behaviour (same RE.* calls into
 * the AAR's assets editor.html / rich_editor.js, same "re-callback://" and "re-state://" schemes).
 * Its compiled class replaces the AAR's class; the AAR's Utils and assets are used unchanged.
 */
package jp.wasabeef.richeditor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RichEditor extends WebView {

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    /** text is the JSON object built by queryState (bold, italic, underline, orderedList,
     *  unorderedList, fontSize, foreColor, isLink, href, text). */
    public interface OnDecorationStateListener {
        /**
         * The library's listener takes the state text together with a list of decoration types;
         * this one takes only the JSON string that queryState builds.
         */
        void onStateChangeListener(String text);
    }

    public interface OnConsoleMessageListener {
        void onConsoleMessageChange(String message, int lineNumber, String sourceID);
    }

    /** Returns whether the app handled (opened) the link. */
    public interface OnClickLinkListener {
        boolean OnClickLink(String url);
    }

    public interface OnRichClickListener {
        void onRichClick();

        void onRichDoubleClick();
    }

    private static final String SETUP_HTML = "file:///android_asset/editor.html";
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";

    /** Decoration state of the selection, as an object; evaluateJavascript hands it back as JSON. */
    private static final String QUERY_STATE_JS = "(function() {"
            + "  var s = {};"
            + "  s.bold = document.queryCommandState('bold');"
            + "  s.italic = document.queryCommandState('italic');"
            + "  s.underline = document.queryCommandState('underline');"
            + "  s.orderedList = document.queryCommandState('insertOrderedList');"
            + "  s.unorderedList = document.queryCommandState('insertUnorderedList');"
            + "  var size = parseInt(document.queryCommandValue('fontSize'));"
            + "  if (!isNaN(size)) s.fontSize = size;"
            + "  var color = document.queryCommandValue('foreColor');"
            + "  if (color) s.foreColor = color;"
            + "  var sel = window.getSelection();"
            + "  var n = sel.rangeCount > 0 ? sel.anchorNode : null;"
            + "  while (n && n !== RE.editor && n.nodeName !== 'A') n = n.parentNode;"
            + "  s.isLink = !!(n && n.nodeName === 'A');"
            + "  if (s.isLink) { s.href = n.getAttribute('href'); s.text = n.textContent; }"
            + "  return s;"
            + "})()";

    private boolean isReady = false;
    private String mContents;
    private OnTextChangeListener mTextChangeListener;
    private OnDecorationStateListener mDecorationStateListener;
    private OnConsoleMessageListener mConsoleMessageListener;
    private OnClickLinkListener mClickLinkListener;
    private OnRichClickListener mRichClickListener;
    private GestureDetector mRichClickDetector;

    public RichEditor(Context context) {
        this(context, null);
    }

    public RichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // The library installs a plain WebChromeClient; this one first hands each console message
        // to the console listener, if one is set, and then keeps the default handling.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (mConsoleMessageListener != null) {
                    mConsoleMessageListener.onConsoleMessageChange(consoleMessage.message(),
                            consoleMessage.lineNumber(), consoleMessage.sourceId());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        setWebViewClient(new EditorWebViewClient());
        loadUrl(SETUP_HTML);

        applyAttributes(context, attrs);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        mDecorationStateListener = listener;
    }

    public void setOnConsoleMessageListener(OnConsoleMessageListener listener) {
        mConsoleMessageListener = listener;
    }

    public void setOnClickLinkListener(OnClickLinkListener listener) {
        mClickLinkListener = listener;
    }

    /** Single tap on the editor calls onRichClick, double tap onRichDoubleClick. */
    public void setOnRichClickListener(OnRichClickListener listener) {
        mRichClickListener = listener;
        if (mRichClickDetector == null) {
            mRichClickDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (mRichClickListener != null) {
                        mRichClickListener.onRichClick();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (mRichClickListener != null) {
                        mRichClickListener.onRichDoubleClick();
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRichClickDetector != null) {
            mRichClickDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void callback(String text) {
        mContents = text.replaceFirst(CALLBACK_SCHEME, "");
        if (mTextChangeListener != null) {
            mTextChangeListener.onTextChange(mContents);
        }
    }

    /** rich_editor.js reports a click / arrow key in the editor: fetch the full state for the listener. */
    private void stateCheck(String text) {
        // The library parses the state text into decoration types for its listener; this ignores
        // the text and, only when a decoration listener is set, asks the page for the full state,
        // which arrives later through queryState's callback.
        if (mDecorationStateListener != null) {
            queryState();
        }
    }

    /** Asks the editor for the current decoration state and passes it to the decoration listener. */
    public void queryState() {
        if (isReady) {
            evaluateJavascript(QUERY_STATE_JS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (mDecorationStateListener != null && value != null && value.startsWith("{")) {
                        mDecorationStateListener.onStateChangeListener(value);
                    }
                }
            });
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryState();
                }
            }, 100);
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final int[] attrsArray = new int[]{android.R.attr.gravity};
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);

        int gravity = ta.getInt(0, NO_ID);
        switch (gravity) {
            case Gravity.LEFT:
                exec("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.RIGHT:
                exec("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.TOP:
                exec("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.BOTTOM:
                exec("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            case Gravity.CENTER_VERTICAL:
                exec("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            case Gravity.CENTER_HORIZONTAL:
                exec("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.CENTER:
                exec("javascript:RE.setVerticalAlign(\"middle\")");
                exec("javascript:RE.setTextAlign(\"center\")");
                break;
        }

        ta.recycle();
    }

    public void setHtml(String contents) {
        if (contents == null) {
            contents = "";
        }
        try {
            exec("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            // No handling
        }
        mContents = contents;
    }

    public String getHtml() {
        return mContents;
    }

    public void setEditorFontColor(int color) {
        String hex = convertHexColorString(color);
        exec("javascript:RE.setBaseTextColor('" + hex + "');");
    }

    public void setEditorFontSize(int px) {
        exec("javascript:RE.setBaseFontSize('" + px + "px');");
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        exec("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" + bottom
                + "px');");
    }

    public void setEditorBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setEditorHeight(int px) {
        exec("javascript:RE.setHeight('" + px + "px');");
    }

    public void setPlaceholder(String placeholder) {
        exec("javascript:RE.setPlaceholder('" + placeholder + "');");
    }

    public void setInputEnabled(Boolean inputEnabled) {
        exec("javascript:RE.setInputEnabled(" + inputEnabled + ")");
    }

    public void undo() {
        exec("javascript:RE.undo();");
    }

    public void redo() {
        exec("javascript:RE.redo();");
    }

    public void setBold() {
        exec("javascript:RE.setBold();");
    }

    public void setItalic() {
        exec("javascript:RE.setItalic();");
    }

    public void setUnderline() {
        exec("javascript:RE.setUnderline();");
    }

    public void setTextColor(int color) {
        exec("javascript:RE.prepareInsert();");

        String hex = convertHexColorString(color);
        exec("javascript:RE.setTextColor('" + hex + "');");
    }

    public void setFontSize(int fontSize) {
        if (fontSize > 7 || fontSize < 1) {
            Log.e("RichEditor", "Font size should have a value between 1-7");
        }
        exec("javascript:RE.setFontSize('" + fontSize + "');");
    }

    public void setBullets() {
        exec("javascript:RE.setBullets();");
    }

    public void setNumbers() {
        exec("javascript:RE.setNumbers();");
    }

    public void insertLink(String href, String title) {
        exec("javascript:RE.prepareInsert();");
        exec("javascript:RE.insertLink('" + href + "', '" + title + "');");
    }

    /**
     * Gives the link at the selection (the one queryState reported with isLink) the new address and
     * text; with no link at the selection, inserts one as insertLink does. Reports the new html
     * through the text-change callback.
     */
    public void editLink(String href, String title) {
        exec("javascript:RE.prepareInsert();");
        exec("javascript:(function(url, title) {"
                + "  var sel = window.getSelection();"
                + "  var n = sel.rangeCount > 0 ? sel.anchorNode : RE.currentSelection.startContainer;"
                + "  while (n && n !== RE.editor && n.nodeName !== 'A') n = n.parentNode;"
                + "  if (n && n.nodeName === 'A') {"
                + "    n.setAttribute('href', url);"
                + "    n.textContent = title;"
                + "    RE.callback();"
                + "  } else {"
                + "    RE.insertLink(url, title);"
                + "  }"
                + "})('" + escapeJs(href) + "', '" + escapeJs(title) + "');");
    }

    public void focusEditor() {
        requestFocus();
        exec("javascript:RE.focus();");
    }

    private String convertHexColorString(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private static String escapeJs(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected void exec(final String trigger) {
        if (isReady) {
            load(trigger);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(trigger);
                }
            }, 100);
        }
    }

    private void load(String trigger) {
        // The library falls back to loadUrl on platforms without evaluateJavascript; this always
        // evaluates, and JavaScript reads the leading "javascript:" of each trigger as a statement
        // label, so the call after it still runs.
        evaluateJavascript(trigger, null);
    }

    /**
     * A link clicked in the (read-only) editor goes to the click-link listener first; if the app
     * does not handle it, it opens outside, so the editor page itself is never navigated away.
     */
    private boolean clickLink(String url) {
        if (mClickLinkListener != null && mClickLinkListener.OnClickLink(url)) {
            return true;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e("RichEditor", "No activity to open " + url);
        }
        return true;
    }

    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            isReady = url.equalsIgnoreCase(SETUP_HTML);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        private boolean handleUrl(WebView view, String url) {
            // The library decodes with URLDecoder, which also turns '+' into a space; Uri.decode
            // keeps '+' as it is, so callback and stateCheck can receive different text than they
            // would there.
            String decode = Uri.decode(url);

            if (TextUtils.indexOf(url, CALLBACK_SCHEME) == 0) {
                callback(decode);
                return true;
            } else if (TextUtils.indexOf(url, STATE_SCHEME) == 0) {
                stateCheck(decode);
                return true;
            }
            // The library lets the WebView's default decide here, so the page could load the link;
            // this hands every other URL to clickLink, which returns true in all cases.
            return clickLink(url);
        }
    }
}
