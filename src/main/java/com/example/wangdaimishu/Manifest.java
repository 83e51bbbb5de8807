/*
 * Holds the name of the custom permission for JPush messages as a string constant.
 */
package com.example.wangdaimishu;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.example.wangdaimishu.permission.JPUSH_MESSAGE";
    }
}
