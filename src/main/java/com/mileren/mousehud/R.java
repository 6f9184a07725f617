package com.mileren.mousehud;

public final class R {
    public static final class attr {
        public static final int exampleColor = 0x7f010002;
        public static final int exampleDimension = 0x7f010001;
        public static final int exampleDrawable = 0x7f010003;
        public static final int exampleString = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay = 0x7f060000;
    }
    public static final class drawable {
        public static final int back1 = 0x7f020000;
        public static final int back2 = 0x7f020001;
        public static final int background = 0x7f020002;
        public static final int bar = 0x7f020003;
        public static final int book = 0x7f020004;
        public static final int button1_bar = 0x7f020005;
        public static final int button_bar = 0x7f020006;
        public static final int connect_mouse = 0x7f020007;
        public static final int dpi1 = 0x7f020008;
        public static final int dpi2 = 0x7f020009;
        public static final int dpi3 = 0x7f02000a;
        public static final int dpi4 = 0x7f02000b;
        public static final int dpi_bar_b = 0x7f02000c;
        public static final int dpi_bar_b1 = 0x7f02000d;
        public static final int dpi_bar_f = 0x7f02000e;
        public static final int dpi_bar_f1 = 0x7f02000f;
        public static final int grid1 = 0x7f020010;
        public static final int grid2 = 0x7f020011;
        public static final int header = 0x7f020012;
        public static final int ic_launcher = 0x7f020013;
        public static final int link_1 = 0x7f020014;
        public static final int link_2 = 0x7f020015;
        public static final int logo_bg = 0x7f020016;
        public static final int model_905 = 0x7f020017;
        public static final int next1 = 0x7f020018;
        public static final int next2 = 0x7f020019;
        public static final int phon2egui4 = 0x7f02001a;
        public static final int phonegui1 = 0x7f02001b;
        public static final int phonegui2 = 0x7f02001c;
        public static final int pre1 = 0x7f02001d;
        public static final int pre2 = 0x7f02001e;
        public static final int profile_bar = 0x7f02001f;
        public static final int quit1 = 0x7f020020;
        public static final int quit2 = 0x7f020021;
        public static final int returns = 0x7f020022;
        public static final int set_btn_1 = 0x7f020023;
        public static final int set_btn_2 = 0x7f020024;
        public static final int set_btn_a1 = 0x7f020025;
        public static final int set_btn_a2 = 0x7f020026;
        public static final int vk1_1 = 0x7f020027;
        public static final int vk1_2 = 0x7f020028;
        public static final int vk2_1 = 0x7f020029;
        public static final int vk2_2 = 0x7f02002a;
        public static final int vk3_1 = 0x7f02002b;
        public static final int vk3_2 = 0x7f02002c;
        public static final int vk_btn1 = 0x7f02002d;
        public static final int vk_btn11 = 0x7f02002e;
        public static final int vk_btn12 = 0x7f02002f;
        public static final int vk_btn13 = 0x7f020030;
        public static final int vk_btn1a = 0x7f020031;
        public static final int vk_btn2 = 0x7f020032;
        public static final int vk_btn21 = 0x7f020033;
        public static final int vk_btn22 = 0x7f020034;
        public static final int vk_btn23 = 0x7f020035;
        public static final int vk_btn2a = 0x7f020036;
    }
    public static final class id {
        public static final int LLDpiYLine = 0x7f080010;
        public static final int buttonLayout = 0x7f080005;
        public static final int buttonLayout2 = 0x7f080004;
        public static final int dpi1_button = 0x7f080014;
        public static final int dpi2_button = 0x7f080015;
        public static final int dpi3_button = 0x7f080016;
        public static final int dpi4_button = 0x7f080017;
        public static final int fullscreen_content_controls = 0x7f080006;
        public static final int fullscreen_content_controls2 = 0x7f080003;
        public static final int fullscreen_content_controls3 = 0x7f080002;
        public static final int imageButton = 0x7f08001a;
        public static final int itemLL = 0x7f080000;
        public static final int linearLayout = 0x7f08000a;
        public static final int link_button = 0x7f080008;
        public static final int link_view = 0x7f080007;
        public static final int obj_layout = 0x7f080018;
        public static final int panel_set = 0x7f080019;
        public static final int seekBarColumn = 0x7f080020;
        public static final int seekBarRow = 0x7f08001d;
        public static final int seekBarX = 0x7f08000e;
        public static final int seekBarY = 0x7f080012;
        public static final int set_view = 0x7f080009;
        public static final int textColumnText = 0x7f08001f;
        public static final int textColumnValue = 0x7f080021;
        public static final int textDpiX = 0x7f08000d;
        public static final int textDpiXValue = 0x7f08000f;
        public static final int textDpiY = 0x7f080011;
        public static final int textDpiYValue = 0x7f080013;
        public static final int textGridText = 0x7f08001b;
        public static final int textRowText = 0x7f08001c;
        public static final int textRowValue = 0x7f08001e;
        public static final int textView = 0x7f080001;
        public static final int textView1 = 0x7f080022;
        public static final int textView2 = 0x7f080023;
        public static final int textViewDpi = 0x7f08000b;
        public static final int toggleY = 0x7f08000c;
    }
    public static final class layout {
        public static final int button_list_item = 0x7f030000;
        public static final int fullscreen = 0x7f030001;
        public static final int mylistview = 0x7f030002;
    }
    public static final class raw {
        public static final int bulitin = 0x7f040000;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int dummy_button = 0x7f070001;
        public static final int dummy_content = 0x7f070002;
    }
    public static final class style {
        public static final int AboutDialog = 0x7f050002;
        public static final int AppTheme = 0x7f050003;
        public static final int ButtonBar = 0x7f050004;
        public static final int ButtonBarButton = 0x7f050005;
        public static final int FullscreenActionBarStyle = 0x7f050000;
        public static final int FullscreenTheme = 0x7f050001;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {};
        public static final int ButtonListView_exampleColor = 2;
        public static final int ButtonListView_exampleDimension = 1;
        public static final int ButtonListView_exampleDrawable = 3;
        public static final int ButtonListView_exampleString = 0;
        public static final int[] ButtonListView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003 };
     }
}
