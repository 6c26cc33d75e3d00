/*
 * Compile-time flags that decide whether score dialogs appear: on a timer, on a version change, or
 * at all.
 */
package com.velvivex.itofoolibrary.setting;

public class Config {
    
    public static final boolean isTimerShowScoreDialog = false;
    public static final boolean isVersionShowScoreDialog = true;
    
    public static final boolean isShowScoreDialog = false;

}
