package com.lanterio.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public static final class permission {
        /**
         * Permission name scoped under the app package com.lanterio.app.
         */
        public static final String C2D_MESSAGE="com.lanterio.app.permission.C2D_MESSAGE";
    }
}
