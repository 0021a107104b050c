package com.dranotia.android;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int canary_aws_us = 2131558400;
        public static int production_aws = 2131558401;
        public static int production_aws_01 = 2131558402;
        public static int production_aws_02 = 2131558403;
        public static int production_aws_au = 2131558404;
        public static int production_aws_east = 2131558405;
        public static int production_aws_eu = 2131558406;
        public static int production_aws_gov = 2131558407;
        public static int production_aws_uae = 2131558408;
        public static int production_gcp = 2131558409;
        public static int production_gcp_canada = 2131558410;
        public static int production_gcp_central = 2131558411;
        public static int production_gcp_india = 2131558412;
        public static int production_gcp_japan = 2131558413;
        public static int production_gcp_saudi_arabia = 2131558414;
        public static int production_gcp_uk = 2131558415;
        public static int staging_aws = 2131558416;
        public static int staging_aws_01 = 2131558417;
        public static int staging_aws_gov = 2131558418;
        public static int staging_aws_true_north = 2131558419;
        public static int staging_gcp = 2131558420;
    }

    public static final class string {
        private string() {}

        public static int mist_sdk_version = 2131623972;
    }
}
