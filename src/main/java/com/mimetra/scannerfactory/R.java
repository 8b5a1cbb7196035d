package com.mimetra.scannerfactory;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837597;
	}

	public static final class string {
		public static final int app_barscanner_name = 2131230723;
	}

	public static final class raw {
		public static final int msg = 2131034126;
	}
}
