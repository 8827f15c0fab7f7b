package com.sohu.news.advertisement;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int video_tab_ad_text=0x7f040000;
        public static final int video_tab_ad_text_bg=0x7f040001;
        public static final int video_tab_banner_ad_alttext_night=0x7f040002;
        public static final int video_tab_banner_ad_bg=0x7f040003;
        public static final int video_tab_banner_ad_titletext_night=0x7f040004;
        public static final int video_tab_downloadtext_night=0x7f040005;
        public static final int video_tab_image_frame_color=0x7f040006;
    }
    public static final class dimen {
        public static final int banner_padding=0x7f050000;
        public static final int select_item_horizontal_height=0x7f050001;
        public static final int select_item_horizontal_margin=0x7f050002;
        public static final int select_item_horizontal_width=0x7f050003;
        public static final int select_item_vertical_height=0x7f050004;
        public static final int select_item_vertical_margin=0x7f050005;
        public static final int select_item_vertical_width=0x7f050006;
    }
    public static final class drawable {
        public static final int bg_line=0x7f020000;
        public static final int button_download_round=0x7f020001;
        public static final int button_download_round_night=0x7f020002;
        public static final int icon_v3=0x7f020003;
        public static final int round_select_skip_ad=0x7f020004;
    }
    public static final class id {
        public static final int banner_ad_alttext=0x7f070008;
        public static final int banner_ad_text=0x7f070006;
        public static final int banner_ad_titletext=0x7f070007;
        public static final int banner_content=0x7f070001;
        public static final int banner_download_bt=0x7f070009;
        public static final int banner_iv=0x7f070004;
        public static final int banner_iv_frame=0x7f070003;
        public static final int banner_iv_night=0x7f070005;
        public static final int banner_rl=0x7f070002;
        public static final int banner_root=0x7f070000;
    }
    public static final class layout {
        public static final int view_banner_download=0x7f030000;
        public static final int view_banner_pic=0x7f030001;
        public static final int view_banner_pic_text=0x7f030002;
    }
    public static final class string {
        public static final int ad_text=0x7f060000;
        public static final int app_name=0x7f060001;
    }
}
