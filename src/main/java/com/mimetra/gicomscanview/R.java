package com.mimetra.gicomscanview;

public final class R {
	public static final class string {
		public static final int app_name = 0x7f080005;
		public static final int hello_world = 0x7f080021;
		public static final int version_name = 0x7f080057;
	}

	public static final class raw {
		public static final int beep = 0x7f050004;
	}

	public static final class drawable {
		public static final int findercross = 0x7f020042;
		public static final int ic_launcher = 0x7f02005d;
		public static final int scan_border = 0x7f02009b;
		public static final int scan_line = 0x7f02009d;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000;
	}

}
