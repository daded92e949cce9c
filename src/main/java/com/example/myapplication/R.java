package com.example.myapplication;

/**
 * Resource IDs for colors, drawables, fonts, views, layouts and other resources of the application.
 */
public final class R {


    private R() {}

    public static final class color {
        public static int Wbackj = 2131034112;
        public static int Wgreen = 2131034113;
        public static int black = 2131034147;
        public static int green = 2131034219;
        public static int ic_launcher_background = 2131034222;
        public static int white = 2131034901;

        private color() {}
    }

    public static final class drawable {
        public static int bg_textview = 2131165306;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int logo = 2131165362;

        private drawable() {}
    }

    public static final class font {
        public static int droid = 2131230720;

        private font() {}
    }

    /**
     * Represents the IDs for XML layouts.
     * Each field corresponds to a specific layout.
     */
    public static final class layout {
        public static int activity_main = 2131492892;  // يمثل معرف التخطيط الرئيس
        public static int activity_splash = 2131492893;
        public static int spinner_item = 2131492972;    // يمثل معرف التخطيط لعنصر القائمة المنسدلة

        private layout() {}
    }

    /**
     * IDs for various UI components in the application.
     * Each component has a unique identifier for easy access.
     */
    public static final class id {
        public static int barcodeText = 2131296350;           // يحدد معرف عنصر يعرض معلومات الباركود
        public static int previewView = 2131296634;          // يحدد معرف عنصر يعرض معاينة الكاميرا
        public static int shiftSpinner = 2131296675;        // يحدد معرف عنصر القائمة المنسدلة للشيفت
        public static int checkPeriodSpinner = 2131296376;    // يحدد معرف عنصر القائمة المنسدلة لفترة الفحص
        public static int spinner_text = 2131296691;         // يحدد معرف عنصر النص داخل القائمة المنسدلة
        public static int sendButton = 2131296672;          // يحدد معرف زر الإرسال

        public static int fullNameText = 2131296472;         // يحدد معرف عنصر يعرض الاسم الكامل
        public static int professionText = 2131296635;      // يحدد معرف عنصر يعرض المهنة
        public static int countryText = 2131296400;         // يحدد معرف عنصر يعرض الدولة
        public static int agentText = 2131296330;            // يحدد معرف عنصر يعرض المندوب

        public static int countText = 2131296398;           // يحدد معرف عنصر يعرض معلومات العد

        public static int appInfo = 2131296340;
        public static int appName = 2131296341;
        public static int logoImage = 2131296518;
        public static int mainLayout = 2131296520;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131820664;
        public static int Theme_MyApplication = 2131821173;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
