/*
 * Item click listener that drops rapid repeats: a click reaches onItemSingleClick only if it is
 * the first, or if it comes more than 500 ms after the last click that was passed on; clicks at 0,
 * 300 and 600 ms pass the first and third.
 */
package com.velvivex.guardiancare.common;

import android.view.View;
import android.widget.AdapterView;

import java.util.Date;

public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener {

  private final long clickDuration;

  private Date mFirstClickDateTime = null;

  public OnItemSingleClickListener() {
    this.clickDuration = 500;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view,
      final int position, final long id) {

    Date dtCurrentClickDateTime = new Date();
    if (mFirstClickDateTime == null) {
      onItemSingleClick(parent, view, position, id);
      // Stamped after the callback returns, so a slow callback lengthens the quiet window; one
      // stamp covers every item in the list.
      mFirstClickDateTime = new Date();
    } else if ((dtCurrentClickDateTime.getTime() - mFirstClickDateTime.getTime()) > clickDuration) {
      onItemSingleClick(parent, view, position, id);
      mFirstClickDateTime = new Date();
    }
  }

  /**
   * abstract method, same behavior of onItemClick
   *
   * @param parent
   * @param view
   * @param position
   * @param id
   */
  public abstract void onItemSingleClick(AdapterView<?> parent, View view,
      int position, long id);
}
