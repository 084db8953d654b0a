package lantalor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int lantalor_accent = 2131034858;
        public static int lantalor_accent2 = 2131034859;
        public static int lantalor_card = 2131034860;
        public static int lantalor_dark = 2131034861;
        public static int lantalor_input_bg = 2131034862;
        public static int lantalor_muted = 2131034863;
        public static int lantalor_text = 2131034864;
        public static int lantalor_user_bubble = 2131034865;
    }
    public static final class drawable {
        private drawable() {}
        public static int bubble = 2131165313;
        public static int bubble_user = 2131165314;
        public static int chamada_btn_atender = 2131165315;
        public static int chamada_btn_recusar = 2131165316;
        public static int chamada_circle = 2131165317;
        public static int ic_attach = 2131165324;
        public static int ic_cam = 2131165331;
        public static int ic_mic = 2131165338;
        public static int ic_lantalor_foreground = 2131165343;
        public static int ic_send = 2131165345;
        public static int input_bg = 2131165346;
        public static int onb_circulo = 2131165419;
    }
    public static final class id {
        private id() {}
        public static int btn_aceitar_termos = 2131230808;
        public static int btn_atender = 2131230809;
        public static int btn_attach = 2131230810;
        public static int btn_cam = 2131230811;
        public static int btn_comecar = 2131230812;
        public static int btn_mic = 2131230813;
        public static int btn_privacidade_ver = 2131230814;
        public static int btn_recusar = 2131230815;
        public static int btn_recusar_termos = 2131230816;
        public static int btn_send = 2131230817;
        public static int btn_termos_ver = 2131230818;
        public static int chamada_avatar = 2131230828;
        public static int chamada_controles = 2131230829;
        public static int chamada_msg = 2131230830;
        public static int chamada_nome = 2131230831;
        public static int chamada_status = 2131230832;
        public static int chat_list = 2131230833;
        public static int input_text = 2131230933;
        public static int msg_text = 2131230986;
        public static int onb_logo = 2131231027;
        public static int remedio_btn_nao = 2131231065;
        public static int remedio_btn_tomei = 2131231066;
        public static int remedio_btn_voz = 2131231067;
        public static int remedio_painel = 2131231068;
        public static int status_text = 2131231128;
    }
    public static final class layout {
        private layout() {}
        public static int activity_chamada = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_onboarding = 2131427358;
        public static int activity_termos = 2131427359;
        public static int item_message = 2131427378;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class style {
        private style() {}
        public static int Theme_Lantalor = 2131755633;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
