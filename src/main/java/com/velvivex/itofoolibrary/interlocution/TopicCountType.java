package com.velvivex.itofoolibrary.interlocution;

/**
 * Which topics a topic list shows: all children's, one child's, or the unread ones. The name is
 * passed in fragment arguments (name()/valueOf()).
 */
public enum TopicCountType {
    /**
     * valueOf needs the exact name, so renaming a constant breaks arguments that carry the old
     * name.
     */
    TOPIC_COUNT_TYPE_ALL,
    TOPIC_COUNT_TYPE_BABY,
    TOPIC_COUNT_TYPE_UNREAD
}
