package com.belralio.chat;

public final class R {
    private R() {}

    public final static class color {
        private color() {}

        public static int black = 0x7f050027;
        public static int gray = 0x7f05005d;
        public static int ic_launcher_background = 0x7f050060;
        public static int lightgray = 0x7f050061;
        public static int primary = 0x7f050071;
        public static int white = 0x7f050088;
    }

    public final static class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07008a;
        public static int ic_launcher_foreground = 0x7f07008b;
        public static int rounded_button = 0x7f07009e;
        public static int splash = 0x7f07009f;
    }

    public final static class id {
        private id() {}

        public static int buttonAgree = 0x7f080050;
        public static int buttonDisagree = 0x7f080051;
        public static int info = 0x7f080088;
        public static int inputUrl = 0x7f08008a;
        public static int policy_webview = 0x7f0800a4;
        public static int progress_horizontal = 0x7f0800a7;
        public static int textViewPrivacyPolicy = 0x7f0800e0;
        public static int textViewPrivacyPolicyDetails = 0x7f0800e1;
        public static int toolbar = 0x7f0800e6;
    }

    public final static class layout {
        private layout() {}

        public static int activity_debug = 0x7f0b001c;
        public static int activity_entry = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_policy = 0x7f0b001f;
        public static int progress_dialog = 0x7f0b0040;
    }

    public final static class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public final static class string {
        private string() {}

        public static int agree = 0x7f0e001b;
        public static int app_name = 0x7f0e0022;
        public static int custom_url_scheme = 0x7f0e005d;
        public static int disagree = 0x7f0e005e;
        public static int package_name = 0x7f0e0066;
        public static int privacy_policy_details = 0x7f0e0067;
        public static int privacy_policy_text = 0x7f0e0068;
        public static int title_activity_main = 0x7f0e006b;
    }

    public final static class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public final static class xml {
        private xml() {}

        public static int config = 0x7f110003;
        public static int file_paths = 0x7f110004;
    }
}
