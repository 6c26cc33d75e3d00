/*
 * Lets the user rearrange a baby's event buttons by dragging them between a ring of "main" buttons
 * and a grid of "other" buttons, then saves that order to the user profile on the server.
 * onViewCreated builds the 23 buttons keyed 0–22, hides disabled ones, and fills mArrMain and
 * mArrOther from the stored or default order. The layout listener fills mLayoutData and snaps
 * every button into its slot. The touch listener moves the pressed button, shifts it between lists
 * when it crosses mLabelLine, swaps it with a button it lands on, and animates the rest.
 * onClickDone turns both lists back into protocol indices and submits them.
 */
package com.velvivex.guardiancare.setting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.entry.EventEntry;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客制化排序 主介面
 */
public class InterfaceFragment extends ZFragment {

    /**
     * These views supply geometry once laid out: mSpaceMain's centre is the ring centre,
     * mSpaceOther's top and width frame the grid, and mLabelLine's y is the boundary a dragged
     * button's centre must cross to change list.
     */
    View mSpaceMain;
    View mSpaceOther;
    View mLabelLine;
    FrameLayout mLayoutParent;
    ScrollView mScrollView;

    /**
     * Checked only in mainToOther; once the other list holds 24 buttons, a button dragged below
     * the line stays in main.
     */
    private static final int LIMITED_OTHER_SIZE = 24;     //其他列表最多個數
    /**
     * Multiplied by mDensity to get pixels, e.g. 30px at density 3, for the translationZ lift
     * during a drag.
     */
    private static final float MAX_Z_DP = 10.0f;        //拖拉時讓物件位置在最上面
    float mDensity;  //螢幕密度

    /**
     * Cleared in onDestroyView; the callback checks for null so a late layout pass after teardown
     * does nothing.
     */
    View.OnLayoutChangeListener mLayoutListener;   //畫面改變監聽
    /**
     * List index is ring position: index 0 sits right of the centre and later indices go clockwise
     * on screen, spaced evenly.
     */
    ArrayList<EventButton> mArrMain;         //主列表
    /**
     * List index is grid order, left to right, then top to bottom in rows of four once there are
     * more than four.
     */
    ArrayList<EventButton> mArrOther;        //其他列表
    /**
     * Keyed by event id, which is also each button's tag; holds all 23 buttons, hidden ones
     * included.
     */
    SparseArray<EventButton> mEventButtons;   //用來存事件
    /**
     * Same keys as mEventButtons; each rect is the slot a button was last assigned, not where it
     * is drawn mid-animation, and collision tests use these slots.
     */
    SparseArray<RectF> mArrRect;             //用來存每個按鈕的矩形位置資訊
    /**
     * Filled by layoutChildren; before the first layout pass its fields are zero and the centre is
     * null.
     */
    LayoutData mLayoutData;     //一些 layout 排列時要用到資料
    private static final String TAG_INTERFACE_FAIL =
            "tag_interface_fail";
    private static final String TAG_INTERFACE_PROGRESS =
            "tag_interface_progress";

    private static final String KEY_BABY_ID = "babyid";

    /**
     * getBabyId reads the id back from this Bundle, so the fragment must be created with these
     * arguments.
     */
    public static InterfaceFragment newInstance(int babyId) {
        Bundle args = new Bundle();
        args.putInt(KEY_BABY_ID, babyId);

        InterfaceFragment dialog = new InterfaceFragment();
        dialog.setArguments(args);
        return dialog;
    }

    private int getBabyId() {
        return getArguments().getInt(KEY_BABY_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_interface, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The save button in the title bar is the only path to onClickDone.
        super.setBackButton();
        super.setCustomTitle(R.string.setting_interface_position);
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });

        // Converts the dp constants in layoutChildren and MAX_Z_DP to pixels.
        mDensity = getResources().getDisplayMetrics().density;

        mScrollView = ((ScrollView) view.findViewById(R.id.scrollView));
        mLayoutParent = ((FrameLayout) view.findViewById(R.id.layoutParent));
        mSpaceMain = (view.findViewById(R.id.spaceMain));
        mSpaceOther = (view.findViewById(R.id.spaceOther));
        mLabelLine = (view.findViewById(R.id.labelLine));

