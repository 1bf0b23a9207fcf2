package com.privotix.unityplugin;

public final class R {

	private R() {
		
	}

	public static final class anim {
		
		private anim() {
		}
		public static int fade_in = 0x7f010030;
		public static int fade_out = 0x7f010031;
		public static int fade_out_long = 0x7f010032;
		public static int position_animation = 0x7f01003b;
	}

	public static final class bool {
		
		private bool() {
		}
		public static int show_splash = 0x7f050006;
	}

	public static final class color {
		
		private color() {
		}
		public static int colorAccent = 0x7f060072;
		public static int colorBlack = 0x7f060073;
		public static int colorPrimary = 0x7f060074;
		public static int colorPrimaryDark = 0x7f060075;
		public static int colorText = 0x7f060076;
		public static int colorWhite = 0x7f060077;
		public static int color_dialog_content = 0x7f060078;
		public static int color_dialog_content_prompt = 0x7f060079;
		public static int color_dialog_gray = 0x7f06007a;
		public static int color_dialog_title = 0x7f06007b;
		public static int color_type_help = 0x7f06007c;
		public static int color_type_info = 0x7f06007d;
		public static int color_type_success = 0x7f06007e;
		public static int color_type_warning = 0x7f06007f;
		public static int color_type_wrong = 0x7f060080;
	}

	public static final class dimen {
		
		private dimen() {
		}
		public static int activity_horizontal_margin = 0x7f070052;
		public static int activity_vertical_margin = 0x7f070053;
	}

	public static final class drawable {
		
		private drawable() {
		}
		public static int blackgrad = 0x7f0801a1;
		public static int blackscreen = 0x7f0801a2;
		public static int dialog_bg = 0x7f0801db;
		public static int label_black = 0x7f080208;
		public static int loadingpic00 = 0x7f080209;
		public static int loadingpic01 = 0x7f08020a;
		public static int loadingpic02 = 0x7f08020b;
		public static int loadingpic03 = 0x7f08020c;
		public static int loadingpic04 = 0x7f08020d;
		public static int loadingpic05 = 0x7f08020e;
		public static int loadingpic_dot = 0x7f08020f;
		public static int logo = 0x7f080210;
		public static int mainbg = 0x7f080219;
		public static int progressbar = 0x7f0802d8;
		public static int progressbg = 0x7f0802d9;
		public static int progressfront = 0x7f0802da;
		public static int progressshadow = 0x7f0802db;
		public static int sel_btn = 0x7f0802dd;
		public static int sel_btn_help = 0x7f0802de;
		public static int sel_btn_info = 0x7f0802df;
		public static int sel_btn_success = 0x7f0802e0;
		public static int sel_btn_warning = 0x7f0802e1;
		public static int sel_btn_wrong = 0x7f0802e2;
		public static int sel_def_gray = 0x7f0802e3;
		public static int sel_def_gray_left = 0x7f0802e4;
		public static int sel_def_gray_right = 0x7f0802e5;
		public static int shape_corners_bottom = 0x7f0802e6;
		public static int shape_corners_bottom_normal = 0x7f0802e7;
		public static int shape_left_bottom = 0x7f0802e8;
		public static int shape_left_bottom_normal = 0x7f0802e9;
		public static int shape_right_bottom = 0x7f0802ea;
		public static int shape_right_bottom_normal = 0x7f0802eb;
		public static int shape_top = 0x7f0802ec;
		public static int slogo = 0x7f0802ed;
	}

	public static final class id {
		
		private id() {
		}
		public static int bg = 0x7f0902dd;
		public static int bg2 = 0x7f0902de;
		public static int btnPositive = 0x7f0902ec;
		public static int extrator_parent = 0x7f090375;
		public static int imageView = 0x7f0903a3;
		public static int llBtnGroup = 0x7f0903bb;
		public static int llTop = 0x7f0903bc;
		public static int loading = 0x7f0903bd;
		public static int logoIv = 0x7f0903be;
		public static int my_relative_layout_id = 0x7f0904b4;
		public static int progress_bar = 0x7f0904eb;
		public static int progress_number_label = 0x7f0904ee;
		public static int topLayout = 0x7f090571;
		public static int tvContent = 0x7f09057c;
		public static int tvTitle = 0x7f09057d;
	}

	public static final class layout {
		
		private layout() {
		}
		public static int extrat_screen = 0x7f0c013e;
		public static int layout_promptdialog = 0x7f0c0153;
		public static int splash_screen = 0x7f0c01c9;
	}

	public static final class mipmap {
		
		private mipmap() {
		}
		public static int ic_help = 0x7f0e0001;
		public static int ic_info = 0x7f0e0002;
		public static int ic_success = 0x7f0e0004;
		public static int ic_wrong = 0x7f0e0005;
		public static int icon_warning = 0x7f0e0006;
	}

	public static final class string {
		
		private string() {
		}
		public static int SpaceTips = 0x7f110014;
		public static int action_settings = 0x7f110037;
		public static int button_ok = 0x7f110163;
		public static int desc_img = 0x7f11019c;
		public static int loading = 0x7f1101df;
		public static int loading_up = 0x7f1101e0;
		public static int loading_up2 = 0x7f1101e1;
		public static int percent = 0x7f110265;
		public static int resource_unpack_finished_push = 0x7f11026a;
	}

	public static final class style {
		
		private style() {
		}
		public static int color_dialog = 0x7f120452;
	}
}
