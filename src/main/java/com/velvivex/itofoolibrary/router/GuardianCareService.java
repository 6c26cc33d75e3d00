/*
 * Contract for building a user's development-process fragment and for opening a baby profile from
 * a ZFragment.
 */
package com.velvivex.itofoolibrary.router;

import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

public interface GuardianCareService {

    DevelopmentProcessFragment createDevelopmentProcessFragment(int userId);

    void jump2BabyProfile(ZFragment fragment, int userId);
}
