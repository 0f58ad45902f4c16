package com.example.androidtransfer;

/**
 * Generated application resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_wemenu_transfer = 0x7f040006;
        public static int tv_banner = 0x7f040014;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {
        }
    }
}
