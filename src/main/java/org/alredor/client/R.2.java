package org.alredor.client;

public final class R {
    public static final class string {
        public static int app_name = 2130771968;
        public static int update_apk_name = 2130771969;

        private string() {
        }
    }

    private R() {
    }
}
