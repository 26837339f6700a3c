package com.taltario.virobaby;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060001;
        public static final int blue=0x7f060003;
        public static final int deep_blue=0x7f060004;
        public static final int deep_red=0x7f060006;
        public static final int deep_yellow=0x7f060007;
        public static final int red=0x7f060005;
        public static final int tollbar_text_color=0x7f060009;
        public static final int weak_yellow=0x7f060008;
        public static final int white=0x7f060000;
        public static final int yellow=0x7f060002;
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int facebook_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int pa_noti_android=0x7f020004;
    }
    public static final class id {
        public static final int LinearLayout2=0x7f080002;
        public static final int cpPreview=0x7f080009;
        public static final int mBtnBack=0x7f080006;
        public static final int mBtnGo=0x7f080007;
        public static final int mBtnRefresh=0x7f08000a;
        public static final int mEditPath=0x7f080005;
        public static final int mLayoutPathBar=0x7f080003;
        public static final int mTxtPath=0x7f080004;
        public static final int mWebView=0x7f080008;
        public static final int main_layout=0x7f080000;
        public static final int remoteview_layout=0x7f080001;
    }
    public static final class layout {
        public static final int layout_main=0x7f030000;
        public static final int main=0x7f030001;
        public static final int relative=0x7f030002;
    }
    public static final class raw {
        public static final int busy_tone=0x7f040000;
        public static final int call_hangup=0x7f040001;
        public static final int call_incoming=0x7f040002;
        public static final int call_outgoing=0x7f040003;
        public static final int camera_shutter=0x7f040004;
        public static final int dialpad_click=0x7f040005;
        public static final int login=0x7f040006;
        public static final int logout=0x7f040007;
        public static final int music_btn=0x7f040008;
        public static final int notification=0x7f040009;
        public static final int wheel=0x7f04000a;
    }
    public static final class string {
        public static final int already_registered=0x7f050003;
        public static final int app_name=0x7f050001;
        public static final int error_config=0x7f050002;
        public static final int gcm_deleted=0x7f050009;
        public static final int gcm_error=0x7f050007;
        public static final int gcm_message=0x7f050006;
        public static final int gcm_recoverable_error=0x7f050008;
        public static final int gcm_registered=0x7f050004;
        public static final int gcm_unregistered=0x7f050005;
        public static final int hello=0x7f050000;
        public static final int options_clear=0x7f050011;
        public static final int options_exit=0x7f050012;
        public static final int options_register=0x7f05000f;
        public static final int options_unregister=0x7f050010;
        public static final int rating_btn_later=0x7f050016;
        public static final int rating_btn_no=0x7f050017;
        public static final int rating_btn_now=0x7f050015;
        public static final int rating_dialog_message=0x7f050014;
        public static final int rating_dialog_title=0x7f050013;
        public static final int server_register_error=0x7f05000d;
        public static final int server_registered=0x7f05000b;
        public static final int server_registering=0x7f05000a;
        public static final int server_unregister_error=0x7f05000e;
        public static final int server_unregistered=0x7f05000c;
    }
    public static final class style {
        public static final int DialNum=0x7f070009;
        public static final int DialerBottom=0x7f07000a;
        public static final int IncomingCallID=0x7f070002;
        public static final int OutgoingCallID=0x7f070003;
        public static final int QuickGuide=0x7f07000d;
        public static final int Theme_NoBackground=0x7f070000;
        public static final int Theme_NoTitle=0x7f070001;
        public static final int audioSessionBtnText=0x7f070007;
        public static final int callingText=0x7f070004;
        public static final int contactName=0x7f07000b;
        public static final int contactQT=0x7f07000c;
        public static final int dialerBtnText=0x7f070008;
        public static final int endcallHint=0x7f070006;
        public static final int swapCameraHint=0x7f070005;
    }
}
