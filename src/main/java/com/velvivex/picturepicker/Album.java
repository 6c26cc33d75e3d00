/*
 * One picture folder: absolute path, display name and its picture entries.
 */
package com.velvivex.picturepicker;

import java.util.ArrayList;

public class Album
{
    public String sdcardPath;
    public String name;
    public ArrayList<Gallary> folderItems;
}
