/*
 * Contract for a menu that can be collapsed, expanded or toggled, with or without animation, and
 * bound to a FilterMenuLayout.
 */
package com.velvivex.guardiancare.filtermenu;

import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;

public interface IMenu {
    public void collapse(boolean animated);

    public void expand(boolean animated);

    public void toggle(boolean animated);

    public void setMenuLayout(FilterMenuLayout layout);
}
