/*
 * Interface that extends BaseInterface and adds no members of its own.
 */
package com.velvivex.itofoolibrary.im;

import com.velvivex.itofoolibrary.instance.BaseInterface;

public interface GroupInterface extends BaseInterface {
}
