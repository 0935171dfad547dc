package androidx.viewpager;

public final class R {
    private R() {}

    public final static class attr {
        private attr() {}

        public static int alpha = 0x7f030029;
        public static int font = 0x7f03009f;
        public static int fontProviderAuthority = 0x7f0300a1;
        public static int fontProviderCerts = 0x7f0300a2;
        public static int fontProviderFetchStrategy = 0x7f0300a4;
        public static int fontProviderFetchTimeout = 0x7f0300a5;
        public static int fontProviderPackage = 0x7f0300a6;
        public static int fontProviderQuery = 0x7f0300a7;
        public static int fontStyle = 0x7f0300a9;
        public static int fontVariationSettings = 0x7f0300aa;
        public static int fontWeight = 0x7f0300ab;
        public static int ttcIndex = 0x7f030140;
    }

    public final static class color {
        private color() {}

        public static int notification_action_color_filter = 0x7f05006e;
        public static int notification_icon_bg_color = 0x7f05006f;
        public static int ripple_material_light = 0x7f05007b;
        public static int secondary_text_default_material_light = 0x7f05007d;
    }

    public final static class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 0x7f06006b;
        public static int compat_button_inset_vertical_material = 0x7f06006c;
        public static int compat_button_padding_horizontal_material = 0x7f06006d;
        public static int compat_button_padding_vertical_material = 0x7f06006e;
        public static int compat_control_corner_material = 0x7f06006f;
        public static int compat_notification_large_icon_max_height = 0x7f060070;
        public static int compat_notification_large_icon_max_width = 0x7f060071;
        public static int notification_action_icon_size = 0x7f06007b;
        public static int notification_action_text_size = 0x7f06007c;
        public static int notification_big_circle_margin = 0x7f06007d;
        public static int notification_content_margin_start = 0x7f06007e;
        public static int notification_large_icon_height = 0x7f06007f;
        public static int notification_large_icon_width = 0x7f060080;
        public static int notification_main_column_padding_top = 0x7f060081;
        public static int notification_media_narrow_margin = 0x7f060082;
        public static int notification_right_icon_size = 0x7f060083;
        public static int notification_right_side_padding_top = 0x7f060084;
        public static int notification_small_icon_background_padding = 0x7f060085;
        public static int notification_small_icon_size_as_large = 0x7f060086;
        public static int notification_subtext_size = 0x7f060087;
        public static int notification_top_pad = 0x7f060088;
        public static int notification_top_pad_large_text = 0x7f060089;
    }

    public final static class drawable {
        private drawable() {}

        public static int notification_action_background = 0x7f070091;
        public static int notification_bg = 0x7f070092;
        public static int notification_bg_low = 0x7f070093;
        public static int notification_bg_low_normal = 0x7f070094;
        public static int notification_bg_low_pressed = 0x7f070095;
        public static int notification_bg_normal = 0x7f070096;
        public static int notification_bg_normal_pressed = 0x7f070097;
        public static int notification_icon_background = 0x7f070098;
        public static int notification_template_icon_bg = 0x7f07009a;
        public static int notification_template_icon_low_bg = 0x7f07009b;
        public static int notification_tile_bg = 0x7f07009c;
        public static int notify_panel_notification_icon_bg = 0x7f07009d;
    }

    public final static class id {
        private id() {}

        public static int action_container = 0x7f08002f;
        public static int action_divider = 0x7f080031;
        public static int action_image = 0x7f080032;
        public static int action_text = 0x7f080038;
        public static int actions = 0x7f080039;
        public static int async = 0x7f080041;
        public static int blocking = 0x7f080045;
        public static int chronometer = 0x7f08005a;
        public static int forever = 0x7f08007d;
        public static int icon = 0x7f080083;
        public static int icon_group = 0x7f080084;
        public static int info = 0x7f080088;
        public static int italic = 0x7f08008b;
        public static int line1 = 0x7f080090;
        public static int line3 = 0x7f080091;
        public static int normal = 0x7f08009b;
        public static int notification_background = 0x7f08009c;
        public static int notification_main_column = 0x7f08009d;
        public static int notification_main_column_container = 0x7f08009e;
        public static int right_icon = 0x7f0800ab;
        public static int right_side = 0x7f0800ac;
        public static int tag_transition_group = 0x7f0800d7;
        public static int tag_unhandled_key_event_manager = 0x7f0800d8;
        public static int tag_unhandled_key_listeners = 0x7f0800d9;
        public static int text = 0x7f0800db;
        public static int text2 = 0x7f0800dc;
        public static int time = 0x7f0800e2;
        public static int title = 0x7f0800e3;
    }

    public final static class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 0x7f090006;
    }

    public final static class layout {
        private layout() {}

        public static int notification_action = 0x7f0b0031;
        public static int notification_action_tombstone = 0x7f0b0032;
        public static int notification_template_custom_big = 0x7f0b0039;
        public static int notification_template_icon_group = 0x7f0b003a;
        public static int notification_template_part_chronometer = 0x7f0b003e;
        public static int notification_template_part_time = 0x7f0b003f;
    }

    public final static class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 0x7f0e006a;
    }

    public final static class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 0x7f0f00fd;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0f00fe;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f0100;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0f0103;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0f0105;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0f0176;
        public static int Widget_Compat_NotificationActionText = 0x7f0f0177;
    }

    public final static class styleable {
        private styleable() {}

        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;

        public static int[] ColorStateListItem = {
            0x010101a5,
            0x0101031f,
            0x01010647,
            0x7f030029,
            0x7f0300be
        };
        public static int[] FontFamily = {
            0x7f0300a1,
            0x7f0300a2,
            0x7f0300a3,
            0x7f0300a4,
            0x7f0300a5,
            0x7f0300a6,
            0x7f0300a7,
            0x7f0300a8
        };
        public static int[] FontFamilyFont = {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f03009f,
            0x7f0300a9,
            0x7f0300aa,
            0x7f0300ab,
            0x7f030140
        };
        public static int[] GradientColor = {
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513
        };
        public static int[] GradientColorItem = {
            0x010101a5,
            0x01010514
        };
    }
}
