/*
 * Stand-in for the Matisse image picker (com.zhihu.matisse), which no package registry serves.
 * Written from what this app calls: it opens the system picker instead of Matisse's own grid.
 */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The Universal-Image-Loader engine; see ImageEngine.
 */
public class ImageLoaderEngine implements ImageEngine {
}
