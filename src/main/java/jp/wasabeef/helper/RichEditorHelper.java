/*
 * Wires a RichEditor to a toolbar view: init styles the editor and, when input is enabled, looks
 * up the toolbar buttons, attaches one shared click listener and a color picker; otherwise it
 * hides the toolbar. Button taps go through clickMenu, which sends formatting commands to the
 * editor or toggles the format and color panels. In the other direction, the editor's
 * decoration-state JSON is parsed and posted to the main looper, where setMenuAttribute refreshes
 * icons and the selected color and may open the link dialog. init must run first, since it sets
 * every field; the remaining setters forward to the editor and return this for chaining.
 */
package jp.wasabeef.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import jp.wasabeef.richeditor.R;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class RichEditorHelper {

    private Context mContext;

    private RichEditor mRichEditor;
    private View mMenuView;
    private ImageView mBold, mFormat, mBtnColor, mUnderline, mItalic, mT12, mT14, mT16, mT18, mListOL, mListUL;
    private ImageView mInsertLink, mUndo, mRedo;

    private HorizontalScrollView hsvTextFormat;
    private ImageView mFormatScroll;
    private LinearLayout llTextFormat;

    private RichColorView richColorView;
    private LinearLayout llTextColor;
    private ImageView mColorScroll;

    /**
     * Set by the scroll observers when a panel is scrolled to its right end. clickMenu reads them
     * to choose which way the arrow button scrolls.
     */
    private boolean isFormatScrollEnd = false;
    private boolean isColorScrollEnd = false;

    /**
     * Editor setup always runs first. The toolbar is touched only when menuView is non-null. With
     * input disabled the toolbar is hidden and its buttons are never looked up, so clickMenu must
     * not be reached in that case.
     */
    public RichEditorHelper init(Context context, RichEditor editor, View menuView, boolean isInputEnable) {
        mContext = context;
        mRichEditor = editor;
        mMenuView = menuView;

        initEditor(isInputEnable);

        if (mMenuView != null) {
            if (isInputEnable) {
                initMenu(mMenuView);
            } else {
                mMenuView.setVisibility(View.GONE);
            }
        }

        return this;
    }

    /**
     * Applies fixed defaults (font size 16, white background, padding 10) that the later setters
     * can override, and installs no-op text and console listeners. The decoration listener, the
     * only path that drives setMenuAttribute, is registered only when input is enabled.
     */
    public void initEditor(boolean isInputEnable) {
        mRichEditor.setEditorFontSize(16);
        mRichEditor.setEditorFontColor(ContextCompat.getColor(mContext, R.color.default_font_color));
        mRichEditor.setEditorBackgroundColor(Color.WHITE);
        mRichEditor.setPadding(10, 10, 10, 10);
        mRichEditor.setInputEnabled(isInputEnable);
        mRichEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
            }
        });
        mRichEditor.setOnConsoleMessageListener(new RichEditor.OnConsoleMessageListener() {
            @Override
            public void onConsoleMessageChange(String message, int lineNumber, String sourceID) {
            }
        });
        if (isInputEnable) {
            mRichEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
                @Override
                public void onStateChangeListener(String text) {
                    try {
                        // Malformed state JSON is printed and dropped, leaving the menu unchanged.
                        // Parsing runs on the callback's thread; only the view update is posted to
                        // the main looper, because setMenuAttribute changes views.
                        final JSONObject json = new JSONObject(text);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setMenuAttribute(json);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The layout must provide every id looked up here, since initClickListener dereferences each
     * field without null checks. initColorPicker must run before initClickListener, because the
     * color scroll observer uses richColorView.
     */
    public void initMenu(View menuView) {
        mBold = menuView.findViewById(R.id.button_bold);
        mFormat = menuView.findViewById(R.id.button_format);
        mBtnColor = menuView.findViewById(R.id.button_color);
        mUnderline = menuView.findViewById(R.id.button_underline);
        mItalic = menuView.findViewById(R.id.button_italic);
        mT12 = menuView.findViewById(R.id.button_t12);
        mT14 = menuView.findViewById(R.id.button_t14);
        mT16 = menuView.findViewById(R.id.button_t16);
        mT18 = menuView.findViewById(R.id.button_t18);
        llTextFormat = menuView.findViewById(R.id.ll_text_format);
        mListOL = menuView.findViewById(R.id.button_list_ol);
        mListUL = menuView.findViewById(R.id.button_list_ul);
        mInsertLink = menuView.findViewById(R.id.action_insert_link);
        mUndo = menuView.findViewById(R.id.action_undo);
        mRedo = menuView.findViewById(R.id.action_redo);
        hsvTextFormat = menuView.findViewById(R.id.hsv_text_format);
        mFormatScroll = menuView.findViewById(R.id.format_scroll);
        llTextColor = menuView.findViewById(R.id.ll_text_color);
        mColorScroll = menuView.findViewById(R.id.color_scroll);

        initColorPicker(menuView);
        initClickListener();
    }

    private void initColorPicker(View menuView) {
        richColorView = menuView.findViewById(R.id.rcv_color);
        richColorView.setColorPickerListener(new RichColorView.ColorPickerListener() {
            @Override
            public void onPickColor(int color) {
                mRichEditor.setTextColor(color);
                // Picking a color both colors the selected text and tints the toolbar color button
                // with that same color.
                setDrawableColor(mBtnColor, R.drawable.tool_color, color);
            }
        });
    }

    private void setDrawableColor(ImageView iv, int drawableId, int color) {
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        Drawable wrappedDrawable = ContextCompat.getDrawable(mContext, drawableId).mutate();
        Drawable drawable = DrawableCompat.wrap(wrappedDrawable);
        DrawableCompat.setTint(drawable, color);
        iv.setImageDrawable(drawable);
    }

    private void initClickListener() {
        mBold.setOnClickListener(clickListener);
        mFormat.setOnClickListener(clickListener);
        mBtnColor.setOnClickListener(clickListener);
        mUnderline.setOnClickListener(clickListener);
        mItalic.setOnClickListener(clickListener);
        mT12.setOnClickListener(clickListener);
        mT14.setOnClickListener(clickListener);
        mT16.setOnClickListener(clickListener);
        mT18.setOnClickListener(clickListener);
        mListOL.setOnClickListener(clickListener);
        mListUL.setOnClickListener(clickListener);
        mInsertLink.setOnClickListener(clickListener);
        mUndo.setOnClickListener(clickListener);
        mRedo.setOnClickListener(clickListener);
        mFormatScroll.setOnClickListener(clickListener);
        mColorScroll.setOnClickListener(clickListener);

        hsvTextFormat.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int x = hsvTextFormat.getScrollX();
                int hsvW = hsvTextFormat.getWidth();
                int childW = hsvTextFormat.getChildAt(0).getWidth();   //切记是getChildAt(0)
                // A zero child width means the panel has not been laid out yet, so the arrow is
                // left as it is.
                if (childW == 0) return;
                // Example: a 300 px wide view with 800 px of content at scrollX 500 gives 800,
                // which is not less than 800, so it counts as the end and shows the left arrow. At
                // scrollX 400 it would show the right arrow.
                if (x + hsvW < childW) {
                    mFormatScroll.setImageResource(R.drawable.icon_right);
                    isFormatScrollEnd = false;
                } else {
                    mFormatScroll.setImageResource(R.drawable.icon_left);
                    isFormatScrollEnd = true;
                }
            }
        });

        richColorView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Same end-of-scroll rule as the format panel, applied to the color row, whose
                // child 0 is the swatch container built by RichColorView.
                int x = richColorView.getScrollX();
                int hsvW = richColorView.getWidth();
                int childW = richColorView.getChildAt(0).getWidth();   //切记是getChildAt(0)
                if (childW == 0) return;
                if (x + hsvW < childW) {
                    mColorScroll.setImageResource(R.drawable.icon_right);
                    isColorScrollEnd = false;
                } else {
                    mColorScroll.setImageResource(R.drawable.icon_left);
                    isColorScrollEnd = true;
                }
            }
        });
    }

    /**
     * A single listener instance shared by every toolbar button; clickMenu dispatches on the view
     * id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickMenu(v);
        }
    };

    /**
     * 编辑器工具栏点击事件
     */
    public void clickMenu(View v) {
        // Each style command is followed by queryState. Panel toggles, undo, redo, the link dialog
        // and the scroll arrows are not. Unknown ids do nothing.
        int i = v.getId();
        if (i == R.id.button_bold) {
            mRichEditor.setBold();
            mRichEditor.queryState();
        } else if (i == R.id.button_color) {
            // The color and format panels are exclusive: opening one closes the other. The format
            // button shows aformat_ while its panel is open and aformat otherwise.
            if (llTextColor.getVisibility() == View.GONE) {
                llTextColor.setVisibility(View.VISIBLE);
                llTextFormat.setVisibility(View.GONE);
                mFormat.setImageResource(R.drawable.aformat);
            } else {
                llTextColor.setVisibility(View.GONE);
            }
        } else if (i == R.id.button_format) {
            if (llTextFormat.getVisibility() == View.GONE) {
                llTextFormat.setVisibility(View.VISIBLE);
                mFormat.setImageResource(R.drawable.aformat_);
                llTextColor.setVisibility(View.GONE);
            } else {
                llTextFormat.setVisibility(View.GONE);

                mFormat.setImageResource(R.drawable.aformat);
            }

        } else if (i == R.id.button_underline) {
            mRichEditor.setUnderline();
            mRichEditor.queryState();
        } else if (i == R.id.button_italic) {
            mRichEditor.setItalic();
            mRichEditor.queryState();
        } else if (i == R.id.button_t12) {
            // Font sizes 1 to 4 map to the t12 to t18 buttons, the same scale that
            // setMenuAttribute reads back from fontSize.
            mRichEditor.setFontSize(1);
            mRichEditor.queryState();
        } else if (i == R.id.button_t14) {
            mRichEditor.setFontSize(2);
            mRichEditor.queryState();
        } else if (i == R.id.button_t16) {
            mRichEditor.setFontSize(3);
            mRichEditor.queryState();
        } else if (i == R.id.button_t18) {
            mRichEditor.setFontSize(4);
            mRichEditor.queryState();
        } else if (i == R.id.button_list_ol) {
            mRichEditor.setNumbers();
            mRichEditor.queryState();
        } else if (i == R.id.button_list_ul) {
            mRichEditor.setBullets();
            mRichEditor.queryState();
        } else if (i == R.id.action_insert_link) {
            // Passing two nulls opens the dialog in add mode with empty fields.
            showLinkDialog(null, null);
        } else if (i == R.id.action_undo) {
            mRichEditor.undo();
        } else if (i == R.id.action_redo) {
            mRichEditor.redo();
        } else if (i == R.id.format_scroll) {
            // At the right end the arrow jumps back to the start; anywhere else it jumps to the
            // far end.
            if (isFormatScrollEnd) {
                hsvTextFormat.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            } else {
                hsvTextFormat.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        } else if (i == R.id.color_scroll) {
            if (isColorScrollEnd) {
                richColorView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            } else {
                richColorView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }
    }

    /**
     * 根据已选中的文本, 设置菜单的选中状态
     */
    private void setMenuAttribute(JSONObject json) {
        if (mMenuView == null) return;
        // Any state report makes a hidden toolbar visible again.
        if (mMenuView.getVisibility() != View.VISIBLE) {
            mMenuView.setVisibility(View.VISIBLE);
        }
        // A missing key counts as false and shows the plain icon. The underscore-suffixed
        // drawables mark an active style.
        if (!json.optBoolean("bold")) {
            mBold.setImageResource(R.drawable.bold);
        } else {
            mBold.setImageResource(R.drawable.bold_);
        }
        if (!json.optBoolean("italic")) {
            mItalic.setImageResource(R.drawable.italic);
        } else {
            mItalic.setImageResource(R.drawable.italic_);
        }
        if (!json.optBoolean("underline")) {
            mUnderline.setImageResource(R.drawable.underline);
        } else {
            mUnderline.setImageResource(R.drawable.underline_);
        }
        if (!json.optBoolean("orderedList")) {
            mListOL.setImageResource(R.drawable.list_ol);
        } else {
            mListOL.setImageResource(R.drawable.list_ol_);
        }
        if (!json.optBoolean("unorderedList")) {
            mListUL.setImageResource(R.drawable.list_ul);
        } else {
            mListUL.setImageResource(R.drawable.list_ul_);
        }

        // All four size icons are reset before one is highlighted. A missing fontSize counts as 3,
        // and a value outside 1 to 4 leaves none highlighted.
        int fontSize = json.optInt("fontSize", 3);
        mT12.setImageResource(R.drawable.t12);
        mT14.setImageResource(R.drawable.t14);
        mT16.setImageResource(R.drawable.t16);
        mT18.setImageResource(R.drawable.t18);
        if (fontSize == 1) {
            mT12.setImageResource(R.drawable.t12_);
        } else if (fontSize == 2) {
            mT14.setImageResource(R.drawable.t14_);
        } else if (fontSize == 3) {
            mT16.setImageResource(R.drawable.t16_);
        } else if (fontSize == 4) {
            mT18.setImageResource(R.drawable.t18_);
        }
        // A missing foreColor defaults to black. Values that do not start with rgb go straight to
        // Color.parseColor.
        String rgb = json.optString("foreColor", "rgb(0, 0, 0)");
        if (TextUtils.indexOf(rgb, "rgb") == 0) {     // 取rgb颜色
            // Example: rgb(12, 34, 56) loses its spaces and splits on commas into the parts rgb(12
            // then 34 then 56), giving r 12, g 34 and b 56.
            String[] rgbStr = rgb.replaceAll(" ", "").split(",");
            int r = Integer.parseInt(rgbStr[0].split("\\(")[1]);
            int g = Integer.parseInt(rgbStr[1]);
            int b = Integer.parseInt(rgbStr[2].split("\\)")[0]);
            // The extra 0x01 in the top byte makes toHexString keep all six color digits, and
            // substring(1) then drops that byte. With 12, 34, 56 the sum is 0x10c2238, so the hex
            // string is 10c2238 and the result is #0c2238.
            int check = (0x01 << 24) + (r << 16) + (g << 8) + b;
            rgb = "#" + Integer.toHexString(check).substring(1);
        }
        int color = Color.parseColor(rgb);
        // The parsed color is opaque, so only swatches with a matching opaque color get the check.
        richColorView.setCheckedColor(color);
        setDrawableColor(mBtnColor, R.drawable.tool_color, color);

        //插入链接弹窗，对已插入的链接进行编辑
        if (json.optBoolean("isLink")) {
            // A selection inside a link opens the edit dialog with its href and text each time
            // such a state arrives.
            showLinkDialog(json.optString("href"), json.optString("text"));
        }
    }

    /**
     * A non-null url selects edit mode. simpleLink is true when the link text equals its address,
     * or when both are null, as in add mode from the toolbar.
     */
    public void showLinkDialog(String url, String text) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_link_editor, null, false);
        final EditText etLinkAddress = view.findViewById(R.id.et_link_address);
        final EditText etLinkName = view.findViewById(R.id.et_link_name);
        etLinkAddress.setText(url);
        etLinkName.setText(text);
        final boolean hasLink = url != null;
        int titleId = hasLink ? R.string.richeditor_edit_link : R.string.richeditor_add_link;
        final boolean simpleLink = (hasLink && text != null && url.equals(text)) || (url == null && text == null);

        new AlertDialog.Builder(mContext)
                .setTitle(titleId)
                .setView(view)
                .setNegativeButton(R.string.richeditor_cancel, null)
                .setPositiveButton(R.string.richeditor_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String linkAddress = etLinkAddress.getText().toString();
                        String linkName = etLinkName.getText().toString();
                        if (hasLink) {
                            if (!TextUtils.isEmpty(linkAddress)) {
                                if (!linkAddress.startsWith("http")) {
                                    linkAddress = "https://" + linkAddress;
                                }
                                // In edit mode the typed name is kept only if it is non-empty,
                                // does not itself start with http, and the original link was not
                                // simple. Otherwise the address is used as the link text.
                                if (!TextUtils.isEmpty(linkName) && !simpleLink && !linkName.startsWith("http")) {
                                    mRichEditor.editLink(linkAddress, linkName);
                                } else {
                                    mRichEditor.editLink(linkAddress, linkAddress);
                                }
                            } else {
                                // An empty address only shows a toast; the dialog still closes and
                                // the editor is unchanged.
                                Toast.makeText(mContext, R.string.richeditor_input_link_address, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (!TextUtils.isEmpty(linkAddress)) {
                                if (!linkAddress.startsWith("http")) {
                                    linkAddress = "https://" + linkAddress;
                                }
                                // In add mode any non-empty name is used, even one starting with
                                // http.
                                if (!TextUtils.isEmpty(linkName)) {
                                    mRichEditor.insertLink(linkAddress, linkName);
                                } else {
                                    mRichEditor.insertLink(linkAddress, linkAddress);
                                }
                            } else {
                                Toast.makeText(mContext, R.string.richeditor_input_link_address, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .show();
    }

    public RichEditor getRichEditor() {
        return mRichEditor;
    }

    public RichEditorHelper setHtml(String html) {
        mRichEditor.setHtml(html);
        return this;
    }

    public String getHtml() {
        return mRichEditor.getHtml();
    }

    public String getText() {
        String html = getHtml();
        // A null HTML result gives an empty string. Otherwise the markup is stripped to plain text
        // by Html.fromHtml with flags 0.
        return html == null ? "" : Html.fromHtml(html, 0).toString();
    }

    public RichEditorHelper setEditorHeight(int dps) {
        mRichEditor.setEditorHeight(dps);
        return this;
    }

    public RichEditorHelper setEditorFontSize(int px) {
        mRichEditor.setEditorFontSize(px);
        return this;
    }

    public RichEditorHelper setEditorFontColor(int color) {
        mRichEditor.setEditorFontColor(color);
        return this;
    }

    public RichEditorHelper setEditorBackgroundColor(int color) {
        mRichEditor.setEditorBackgroundColor(color);
        return this;
    }

    public RichEditorHelper setPlaceholder(String placeholder) {
        mRichEditor.setPlaceholder(placeholder);
        return this;
    }

    public RichEditorHelper setInputEnabled(Boolean inputEnabled) {
        mRichEditor.setInputEnabled(inputEnabled);
        return this;
    }

    /**
     * Replaces the no-op text listener installed by initEditor.
     */
    public RichEditorHelper setOnTextChangeListener(RichEditor.OnTextChangeListener listener) {
        mRichEditor.setOnTextChangeListener(listener);
        return this;
    }

}
