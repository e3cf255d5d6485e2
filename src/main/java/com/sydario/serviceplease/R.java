package com.sydario.serviceplease;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int rotate_back=0x7f010000;
        public static final int rotate_to=0x7f010001;
    }
    public static final class array {
        public static final int sound_array=0x7f020000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
    }
    public static final class drawable {
        public static final int bellleft=0x7f040000;
        public static final int bellright=0x7f040001;
        public static final int blue=0x7f040002;
        public static final int grass_green=0x7f040003;
        public static final int ic_launcher=0x7f040004;
        public static final int mellow_blue=0x7f040005;
        public static final int red=0x7f040006;
        public static final int reset=0x7f040007;
        public static final int sunny_yellow=0x7f040008;
        public static final int transparent=0x7f040009;
        public static final int white=0x7f04000a;
    }
    public static final class id {
        public static final int action_bugreport=0x7f050000;
        public static final int action_ringsound=0x7f050001;
        public static final int deviceHeader=0x7f050002;
        public static final int deviceHeaderLayout=0x7f050003;
        public static final int deviceListLayout=0x7f050004;
        public static final int imgBell=0x7f050005;
        public static final int messageTextView=0x7f050006;
        public static final int nameTextBox=0x7f050007;
        public static final int nameTextView=0x7f050008;
        public static final int refreshButton=0x7f050009;
        public static final int searchingSpinner=0x7f05000a;
        public static final int statusLayout=0x7f05000b;
        public static final int statusText=0x7f05000c;
    }
    public static final class layout {
        public static final int activity_main=0x7f060000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class raw {
        public static final int alarm_clock=0x7f080000;
        public static final int evac_alarm=0x7f080001;
        public static final int siren_noise=0x7f080002;
    }
    public static final class string {
        public static final int action_bugreport=0x7f090000;
        public static final int action_holdtoring=0x7f090001;
        public static final int action_ringsound=0x7f090002;
        public static final int action_ringsound_title=0x7f090003;
        public static final int action_settings=0x7f090004;
        public static final int app_name=0x7f090005;
        public static final int bugReportIndicator=0x7f090006;
        public static final int cancel=0x7f090007;
        public static final int ok=0x7f090008;
        public static final int send=0x7f090009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
