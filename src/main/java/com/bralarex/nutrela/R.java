package com.bralarex.nutrela;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_images_absent = 0x7f070079;

        public static int assets_images_app_logo = 0x7f07007a;

        public static int assets_images_attendance = 0x7f07007b;

        public static int assets_images_bal = 0x7f07007c;

        public static int assets_images_bharuwa = 0x7f07007d;

        public static int assets_images_empty_list = 0x7f07007e;

        public static int assets_images_patanjali = 0x7f07007f;

        public static int assets_images_ramdev = 0x7f070080;

        public static int assets_images_retailer = 0x7f070081;

        public static int assets_images_route = 0x7f070082;

        public static int assets_images_supplier = 0x7f070083;

        public static int assets_images_working_with = 0x7f070084;

        public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0700fa;

        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0700fb;

        public static int node_modules_reactnativecalendars_src_img_down = 0x7f0700fc;

        public static int node_modules_reactnativecalendars_src_img_up = 0x7f0700fd;

        public static int node_modules_reactnativeelementdropdown_src_assets_close = 0x7f0700fe;

        public static int node_modules_reactnativeelementdropdown_src_assets_down = 0x7f0700ff;

        public static int node_modules_reactnativepaper_src_assets_backchevron = 0x7f070100;

        public static int node_modules_reactnativeselectmultiple_images_iconcheckbox = 0x7f070101;

        public static int node_modules_reactnativeselectmultiple_images_iconcheckboxchecked = 0x7f070102;

        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f070103;

        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f070104;

        public static int rn_edit_text_material = 0x7f070113;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f09003b;

        public static int react_native_inspector_proxy_port = 0x7f09003c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int CODE_PUSH_APK_BUILD_TIME = 0x7f0f0000;

        public static int CodePushDeploymentKey = 0x7f0f0001;

        public static int app_name = 0x7f0f0020;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f10000d;
    }

}
