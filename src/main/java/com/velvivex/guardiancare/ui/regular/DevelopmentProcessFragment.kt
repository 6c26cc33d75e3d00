package com.velvivex.guardiancare.ui.regular

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.velvivex.guardiancare.regular.BabyProfileFragment
import com.velvivex.itofoolibrary.common.ZFragment

class DevelopmentProcessFragment : com.velvivex.itofoolibrary.children.DevelopmentProcessFragment() {

    companion object {

        @JvmStatic
        fun newInstance(babyId: Int) =
            DevelopmentProcessFragment().also {
                // The argument key must read "babyid" exactly, or the base class won't find the
                // id.
                val bundle = Bundle()
                bundle.putInt("babyid", babyId)
                it.arguments = bundle
            }
    }

    override fun jump2BabyProfile() {
        val tag = BabyProfileFragment::class.java.name
        val fragment: Fragment? = requireFragmentManager().findFragmentByTag(tag)
        // Return to this child's profile in the back stack instead of pushing a new one
        fragment?.takeIf { it.arguments?.getInt("baby_id") == mBabyid }?.let {
            // Pops by the fragment's class name, so this only finds it if the back-stack entry was
            // added under that same name; flag 0 keeps that entry on the stack.
            requireFragmentManager().popBackStackImmediate(it::class.java.name, 0)
            return
        }

        // Runs only when no profile of this child was found by tag.
        pushZFragment(BabyProfileFragment.newInstance(mBabyid) as ZFragment)
    }


}
