/*
 * Shows and edits four display settings: app language, event color mode, text size and the sort
 * order of the baby card list. When the view is created, each row reads its current value from its
 * own store: LanguageConfig, Event, TextUtility or the Setting key BABY_LIST_SORT_MODE. It then
 * shows the matching label. Tapping a row opens a BottomMenuDialog whose items write the chosen
 * value back to that store and set the row's label. The fragment keeps no copy of the values, so
 * the labels reflect the stores only at creation and after its own menu choices.
 */
package com.velvivex.itofoolibrary.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velvivex.itofoo.event.Event
import com.velvivex.itofoolibrary.BaseApplication
import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.common.ZDialogFragment.BottomMenuDialog
import com.velvivex.itofoolibrary.common.ZDialogFragment.BottomMenuDialog.SheetItemColor
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.Setting
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.setting.LanguageConfig
import com.velvivex.itofoolibrary.util.TextUtility

/**
 * The four TextViews and the LinearLayout are lateinit and are bound in onViewCreated, so any use
 * before that point throws UninitializedPropertyAccessException.
 */
class DisplaySettingFragment: ZFragment() {
    lateinit var tv_language: TextView
    lateinit var tv_color_mode: TextView
    lateinit var tv_size_mode: TextView
    lateinit var tv_babylist_sort_mode: TextView
    lateinit var ll_children_list: LinearLayout
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.layout_display_setting, container, false)
	}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setBackButton()

		super.setCustomTitle(R.string.setting_display)
		
		tv_language = view.findViewById(R.id.tv_language)
		
		val currentLanguage = LanguageConfig.getCurrentLanguage(requireContext())
		// Codes not listed here fall back to the default label, the same one used for the empty
		// code. For example, "ko" shows the Korean label, while an unlisted code such as "fr"
		// shows the default label.
		var languageRes: Int = when (currentLanguage) {
			"" -> R.string.setting_display_language_default
			"en" -> R.string.setting_display_language_en
			"zh-CN" -> R.string.setting_display_language_zh_cn
			"zh-TW" -> R.string.setting_display_language_zh_tw
			"ko" -> R.string.setting_display_language_ko
			"ja" -> R.string.setting_display_language_jp
			else -> {
				R.string.setting_display_language_default
			}
		}
		tv_language.setText(languageRes)
		
        tv_color_mode = view.findViewById(R.id.tv_color_mode)
		// A false flag means multi-color mode, so a freshly stored false shows the multi label.
		if(!Event.loadSingleColorMode()) {
            tv_color_mode.setText(R.string.setting_display_multi)
        }
		else {
            tv_color_mode.setText(R.string.setting_display_single)
        }
		
		tv_size_mode = view.findViewById(R.id.tv_size_mode)
		// Only 1, 2 and 3 have their own labels; 0, which the system menu item writes, and any
		// other value show the system label.
		when(TextUtility.loadTextSizeMode()) {
	        1 -> {
	        	tv_size_mode.setText(R.string.setting_display_edittext_small)
	        }
	        2 -> {
	        	tv_size_mode.setText(R.string.setting_display_edittext_medium)
	        }
	        3 -> {
	        	tv_size_mode.setText(R.string.setting_display_edittext_large)
	        }
	        else -> {
	        	tv_size_mode.setText(R.string.setting_display_edittext_system)
	        }
		}

        // 寶寶卡片排序
        tv_babylist_sort_mode = view.findViewById(R.id.tv_babylist_sort_mode)
        // This uses the same numbering that setBabyListSortMode writes: 1 is age descending, 2 is
        // age ascending, and 0 or anything else is the system order.
        when(getBabyListSortMode()) {
            1 -> {
                tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_age_desc)
            }
            2 -> {
                tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_age_asc)
            }
            else -> {
                tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_system)
            }
        }

        ll_children_list = view.findViewById(R.id.ll_children_list)
        // In guardian care mode the children list row is hidden entirely, so its settings are not
        // reachable from this screen.
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            ll_children_list.visibility = View.GONE
        }

		// This must run after every findViewById above, because the listeners read the lateinit
		// fields.
		initListener()
	}
	
	private fun initListener() {
		// Each item persists the code first and then sets the label. The label is set even when
		// changeAppLanguage returns early because the language is already selected. Any lambda
		// parameter i is unused; each item is bound to its own code.
		tv_language.setOnClickListener {
			BottomMenuDialog.newInstance()
				.addSheetItem(getString(R.string.setting_display_language_default), SheetItemColor.Blue){ i ->
					changeAppLanguage("")
					tv_language.setText(R.string.setting_display_language_default)
				}
				.addSheetItem(getString(R.string.setting_display_language_zh_cn), SheetItemColor.Blue){ i ->
					changeAppLanguage("zh-CN")
					tv_language.setText(R.string.setting_display_language_zh_cn)
				}
				.addSheetItem(getString(R.string.setting_display_language_en), SheetItemColor.Blue){ i ->
					changeAppLanguage("en")
					tv_language.setText(R.string.setting_display_language_en)
				}
				.addSheetItem(getString(R.string.setting_display_language_zh_tw), SheetItemColor.Blue){ i ->
					changeAppLanguage("zh-TW")
					tv_language.setText(R.string.setting_display_language_zh_tw)
				}
				.addSheetItem(getString(R.string.setting_display_language_ko), SheetItemColor.Blue){ i ->
					changeAppLanguage("ko")
					tv_language.setText(R.string.setting_display_language_ko)
				}
				.addSheetItem(getString(R.string.setting_display_language_jp), SheetItemColor.Blue){ i ->
					changeAppLanguage("ja")
					tv_language.setText(R.string.setting_display_language_jp)
				}
				.show(requireFragmentManager(), "languageMenu")
		}
		
		tv_color_mode.setOnClickListener {
			// When the trial flag equals 1, the apply tips dialog is shown instead of the menu, so
			// trial users cannot change this setting. The language row has no such check.
			if(Network.getInstance().trial == 1) {
				CommunityTrailUtils.showApplyTipsDialog(activity)
				return@setOnClickListener
			}
            BottomMenuDialog.newInstance()
            	.addSheetItem(getString(R.string.setting_display_multi), SheetItemColor.Blue){ i ->
					Event.setSingleColorMode(false)
            		tv_color_mode.setText(R.string.setting_display_multi)
            	}
            	.addSheetItem(getString(R.string.setting_display_single), SheetItemColor.Blue){ i ->
					Event.setSingleColorMode(true)
            		tv_color_mode.setText(R.string.setting_display_single)
            	}
            	.show(requireFragmentManager(), "colormodeMenu")
		}
		
		tv_size_mode.setOnClickListener {
			if(Network.getInstance().trial == 1) {
				CommunityTrailUtils.showApplyTipsDialog(activity)
				return@setOnClickListener
			}
            BottomMenuDialog.newInstance()
            	.addSheetItem(getString(R.string.setting_display_edittext_system), SheetItemColor.Blue){ i ->
					TextUtility.setTextSizeMode(0)
            		tv_size_mode.setText(R.string.setting_display_edittext_system)
            	}
            	.addSheetItem(getString(R.string.setting_display_edittext_small), SheetItemColor.Blue){ i ->
					TextUtility.setTextSizeMode(1)
            		tv_size_mode.setText(R.string.setting_display_edittext_small)
            	}
            	.addSheetItem(getString(R.string.setting_display_edittext_medium), SheetItemColor.Blue){ i ->
					TextUtility.setTextSizeMode(2)
            		tv_size_mode.setText(R.string.setting_display_edittext_medium)
            	}
            	.addSheetItem(getString(R.string.setting_display_edittext_large), SheetItemColor.Blue){ i ->
					TextUtility.setTextSizeMode(3)
            		tv_size_mode.setText(R.string.setting_display_edittext_large)
            	}
            	.show(requireFragmentManager(), "sizemodeMenu")
		}

        tv_babylist_sort_mode.setOnClickListener {
            // This is the same trial gate as for color mode and text size.
            if(Network.getInstance().trial == 1) {
                CommunityTrailUtils.showApplyTipsDialog(activity)
                return@setOnClickListener
            }
            BottomMenuDialog.newInstance()
                .addSheetItem(getString(R.string.setting_display_babylist_sort_system), SheetItemColor.Blue){ i ->
                    setBabyListSortMode(0)
                    tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_system)
                }
                .addSheetItem(getString(R.string.setting_display_babylist_sort_age_desc), SheetItemColor.Blue){ i ->
                    setBabyListSortMode(1)
                    tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_age_desc)
                }
                .addSheetItem(getString(R.string.setting_display_babylist_sort_age_asc), SheetItemColor.Blue){ i ->
                    setBabyListSortMode(2)
                    tv_babylist_sort_mode.setText(R.string.setting_display_babylist_sort_age_asc)
                }
                .show(requireFragmentManager(), "babylist_sort_mode_Menu")
        }
	}
	
	private fun changeAppLanguage(language: String) {
		// Re-selecting the active language does nothing, so LanguageConfig.changeCurrentLanguage
		// is only called for an actual change.
		if (LanguageConfig.getCurrentLanguage(requireContext()).equals(language)) {
			return
		}
		LanguageConfig.changeCurrentLanguage(requireContext(), language)
	}

    private fun getBabyListSortMode() : Int {
        // The mode is stored as text. A missing or empty value yields 0, the system order. A
        // stored "1" parses to 1, while non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        val savedValue = Setting.sInstance.getSettingByKey("BABY_LIST_SORT_MODE")
        return if (savedValue == null || savedValue.isEmpty()) {
            0
        } else {
            Integer.parseInt(savedValue)
        }
    }

    private fun setBabyListSortMode(mode: Int) {
        // The mode is saved as its decimal string, for example 2 becomes "2", which
        // getBabyListSortMode parses back to the same number.
        Setting.sInstance.setSettingWithKeyValue("BABY_LIST_SORT_MODE", mode.toString())
    }
}
