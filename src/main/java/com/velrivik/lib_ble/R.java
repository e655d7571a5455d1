package com.velrivik.lib_ble;

/**
 * aapt (Android Asset Packaging Tool) 是一个在构建目录中产生R.java的工具。相应的类包含定义了应用程序的资源ID的常量
 */
public final class R {

    private R() {
    }

    public static final class attr {
        public static final int ProgressColor = 0x7f02000b;
        public static final int Batterybackground = 0x7f020000;
        public static final int Batterymax = 0x7f020001;
        public static final int Batteryprogress = 0x7f020002;
        public static final int max = 0x7f020125;
        public static final int textColor = 0x7f0201a0;
        public static final int style = 0x7f020187;
        public static final int roundColor = 0x7f02016d;
        public static final int roundWidth = 0x7f020170;
        public static final int roundProgressColor = 0x7f02016f;
        public static final int textIsDisplayable = 0x7f0201a3;
        public static final int progress = 0x7f02015f;
        public static final int textSize = 0x7f0201a4;
        public static final int Content = 0x7f020003;
        public static final int Linebackground = 0x7f020006;
        public static final int LineProgressColor = 0x7f020005;
        public static final int Linemax = 0x7f020007;
        public static final int LinetextColor = 0x7f020008;
        public static final int LinetextSize = 0x7f02000a;
        public static final int LinetextIsDisplayable = 0x7f020009;
        public static final int Text = 0x7f02000c;
        public static final int DialViewbackground = 0x7f020004;

        private attr() {
        }
    }

    public static final class string {
        public static final int cell = 0x7f0b0055;
        public static final int LV = 0x7f0b0015;
        public static final int LTC = 0x7f0b0013;
        public static final int LTD = 0x7f0b0014;
        public static final int HV = 0x7f0b000b;
        public static final int HTC = 0x7f0b0009;
        public static final int HTD = 0x7f0b000a;
        public static final int OCC = 0x7f0b001a;
        public static final int OCD = 0x7f0b001b;

        private string() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f06005d;

        private drawable() {
        }
    }

    public static final class id {
        public static final int STROKE = 0x7f070015;
        public static final int FILL = 0x7f070002;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] Battery = {0x7f020000, 0x7f020001, 0x7f020002, 0x7f02000b};
        public static final int Battery_Batterybackground = 0;
        public static final int Battery_Batterymax = 1;
        public static final int Battery_Batteryprogress = 2;
        public static final int Battery_ProgressColor = 3;
        public static final int[] DialView = {0x7f020004};
        public static final int DialView_DialViewbackground = 0;
        public static final int[] RoundProgressBar = {0x7f020125,
                0x7f02016d, 0x7f02016f, 0x7f020170, 0x7f020187, 0x7f0201a0,
                0x7f0201a3, 0x7f0201a4};
        public static final int RoundProgressBar_max = 0;
        public static final int RoundProgressBar_roundColor = 1;
        public static final int RoundProgressBar_roundProgressColor = 2;
        public static final int RoundProgressBar_roundWidth = 3;
        public static final int RoundProgressBar_style = 4;
        public static final int RoundProgressBar_textColor = 5;
        public static final int RoundProgressBar_textIsDisplayable = 6;
        public static final int RoundProgressBar_textSize = 7;
        public static final int[] Thermometer = {0x7f020003,
                0x7f020005, 0x7f020006, 0x7f020007, 0x7f020008, 0x7f020009,
                0x7f02000a, 0x7f02000c, 0x7f02015f};
        public static final int Thermometer_Content = 0;
        public static final int Thermometer_LineProgressColor = 1;
        public static final int Thermometer_Linebackground = 2;
        public static final int Thermometer_Linemax = 3;
        public static final int Thermometer_LinetextColor = 4;
        public static final int Thermometer_LinetextIsDisplayable = 5;
        public static final int Thermometer_LinetextSize = 6;
        public static final int Thermometer_Text = 7;
        public static final int Thermometer_progress = 8;

        private styleable() {
        }
    }
}
