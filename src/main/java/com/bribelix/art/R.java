package com.bribelix.art;

public final class R {
	private R() {}

	/**
	 * Drawable resources
	 */
	public static final class drawable {
		private drawable() {}

		public static int icon = 2131165418;
		public static int splash = 2131165469;
		public static int splash_for_android11 = 2131165470;
	}

	/**
	 * String resources
	 */
	public static final class string {
		private string() {}

		public static int app_name = 2131689500;
	}

	/**
	 * Style resources
	 */
	public static final class style {
		private style() {}

		public static int DCloudActivityTheme = 2131755173;
		public static int DCloudActivityWithSPlashTheme = 2131755174;
		public static int DCloudSplashTheme = 2131755175;
		public static int DCloudTranslucentTheme = 2131755178;
	}
}