        // Runs on every layout of mLayoutParent, recomputing the geometry and placing every button
        // without animation.
        mLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutListener == null) {
                    return;
                }
                layoutChildren(right - left, bottom - top);
            }
        };

        mLayoutParent.addOnLayoutChangeListener(mLayoutListener);

        // Handles one drag at a time; its fields persist across events of the gesture.
        mLayoutParent.setOnTouchListener(new View.OnTouchListener() {

            // Key of the dragged button, -1 when idle; it is cleared only when the release
            // animation ends, so a press during that 100ms is refused.
            int idxDown = -1;// 目前大球
            int idxOver = -1;// 大球目前的碰撞小球

            float oldX, oldY;// 按鈕原始的位置
            // Touch point minus the button's translation at press, so later translation = touch -
            // down offset keeps the finger's grip, e.g. press at x 300 with translationX 0, move
            // to 340, translationX becomes 40.
            float downX, downY;// 點到的原始位置計算出差距值
            long downTime;
            // Created on the first move of a drag and cancelled and dropped on release, so each
            // drag starts a fresh shake.
            ObjectAnimator shakeAnim;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A second press while a drag is active is not consumed.
                        if (idxDown != -1) {
                            return false;
                        }
                        idxDown = getClickedButton(event.getX(), event.getY());
                        if (idxDown != -1) {

                            idxOver = -1;
                            EventButton downButton = mEventButtons.get(idxDown);
                            downButton.setPressed(true);
                            oldX = downButton.getX();
                            oldY = downButton.getY();
                            downX = event.getX() - downButton.getTranslationX();
                            downY = event.getY() - downButton.getTranslationY();
                            downTime = event.getDownTime();

                            // Lifts the button with translationZ so it draws above its neighbours
                            // and fades it to 0.7 alpha, both over 100ms.
                            ObjectAnimator zAnimator = ObjectAnimator.ofFloat(downButton, "translationZ", mDensity * MAX_Z_DP);
                            zAnimator.setDuration(100);
                            zAnimator.setInterpolator(new DecelerateInterpolator());

                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(downButton, "alpha", 0.7f);
                            alphaAnimator.setDuration(100);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.play(zAnimator).with(alphaAnimator);
                            animatorSet.start();

                            // Stops the ScrollView from taking over, so vertical finger moves drag
                            // the button instead of scrolling.
                            beginDrag();
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (idxDown != -1) {
                            EventButton downButton = mEventButtons.get(idxDown);
                            downButton.setPressed(false);

                            // Rocks the button between -3.6 and 3.6 degrees every 80ms, reversing,
                            // until cancelled; cancelling an Animator also fires onAnimationEnd,
                            // which resets rotation to 0.
                            if (shakeAnim == null) {
                                shakeAnim = ObjectAnimator.ofFloat(downButton, "rotation", -3.6f, 3.6f);
                                shakeAnim.setDuration(80);
                                shakeAnim.setRepeatCount(ObjectAnimator.INFINITE);
                                shakeAnim.setRepeatMode(ObjectAnimator.REVERSE);

                                shakeAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        downButton.setRotation(0);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                                shakeAnim.start();
                            }

                            downButton.setTranslationX(event.getX() - downX);
                            downButton.setTranslationY(event.getY() - downY);

                            ArrayList<Animator> anim = new ArrayList<>();
                            // The button's centre against the line decides the target list; each
                            // call does nothing when the button is already in that list.
                            if (downButton.getY() + downButton.getHeight() / 2 < mLabelLine.getY()) {
                                otherToMain(downButton, anim);
                            } else {
                                mainToOther(downButton, anim);
                            }

                            // Tests the dragged button's centre against the other buttons' slot
                            // rects.
                            idxOver = getDropedButtonByDownButton(idxDown);

                            if (idxOver != -1) {
                                // A swap happens only when both buttons are in the same list.
                                checkSwapButtonPosition(idxOver, idxDown, anim);
                            }

                            // All slot moves caused by this event play together; the dragged
                            // button itself gets no animator because it follows the finger.
                            if (!anim.isEmpty()) {
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(anim);
                                animatorSet.start();
                            }

                            // A software-rendered parent is invalidated so the moved button is
                            // redrawn.
                            if (!mLayoutParent.isHardwareAccelerated()) {
                                mLayoutParent.invalidate();
                            }

                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (idxDown != -1) {
                            EventButton downButton = mEventButtons.get(idxDown);
                            downButton.setPressed(false);
                            if (shakeAnim != null) {
                                shakeAnim.cancel();
                                shakeAnim = null;
                            }

                            // Drops the button back to zero elevation and full opacity over 100ms.
                            ObjectAnimator translationZAnim = ObjectAnimator.ofFloat(downButton, "translationZ", 0);
                            translationZAnim.setDuration(100);
                            translationZAnim.setInterpolator(new AccelerateInterpolator());

                            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(downButton, "alpha", 1.0f);
                            alphaAnim.setDuration(100);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After settling, the drag is cleared and every button, the
                                    // dragged one included, is set straight into its slot, since a
                                    // null list makes moveAnimator place views directly.
                                    idxDown = -1;
                                    setMainButtonsWithAnimation(null, null);
                                    setOtherButtonsWithAnimation(null, null);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });

                            animatorSet.play(translationZAnim).with(alphaAnim);
                            animatorSet.start();
                            // Touch handling goes back to the ScrollView at once, while idxDown
                            // stays set until the animation ends.
                            endDrag();
                            return true;
                        }
                        break;
                }

                return false;
            }

            private void beginDrag() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }

            private void endDrag() {
                mScrollView.requestDisallowInterceptTouchEvent(false);
            }
        });


        // Looks up the 23 event buttons in the inflated layout.
        EventButton ev0 = ((EventButton) mLayoutParent.findViewById(R.id.ev_0));
        EventButton ev1 = ((EventButton) mLayoutParent.findViewById(R.id.ev_1));
        EventButton ev2 = ((EventButton) mLayoutParent.findViewById(R.id.ev_2));
        EventButton ev3 = ((EventButton) mLayoutParent.findViewById(R.id.ev_3));
        EventButton ev4 = ((EventButton) mLayoutParent.findViewById(R.id.ev_4));
        EventButton ev5 = ((EventButton) mLayoutParent.findViewById(R.id.ev_5));
        EventButton ev6 = ((EventButton) mLayoutParent.findViewById(R.id.ev_6));
        EventButton ev7 = ((EventButton) mLayoutParent.findViewById(R.id.ev_7));
        EventButton ev8 = ((EventButton) mLayoutParent.findViewById(R.id.ev_8));
        EventButton ev9 = ((EventButton) mLayoutParent.findViewById(R.id.ev_9));
        EventButton ev10 = ((EventButton) mLayoutParent.findViewById(R.id.ev_10));
        EventButton ev11 = ((EventButton) mLayoutParent.findViewById(R.id.ev_11));
        EventButton ev12 = ((EventButton) mLayoutParent.findViewById(R.id.ev_12));
        EventButton ev13 = ((EventButton) mLayoutParent.findViewById(R.id.ev_13));
        EventButton ev14 = ((EventButton) mLayoutParent.findViewById(R.id.ev_14));
        EventButton ev15 = ((EventButton) mLayoutParent.findViewById(R.id.ev_15));
        EventButton ev16 = ((EventButton) mLayoutParent.findViewById(R.id.ev_16));
        EventButton ev17 = ((EventButton) mLayoutParent.findViewById(R.id.ev_17));
        EventButton ev18 = ((EventButton) mLayoutParent.findViewById(R.id.ev_18));
        EventButton ev19 = ((EventButton) mLayoutParent.findViewById(R.id.ev_19));
        EventButton ev20 = ((EventButton) mLayoutParent.findViewById(R.id.ev_20));
        EventButton ev21 = ((EventButton) mLayoutParent.findViewById(R.id.ev_21));
        EventButton ev22 = ((EventButton) mLayoutParent.findViewById(R.id.ev_22));

        EventButton[] evbn = {ev0, ev1, ev2, ev3, ev4, ev5, ev6, ev7, ev8, ev9, ev10, ev11,
                ev12, ev13, ev14, ev15, ev16, ev17, ev18, ev19, ev20, ev21, ev22};

        // Parallel to evbn, so each button's key and tag equal its array index.
        int[] evid = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};

        mEventButtons = new SparseArray<>();

        mArrRect = new SparseArray<>();
        mArrMain = new ArrayList<>();
        mArrOther = new ArrayList<>();
        mLayoutData = new LayoutData();

        // The enabled-event switches for this baby, plus the saved or default main and other
        // orders as event ids.
        ArrayList<Integer> types = UserProfile.sInstance.getEventEntrySwitchByBabyId(getBabyId());
        ArrayList<Integer> mainArray = getMainEntryArray();
        ArrayList<Integer> otherArray = getOtherEntryArray();
        //記下未啟用的事件,之後不放入列表
        SparseArray<EventButton> copyList = new SparseArray<>();
        for (int i = 0; i < evbn.length; i++) {
            EventButton btn = evbn[i];
            Integer key = evid[i];
            btn.setTag(evid[i]);
            mEventButtons.put(key, btn);
            mArrRect.put(key, new RectF()); //get rect for each button

            // Button 9 is enabled by isEnableOther over the switches and the other order; every
            // other key by isEnableType.
            if (key == 9) {
                if (!BabyEventListFragment.isEnableOther(types, otherArray)) {
                    copyList.put(key, btn);
                }
            } else {
                if (!BabyEventListFragment.isEnableType(key, types)) {
                    copyList.put(key, btn);
                }
            }
        }

        //先整理main
        for (int idx = 0, cnt = mainArray.size(); idx < cnt; idx++) {
            // Keys with no button, or whose button is disabled, are skipped; a key repeated in the
            // stored array adds its button again.
            Integer key = mainArray.get(idx);
            EventButton btn = mEventButtons.get(key);
            if (btn != null) {
                if (copyList.get(key) == null) {
                    mArrMain.add(btn);
                }
            }
        }

        //再整理other
        for (int idx = 0, cnt = otherArray.size(); idx < cnt; idx++) {
            // Same filtering as for main, keeping the stored other order.
            Integer key = otherArray.get(idx);
            EventButton btn = mEventButtons.get(key);
            if (btn != null) {
                if (copyList.get(key) == null) {
                    mArrOther.add(btn);
                }
            }
        }

        //扣掉不使用的設定後，剩下的都歸類到main
        for (int i = 0; i < evbn.length; i++) {
            // Disabled buttons are made INVISIBLE, which keeps their layout space; enabled buttons
            // in neither list are appended to main in id order.
            EventButton btn = evbn[i];
            Integer key = evid[i];
            if (copyList.get(key) != null) {
                btn.setVisibility(View.INVISIBLE);
            } else {
                if (!mArrMain.contains(btn) && !mArrOther.contains(btn)) {
                    mArrMain.add(btn);//找出沒被歸類到 列表中的 加入到main
                }
            }
        }

        // Only hides button 9; its list membership is changed later by afterMainOtherChanged.
        if (mArrOther.isEmpty()) {
            mEventButtons.get(9).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener and drops the lists, rects and layout data along with the view.
        mLayoutParent.removeOnLayoutChangeListener(mLayoutListener);
        mLayoutListener = null;
        mEventButtons = null;
        mArrRect = null;
        mArrMain = null;
        mArrOther = null;
        mLayoutData = null;
        super.onDestroyView();
    }

    private ArrayList<Integer> getMainEntryArray() {
        // A null result means no saved order, so the defaults are used; a saved order is held as
        // protocol indices and converted to event ids.
        ArrayList<Integer> mainArray = UserProfile.sInstance.getEventEntryPositionMainByBabyId(getBabyId());

        if (mainArray == null) {
            return EventEntry.getDefaultMainArray(getBabyId());
        } else {//把協定索引轉回事件
            return EventEntry.convertProtocolIndexToEntry(mainArray);
        }
    }

    private ArrayList<Integer> getOtherEntryArray() {
        // Same rule as getMainEntryArray, for the other list.
        ArrayList<Integer> otherArray = UserProfile.sInstance.getEventEntryPositionOtherByBabyId(getBabyId());

        if (otherArray == null) {
            return EventEntry.getDefaultOtherArray(getBabyId());
        } else {//把協定索引轉回事件
            return EventEntry.convertProtocolIndexToEntry(otherArray);
        }
    }

    //按下完成,存資料到server然後離開
    private void onClickDone() {
        // Collects event ids from the button tags in current list order, which becomes the saved
        // order.
        ArrayList<Integer> main = new ArrayList<>();
        ArrayList<Integer> other = new ArrayList<>();
        for (int i = 0; i < mArrMain.size(); i++) {
            Object tag = mArrMain.get(i).getTag();
            if (tag != null && tag instanceof Integer) {
                main.add((Integer) tag);
            }
        }
        for (int i = 0; i < mArrOther.size(); i++) {
            Object tag = mArrOther.get(i).getTag();
            if (tag != null && tag instanceof Integer) {
                other.add((Integer) tag);
            }
        }

        // Starts from the profile's babyrelated object, or an empty one, and writes only
        // funcadjust under this baby's id, keeping that baby's other keys.
        JSONObject jniBabyRelated = UserProfile.sInstance.getProfile().optJSONObject("babyrelated");
        if (jniBabyRelated == null) {
            jniBabyRelated = new JSONObject();
        }

        JSONObject funcAdjust = new JSONObject();
        try {
            // On JSONException the trace is printed and the submit below still runs with whatever
            // was already put.
            String babyId = String.valueOf(getBabyId());
            // 將原本的設定內容取出
            JSONObject babyRelated = null;
            if (jniBabyRelated.has(babyId)) {
                babyRelated = jniBabyRelated.optJSONObject(babyId);
            }
            if (babyRelated == null) {
                babyRelated = new JSONObject();
            }

            // Event ids go back to protocol indices, the inverse of the conversion used when
            // loading.
            ArrayList<Integer> mainArray = EventEntry.convertEntryToProtocolIndex(main);
            ArrayList<Integer> otherArray = EventEntry.convertEntryToProtocolIndex(other);

            funcAdjust.put("mainevetids", Network.encodeArrayListInteger(mainArray));
            funcAdjust.put("otherevetids", Network.encodeArrayListInteger(otherArray));
            babyRelated.put("funcadjust", funcAdjust);
            jniBabyRelated.put(String.valueOf(getBabyId()), babyRelated);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A progress dialog stays up until the result arrives.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_INTERFACE_PROGRESS, false);
        UserProfile.submitUserProfile("babyrelated", jniBabyRelated, new Network.OnOpResult() {


            @Override
            public void onOpResult(long opId, String opName, JSONObject result, final int error) {
                // The result is handled in runOnResume; error 0 closes the screen and any other
                // value keeps it open with an alert.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(
                                getFragmentManager(), TAG_INTERFACE_PROGRESS);

                        if (error == 0) {
                            popSelfFragment();
                        } else {
                            showAlert(R.string.comment_conversation_submitfail);
                        }
                    }
                });
            }
        });
    }

    private void showAlert(int resid) {
        // Uses a fixed tag for the failure alert.
        ZDialogFragment.ZAlertViewFragment.newInstance(resid).show(getFragmentManager(), TAG_INTERFACE_FAIL);
    }

    //排列各按鈕位置
    private void layoutChildren(int parentW, int parentH) {
        // The ring centre is the centre of mSpaceMain in parent coordinates; mainW / 2 is integer
        // division, e.g. left 0 and width 361 give cx 180.
        int mainW = mSpaceMain.getWidth();
        int mainH = mSpaceMain.getHeight();
        float cx = mSpaceMain.getLeft() + mainW / 2;
        float cy = mSpaceMain.getTop() + mainH / 2;
        PointF ptCenterMain = new PointF(cx, cy);

        int otherTop = mSpaceOther.getTop();
        int otherW = mSpaceOther.getWidth();

        // Item 54dp, ring radius 100dp, grid margin 15dp; at density 3 that is 162px items on a
        // 300px radius.
        mLayoutData._itemWH = 54 * mDensity;
        mLayoutData._sphereLength = 100 * mDensity;
        mLayoutData._spaceMargin = 15 * mDensity;

        mLayoutData._ptCenterMain = ptCenterMain;
        mLayoutData._spaceOtherTop = otherTop;
        mLayoutData._spaceOtherWidth = otherW;

        mLayoutData._spaceRow = 6 * mDensity;
        mLayoutData._spaceCol = 15 * mDensity;

        // Places every button at once with no animation and refreshes every slot rect.
        setMainButtonsWithAnimation(null, null);
        setOtherButtonsWithAnimation(null, null);
    }

    //四個參數為： 圓的半徑,圓的中心點,該按鈕的索引, 總圓按鈕數
    private PointF centerForSphereAtIndex(double sphereLength, PointF ptCenter, int idx, int cnt) {
        // Spaces cnt points evenly from angle 0; with y growing downward, cnt 8 and idx 2 give
        // angle pi/2, cos 0 and sin 1, so the point is directly below the centre. Callers pass idx
        // below cnt, so cnt is at least 1.
        double angle = (idx * 2 * Math.PI) / cnt;
        PointF pt = new PointF();
        pt.x = ptCenter.x + (float) (sphereLength * Math.cos(angle));
        pt.y = ptCenter.y + (float) (sphereLength * Math.sin(angle));
        return pt;
    }

    //取得點到第幾個按鈕
    private int getClickedButton(float x, float y) {
        // Tests each button in key order against its current drawn bounds, translation included,
        // and returns the first key hit.
        for (int i = 0; i < mEventButtons.size(); i++) {
            EventButton button = mEventButtons.valueAt(i);
            float buttonX = button.getX();
            float buttonY = button.getY();
            int buttonW = button.getWidth();
            int buttonH = button.getHeight();
            RectF rect = new RectF(buttonX, buttonY,
                    buttonX + buttonW, buttonY + buttonH);
            if (rect.contains(x, y)) {
                return mEventButtons.keyAt(i);
            }
        }
        return -1;
    }

    //查看拖拉的按鈕是和哪一個按鈕發生碰撞
    private int getDropedButtonByDownButton(int downIdx) {
        // Uses the dragged button's centre point; neighbours use their slot rects, so one still
        // animating collides at its destination.
        EventButton downButton = mEventButtons.get(downIdx);
        float x = downButton.getX() + downButton.getWidth() / 2;
        float y = downButton.getY() + downButton.getHeight() / 2;

        for (int i = 0; i < mEventButtons.size(); i++) {
            EventButton button = mEventButtons.valueAt(i);
            if (button.equals(downButton)) {
                continue;
            }
            // Buttons never placed in a list keep an empty rect, and RectF.contains is false for
            // an empty rect, so they never collide.
            RectF rect = getButtonRectF(button);
            if (rect.contains(x, y)) {
                return mEventButtons.keyAt(i);
            }
        }

        return -1;
    }

    //把按鈕放到主列表中
    private void otherToMain(EventButton btn, ArrayList<Animator> anim) {
        // Picks the ring slot from the angle of the button's centre: refer = angle / (2pi / n),
        // and the loop takes the largest i not above refer, e.g. n 4 and angle 3.49 rad give refer
        // 2.22 and index 2.
        if (mArrOther.contains(btn)) {
            mArrOther.remove(btn);
            int cnt = mArrMain.size();
            if (!mArrMain.isEmpty()) {
                PointF ptCtr = mLayoutData._ptCenterMain;
                float btnX = btn.getX();
                float btnY = btn.getY();
                int btnW = btn.getWidth();
                int btnH = btn.getHeight();
                double angle = calcAngle(ptCtr, btnX + btnW / 2, btnY + btnH / 2);
                double radians = (Math.PI * 2) / mArrMain.size();
                double refer = angle / radians;

                int insertIdx = -1;
                for (int i = cnt - 1; i >= 0; i--) {
                    if (refer >= i) {
                        insertIdx = i;
                        break;
                    }
                }

                if (insertIdx == -1) {
                    insertIdx = 0;
                }

                mArrMain.add(insertIdx, btn);
                afterMainOtherChanged(btn, anim);
            }
        }
    }

    //將按鈕拖放到其他列表
    private void mainToOther(EventButton btn, ArrayList<Animator> anim) {
        // Button 9 stays in main.
        if (btn == mEventButtons.get(9)) {    //MORE按鈕不能拖過去
            return;
        }

        if (mArrMain.contains(btn)) {
            // Below the cap, the button leaves main and is inserted by its horizontal centre.
            if (mArrOther.size() < LIMITED_OTHER_SIZE) {
                mArrMain.remove(btn);
                if (mArrOther.isEmpty()) {
                    mArrOther.add(btn);
                    afterMainOtherChanged(btn, anim);
                    return;
                }

                // Goes before the first button if left of its centre, otherwise between the first
                // pair of neighbours whose centres bracket it, otherwise at the end; e.g. centres
                // 100, 200, 300 and btnX 250 give index 2.
                float btnX = btn.getX() + btn.getWidth() / 2;
                EventButton firstBtn = mArrOther.get(0);
                float firstX = firstBtn.getX() + firstBtn.getWidth() / 2;
                if (btnX < firstX) {
                    mArrOther.add(0, btn);
                    afterMainOtherChanged(btn, anim);
                    return;
                }

                for (int i = 1, cnt = mArrOther.size(); i < cnt; i++) {
                    EventButton preBtn = mArrOther.get(i - 1);
                    EventButton thisBtn = mArrOther.get(i);
                    float preBtnX = preBtn.getX() + preBtn.getWidth() / 2;
                    float thisBtnX = thisBtn.getX() + thisBtn.getWidth() / 2;

                    if (preBtnX < btnX && btnX <= thisBtnX) {
                        mArrOther.add(i, btn);
                        afterMainOtherChanged(btn, anim);
                        return;
                    }
                }

                mArrOther.add(btn);
                afterMainOtherChanged(btn, anim);
            }
        }
    }

    //按鈕從MAIN改放到OTHER 或是相反時要觸發的
    private void afterMainOtherChanged(EventButton btn, ArrayList<Animator> anim) {
        // Keeps button 9 shown and at the end of main while other is non-empty, and hides and
        // removes it when other is empty; both lists are then laid out again, leaving btn
        // unanimated.
        EventButton moreButton = mEventButtons.get(9);
        if (mArrOther.isEmpty()) {
            moreButton.setVisibility(View.INVISIBLE);
            mArrMain.remove(moreButton);
        } else {
            if (!mArrMain.contains(moreButton)) {
                moreButton.setVisibility(View.VISIBLE);
                mArrMain.add(moreButton);
            }
        }
        setMainButtonsWithAnimation(btn, anim);
        setOtherButtonsWithAnimation(btn, anim);
    }

    //移動到哪, 原來位置, 動畫產生方式
    private void checkSwapButtonPosition(int dropIndex, int downIndex, ArrayList<Animator> anim) {
        // A drop target in the other list has index -1, so nothing is swapped; the dragged
        // button's slot rect is updated but it stays under the finger.
        EventButton downButton = mEventButtons.get(downIndex);
        EventButton dropButton = mEventButtons.get(dropIndex);

        if (mArrMain.contains(downButton)) {
            int p1 = mArrMain.indexOf(downButton);
            int p2 = mArrMain.indexOf(dropButton);

            if (p2 != -1) {
                mArrMain.set(p1, dropButton);
                mArrMain.set(p2, downButton);
                setMainButtonsWithAnimation(downButton, anim);
            }

        } else if (mArrOther.contains(downButton)) {
            int p1 = mArrOther.indexOf(downButton);
            int p2 = mArrOther.indexOf(dropButton);

            if (p2 != -1) {
                mArrOther.set(p1, dropButton);
                mArrOther.set(p2, downButton);
                setOtherButtonsWithAnimation(downButton, anim);
            }

        }
    }

    //將按鈕遇拖拉時 圓列依照拖放後排列位置
    private void setMainButtonsWithAnimation(EventButton btn, ArrayList<Animator> anim) {
        // Each slot's top-left is its ring point minus half the item size; every rect is
        // refreshed, btn's included, so collision and release use the new slots.
        float itemWH = mLayoutData._itemWH;
        double sphereLength = mLayoutData._sphereLength;
        PointF ptCenterMain = mLayoutData._ptCenterMain;
        int mainArraySize = mArrMain.size();

        for (int i = 0; i < mainArraySize; i++) {
            PointF pt = centerForSphereAtIndex(sphereLength, ptCenterMain, i, mainArraySize);
            float x = pt.x - itemWH / 2;
            float y = pt.y - itemWH / 2;
            EventButton thisBtn = mArrMain.get(i);

            updateButtonRect(thisBtn, x, y);//更新position資訊用來計算拖放碰撞

            if (thisBtn != btn) {
                moveAnimator(thisBtn, x, y, anim);
            }
        }
    }

    //設定其他列表要出現的按鈕,FOUR ITEMS pre row
    private void setOtherButtonsWithAnimation(EventButton btn, ArrayList<Animator> anim) {
        // With more than four buttons, four columns are centred: x = col*(wh+c) + (w - (4wh + 3c))
        // / 2, e.g. w 1080, wh 162, c 45 give offset 148.5 and column 1 at 355.5. With four or
        // fewer, one row is centred for cnt items, and rows go down by wh + r from top + margin.
        float e = mLayoutData._spaceMargin;
        int top = mLayoutData._spaceOtherTop;
        int w = mLayoutData._spaceOtherWidth;
        float r = mLayoutData._spaceRow;
        float c = mLayoutData._spaceCol;
        float wh = mLayoutData._itemWH;
        int cnt = mArrOther.size();

        for (int i = 0; i < cnt; i++) {
            EventButton thisBtn = mArrOther.get(i);
            if (cnt > 4) {
                int col = i % 4;
                int row = i / 4;
                float x = (float) col * wh + (float) col * c + (w - (4 * wh + 3 * c)) / 2;
                float y = top + e + (float) row * wh + (float) row * r;
                updateButtonRect(thisBtn, x, y);
                if (thisBtn != btn) {
                    moveAnimator(thisBtn, x, y, anim);
                }
            } else {
                float x = (float) i * wh + (float) i * c + (w - ((cnt - 1) * c + cnt * wh)) / 2;
                float y = top + e + 0f;
                updateButtonRect(thisBtn, x, y);
                if (thisBtn != btn) {
                    moveAnimator(thisBtn, x, y, anim);
                }
            }

        }

    }

    //移動時的動畫效果
    private void moveAnimator(EventButton thisBtn, float x, float y, ArrayList<Animator> anim) {
        // A null list places the view at once; otherwise 200ms x and y animators are appended for
        // the caller to play together.
        if (anim == null) {
            thisBtn.setX(x);
            thisBtn.setY(y);
        } else {
            ObjectAnimator animX = ObjectAnimator.ofFloat(thisBtn, "x", x);
            ObjectAnimator animY = ObjectAnimator.ofFloat(thisBtn, "y", y);
            animX.setDuration(200);
            animY.setDuration(200);
            anim.add(animX);
            anim.add(animY);
        }
    }


    //紀錄更新每個按鈕的position 資訊
    private void updateButtonRect(EventButton btn, float x, float y) {
        // The rect's size comes from the button's measured size, not from itemWH; the log prints
        // the position in dp.
        Object tag = btn.getTag();
        if (tag != null && tag instanceof Integer) {
            Integer index = (Integer) tag;
            RectF rect = mArrRect.get(index);
            rect.set(x, y, x + btn.getWidth(), y + btn.getHeight());
            Log.d("BaseFragment-LifeCycle",
                    "updateButtonRect x = " + (int) (x / mDensity) + ", y = " + (int) (y / mDensity));
        }
    }

    //取得每個按鈕的position 資訊
    private RectF getButtonRectF(EventButton btn) {
        // Every button is tagged in onViewCreated, so null comes only from an untagged view.
        Object tag = btn.getTag();
        if (tag != null && tag instanceof Integer) {
            Integer index = (Integer) tag;
            return mArrRect.get(index);
        }
        return null;
    }

    /**
     * Returns the angle of (x, y) around sctr in [0, 2pi), measured with y downward so it grows
     * clockwise on screen; a point at the centre gives 0. E.g. a point straight above: atan2(-10,
     * 0) = -pi/2, plus 2pi gives 3pi/2.
     */
    public static double calcAngle(PointF sctr, float x, float y) {
        float a = x - sctr.x;
        float b = y - sctr.y;
        double length = Math.sqrt(a * a + b * b);
        if (length == 0) {
            return 0;
        }
        double s = Math.atan2(b, a);
        if (s < 0) {
            s += 2 * Math.PI;
        }
        return s;
    }

    //layout 的 data
    private class LayoutData {
        /**
         * All sizes are pixels, set by layoutChildren from dp values times density.
         */
        float _itemWH;       //item 的正方形邊長
        double _sphereLength;  //主列表圓的半徑
        PointF _ptCenterMain;   //主列表圓中心點
        int _spaceOtherTop;     //第二個列表的top
        int _spaceOtherWidth;   //第二個列表的寬度
        float _spaceRow;  //列間距
        float _spaceCol;  //欄間距
        float _spaceMargin;//空間間格

    }

}
