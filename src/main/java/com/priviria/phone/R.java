package com.priviria.phone;

public final class R {
    private R() {}

    public static final class anim {
        public static int item_fade_in = 2130771997;
        public static int layout_anim_list = 2130771998;
        public static int slide_in_left = 2130772014;
        public static int slide_in_right = 2130772015;
        public static int slide_out_left = 2130772016;
        public static int slide_out_right = 2130772017;

        private anim() {}
    }

    public static final class color {
        public static int bg = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int brand_grad_end = 2131034148;
        public static int brand_grad_start = 2131034149;
        public static int brand_light = 2131034150;
        public static int chip_bg = 2131034163;
        public static int danger = 2131034164;
        public static int divider = 2131034207;
        public static int float_bg = 2131034210;
        public static int float_red = 2131034211;
        public static int float_red_sub = 2131034212;
        public static int float_stroke = 2131034213;
        public static int float_text = 2131034214;
        public static int float_text_sub = 2131034215;
        public static int hr_chart_grid = 2131034220;
        public static int hr_red = 2131034221;
        public static int hr_red_dark = 2131034222;
        public static int hr_red_light = 2131034223;
        public static int ic_launcher_bg = 2131034224;
        public static int status_green_bg = 2131034892;
        public static int status_green_stroke = 2131034893;
        public static int success = 2131034894;
        public static int surface = 2131034895;
        public static int surface_alt = 2131034896;
        public static int text_main = 2131034903;
        public static int text_sub = 2131034904;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bar = 2131165305;
        public static int bg_chip = 2131165306;
        public static int bg_chip_sel = 2131165307;
        public static int bg_deco_circle = 2131165308;
        public static int bg_dot = 2131165309;
        public static int bg_edit = 2131165310;
        public static int bg_float = 2131165311;
        public static int bg_glass = 2131165312;
        public static int bg_group = 2131165313;
        public static int bg_group_sel = 2131165314;
        public static int bg_hub = 2131165315;
        public static int bg_search = 2131165316;
        public static int bg_status_hint = 2131165317;
        public static int bg_step_circle = 2131165318;
        public static int bg_thumb = 2131165319;
        public static int gradient_header = 2131165333;
        public static int gradient_hr = 2131165334;
        public static int ic_close = 2131165338;
        public static int ic_heart = 2131165339;
        public static int ic_launcher_bg = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
        public static int ic_plus = 2131165350;
        public static int ic_stat_heart = 2131165352;
        public static int seg_bg = 2131165424;

        private drawable() {}
    }

