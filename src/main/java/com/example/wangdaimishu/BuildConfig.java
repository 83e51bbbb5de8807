package com.example.wangdaimishu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
