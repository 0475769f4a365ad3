package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968679;
        public static final int font = 2130969362;
        public static final int fontProviderAuthority = 2130969364;
        public static final int fontProviderCerts = 2130969365;
        public static final int fontProviderFetchStrategy = 2130969367;
        public static final int fontProviderFetchTimeout = 2130969368;
        public static final int fontProviderPackage = 2130969369;
        public static final int fontProviderQuery = 2130969370;
        public static final int fontStyle = 2130969372;
        public static final int fontVariationSettings = 2130969373;
        public static final int fontWeight = 2130969374;
        public static final int ttcIndex = 2130970343;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100437;
        public static final int notification_icon_bg_color = 2131100438;
        public static final int ripple_material_light = 2131100457;
        public static final int secondary_text_default_material_light = 2131100461;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165317;
        public static final int compat_button_inset_vertical_material = 2131165318;
        public static final int compat_button_padding_horizontal_material = 2131165319;
        public static final int compat_button_padding_vertical_material = 2131165320;
        public static final int compat_control_corner_material = 2131165321;
        public static final int compat_notification_large_icon_max_height = 2131165322;
        public static final int compat_notification_large_icon_max_width = 2131165323;
        public static final int notification_action_icon_size = 2131166093;
        public static final int notification_action_text_size = 2131166094;
        public static final int notification_big_circle_margin = 2131166095;
        public static final int notification_content_margin_start = 2131166096;
        public static final int notification_large_icon_height = 2131166097;
        public static final int notification_large_icon_width = 2131166098;
        public static final int notification_main_column_padding_top = 2131166099;
        public static final int notification_media_narrow_margin = 2131166100;
        public static final int notification_right_icon_size = 2131166101;
        public static final int notification_right_side_padding_top = 2131166102;
        public static final int notification_small_icon_background_padding = 2131166103;
        public static final int notification_small_icon_size_as_large = 2131166104;
        public static final int notification_subtext_size = 2131166105;
        public static final int notification_top_pad = 2131166106;
        public static final int notification_top_pad_large_text = 2131166107;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231158;
        public static final int notification_bg = 2131231159;
        public static final int notification_bg_low = 2131231160;
        public static final int notification_bg_low_normal = 2131231161;
        public static final int notification_bg_low_pressed = 2131231162;
        public static final int notification_bg_normal = 2131231163;
        public static final int notification_bg_normal_pressed = 2131231164;
        public static final int notification_icon_background = 2131231165;
        public static final int notification_template_icon_bg = 2131231167;
        public static final int notification_template_icon_low_bg = 2131231168;
        public static final int notification_tile_bg = 2131231169;
        public static final int notify_panel_notification_icon_bg = 2131231170;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131427396;
        public static final int action_divider = 2131427398;
        public static final int action_image = 2131427399;
        public static final int action_text = 2131427406;
        public static final int actions = 2131427407;
        public static final int async = 2131427450;
        public static final int blocking = 2131427500;
        public static final int chronometer = 2131427643;
        public static final int forever = 2131427895;
        public static final int icon = 2131427948;
        public static final int icon_group = 2131427951;
        public static final int info = 2131427986;
        public static final int italic = 2131428011;
        public static final int line1 = 2131428064;
        public static final int line3 = 2131428065;
        public static final int normal = 2131428247;
        public static final int notification_background = 2131428250;
        public static final int notification_main_column = 2131428260;
        public static final int notification_main_column_container = 2131428261;
        public static final int right_icon = 2131428481;
        public static final int right_side = 2131428482;
        public static final int tag_transition_group = 2131428681;
        public static final int tag_unhandled_key_event_manager = 2131428682;
        public static final int tag_unhandled_key_listeners = 2131428683;
        public static final int text = 2131428695;
        public static final int text2 = 2131428696;
        public static final int time = 2131428736;
        public static final int title = 2131428737;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131492951;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131624112;
        public static final int notification_action_tombstone = 2131624113;
        public static final int notification_template_custom_big = 2131624120;
        public static final int notification_template_icon_group = 2131624121;
        public static final int notification_template_part_chronometer = 2131624125;
        public static final int notification_template_part_time = 2131624126;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2132017866;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2132083400;
        public static final int TextAppearance_Compat_Notification_Info = 2132083401;
        public static final int TextAppearance_Compat_Notification_Line2 = 2132083403;
        public static final int TextAppearance_Compat_Notification_Time = 2132083406;
        public static final int TextAppearance_Compat_Notification_Title = 2132083408;
        public static final int Widget_Compat_NotificationActionContainer = 2132083769;
        public static final int Widget_Compat_NotificationActionText = 2132083770;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;

        static {
            int[] colorStateListItemAttrs = new int[]{16843173, 16843551, 16844359, 2130968679, 2130969486};
            ColorStateListItem = colorStateListItemAttrs;
            FontFamily = new int[]{2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969362, 2130969372, 2130969373, 2130969374, 2130970343};
            GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColorItem = new int[]{16843173, 16844052};
        }

        private styleable() {
        }
    }

}
