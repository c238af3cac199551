package com.eltera.opengesturepro2.mobile.android;

/**
 * Contains constants naming the permissions declared by this application.
 */
public final class Manifest {
    /**
     * These strings must match the permission names declared in the application manifest exactly,
     * or checks against them will fail.
     */
    public static final class permission {
        /**
         * Permission to read the settings.
         */
        public static final String READ_SETTINGS =
                "com.eltera.opengesturepro2.mobile.android.permission.READ_SETTINGS";

        /**
         * Permission to write the settings.
         */
        public static final String WRITE_SETTINGS =
                "com.eltera.opengesturepro2.mobile.android.permission.WRITE_SETTINGS";

        /**
         * Permission to install a shortcut.
         */
        public static final String INSTALL_SHORTCUT =
                "com.eltera.opengesturepro2.mobile.android.permission.INSTALL_SHORTCUT";

        /**
         * Permission to uninstall a shortcut.
         */
        public static final String UNINSTALL_SHORTCUT =
                "com.eltera.opengesturepro2.mobile.android.permission.UNINSTALL_SHORTCUT";
    }
}
