/*
 * One picture's file path plus a selection flag used by the grid.
 */
package com.velvivex.picturepicker;

public class Gallary
{
    public String sdcardPath;
    public boolean isSeleted = false;
}
