/*
 * Stand-in for the Matisse image picker (com.zhihu.matisse), which no package registry serves.
 * Written from what this app calls: it opens the system picker instead of Matisse's own grid.
 */
package com.zhihu.matisse.engine;

/**
 * How Matisse's grid loads thumbnails. The system picker of this stand-in draws its own, so the
 * engine is only accepted, never called.
 */
public interface ImageEngine {
}
