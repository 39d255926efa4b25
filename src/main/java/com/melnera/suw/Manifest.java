package com.melnera.suw;

/**
 * Custom permission string; it embeds the package name com.melnera.suw.
 */
public final class Manifest {
    public static final class permission {
        /**
         * 通知权限
         */
        public static final String C2D_MESSAGE = "com.melnera.suw.permission.C2D_MESSAGE";
    }
}