    public static final class id {
        public static int answerInfo = 2131230794;
        public static int answerModeHint = 2131230795;
        public static int appIcon = 2131230796;
        public static int appName = 2131230797;
        public static int appPkg = 2131230798;
        public static int btnBack = 2131230813;
        public static int btnCancel = 2131230814;
        public static int btnClose = 2131230815;
        public static int btnCollapse = 2131230816;
        public static int btnConfirm = 2131230817;
        public static int btnDel = 2131230818;
        public static int btnDelete = 2131230819;
        public static int btnFloatLarge = 2131230820;
        public static int btnFloatSmall = 2131230821;
        public static int btnGroupSel = 2131230822;
        public static int btnGroupSettings = 2131230823;
        public static int btnImport = 2131230824;
        public static int btnImportTxt = 2131230825;
        public static int btnMinus = 2131230826;
        public static int btnParse = 2131230827;
        public static int btnPlus = 2131230828;
        public static int btnReset = 2131230829;
        public static int btnSave = 2131230830;
        public static int btnScan = 2131230831;
        public static int btnSelCancel = 2131230832;
        public static int btnSelDelete = 2131230833;
        public static int btnSelSend = 2131230834;
        public static int btnSend = 2131230835;
        public static int btnSettings = 2131230836;
        public static int btnShoot = 2131230837;
        public static int btnStop = 2131230838;
        public static int btnSyncFrom = 2131230839;
        public static int btnSyncTo = 2131230840;
        public static int btnUseNormal = 2131230841;
        public static int cameraDot = 2131230843;
        public static int cameraMode = 2131230844;
        public static int cameraPreview = 2131230845;
        public static int cameraStatus = 2131230846;
        public static int cardAnswer = 2131230848;
        public static int cardCamera = 2131230849;
        public static int cardCheckUpdate = 2131230850;
        public static int cardDebug = 2131230851;
        public static int cardDouyin = 2131230852;
        public static int cardHeartRate = 2131230853;
        public static int cardHub = 2131230854;
        public static int cardImage = 2131230855;
        public static int cardNinebot = 2131230856;
        public static int cardNote = 2131230857;
        public static int cardOpenWear = 2131230858;
        public static int cardScreenControl = 2131230859;
        public static int cardTranslate = 2131230860;
        public static int check = 2131230868;
        public static int chip = 2131230871;
        public static int count = 2131230887;
        public static int cvHint = 2131230893;
        public static int cvImage = 2131230894;
        public static int cvQuality = 2131230895;
        public static int cvQualityText = 2131230896;
        public static int cvSize = 2131230897;
        public static int deviceList = 2131230909;
        public static int dictInfo = 2131230911;
        public static int emoji = 2131230932;
        public static int emptyTitle = 2131230933;
        public static int emptyView = 2131230934;
        public static int etContent = 2131230939;
        public static int etImageName = 2131230940;
        public static int etKeyword = 2131230941;
        public static int etName = 2131230942;
        public static int etNovelTitle = 2131230943;
        public static int etSearch = 2131230944;
        public static int etTitle = 2131230945;
        public static int fabNew = 2131230949;
        public static int floatBpm = 2131230962;
        public static int floatChart = 2131230963;
        public static int floatClose = 2131230964;
        public static int floatHeart = 2131230965;
        public static int gestureList = 2131230970;
        public static int groupArrow = 2131230976;
        public static int groupCount = 2131230977;
        public static int groupName = 2131230978;
        public static int handle = 2131230981;
        public static int headerText = 2131230982;
        public static int heroHeart = 2131230984;
        public static int hrLine = 2131230989;
        public static int image = 2131230995;
        public static int imgHint = 2131230996;
        public static int masterCard = 2131231018;
        public static int masterHint = 2131231019;
        public static int name = 2131231076;
        public static int nameList = 2131231077;
        public static int nameScroll = 2131231078;
        public static int ninebotLabel = 2131231087;
        public static int ninebotStatus = 2131231088;
        public static int normalPanel = 2131231092;
        public static int novelPanel = 2131231096;
        public static int permBt = 2131231126;
        public static int permNoti = 2131231127;
        public static int permRow = 2131231128;
        public static int rbNormal = 2131231137;
        public static int rbNovel = 2131231138;
        public static int recycler = 2131231140;
        public static int rgMode = 2131231143;
        public static int rowEntries = 2131231149;
        public static int sayingText = 2131231154;
        public static int screenControlHint = 2131231157;
        public static int seekKb = 2131231173;
        public static int segAnsPhone = 2131231174;
        public static int segAnsWatch = 2131231175;
        public static int segAnswer = 2131231176;
        public static int segCloud = 2131231177;
        public static int segLocal = 2131231178;
        public static int segTranslate = 2131231179;
        public static int segWatch = 2131231180;
        public static int selBar = 2131231181;
        public static int selText = 2131231182;
        public static int settingsBack = 2131231186;
        public static int settingsContent = 2131231187;
        public static int statusCard = 2131231216;
        public static int statusDot = 2131231217;
        public static int statusText = 2131231218;
        public static int sub = 2131231221;
        public static int switchMaster = 2131231224;
        public static int switchNinebot = 2131231225;
        public static int switchNinebotSim = 2131231226;
        public static int thumb = 2131231257;
        public static int toolbar = 2131231263;
        public static int transModeHint = 2131231267;
        public static int tvBpm = 2131231276;
        public static int tvChapterInfo = 2131231277;
        public static int tvEmpty = 2131231278;
        public static int tvFileInfo = 2131231279;
        public static int tvKbText = 2131231280;
        public static int tvNovelError = 2131231281;
        public static int tvParts = 2131231282;
        public static int tvPartsHint = 2131231283;
        public static int tvStatus = 2131231284;
        public static int tvSuggest = 2131231285;

        private id() {}
    }

    public static final class layout {
        public static int activity_app_picker = 2131427356;
        public static int activity_camera_preview = 2131427357;
        public static int activity_detail = 2131427358;
        public static int activity_edit = 2131427359;
        public static int activity_heart_rate = 2131427360;
        public static int activity_hub = 2131427361;
        public static int activity_list = 2131427362;
        public static int activity_main = 2131427363;
        public static int activity_screen_share = 2131427364;
        public static int activity_settings = 2131427365;
        public static int activity_txt_import = 2131427366;
        public static int category_item = 2131427367;
        public static int chip_cat = 2131427368;
        public static int dialog_compress = 2131427385;
        public static int float_hr_large = 2131427386;
        public static int float_hr_small = 2131427387;
        public static int item_app_picker = 2131427388;
        public static int list_add_cat = 2131427389;
        public static int list_group = 2131427390;
        public static int list_header = 2131427391;
        public static int list_item = 2131427392;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_desc = 2131689499;
        public static int add_image = 2131689500;
        public static int app_name = 2131689502;
        public static int connected = 2131689514;
        public static int delete = 2131689515;
        public static int disconnected = 2131689516;
        public static int float_close = 2131689522;
        public static int float_large = 2131689523;
        public static int float_noti_channel = 2131689524;
        public static int float_noti_text = 2131689525;
        public static int float_noti_title = 2131689526;
        public static int float_open_failed = 2131689527;
        public static int float_small = 2131689528;
        public static int images = 2131689531;
        public static int new_item = 2131689633;
        public static int new_note = 2131689634;
        public static int notes = 2131689635;
        public static int save = 2131689641;
        public static int send_to_watch = 2131689646;
        public static int sync_from = 2131689650;
        public static int sync_to = 2131689651;
        public static int tagline = 2131689652;
        public static int tap_image = 2131689653;
        public static int tap_to_retry = 2131689654;

        private string() {}
    }

    public static final class style {
        public static int AppBtn = 2131755019;
        public static int AppBtn_Outlined = 2131755020;
        public static int AppBtn_Text = 2131755021;
        public static int SegBtn = 2131755352;
        public static int Theme_PriviRia = 2131755563;
        public static int Theme_PriviRia_Transparent = 2131755564;
        public static int ToolbarStyle = 2131755753;
        public static int ToolbarTitle = 2131755754;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
