package com.velvivex.guardiancare.ui.setting

import com.velvivex.guardiancare.login.ResetPasswordFragment
import com.velvivex.itofoolibrary.network.Network

/**
 * The app's account page: the library page with its info button leading to the account security
 * page (and from there to cancelling the account).
 */
class AccountFragment : com.velvivex.itofoolibrary.ui.setting.AccountFragment() {

    /**
     * Pushes the app's AccountSecurityFragment subclass, so its reset-password override is the one
     * used.
     */
    override fun jumpAccountSecurity() {
        pushZFragment(AccountSecurityFragment())
    }
}

/**
 * The library's account security page, whose "forgot password" link opens the app's password
 * reset for the signed-in account.
 */
class AccountSecurityFragment : com.velvivex.itofoolibrary.ui.setting.AccountSecurityFragment() {

    override fun jumpResetPassword() {
        // Resets the password for the user name currently held by the Network singleton.
        pushZFragment(ResetPasswordFragment.newInstance(Network.getInstance().userName))
    }
}
