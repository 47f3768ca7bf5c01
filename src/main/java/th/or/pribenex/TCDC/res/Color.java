package th.or.pribenex.TCDC.res;

public class Color {
	
	/**
	 * Ink colours of the reader's colour buttons, as ARGB values for Global.inkColor.
	 */
	public enum COLORS {
		
		WHITE(0xFFFFFFFF),
		BLACK(0xFF000000),
		GREEN(0xFF00FF00),
		YELLOW(0xFFFFFF00),
		RED(0xFFFF0000),
		BLUE(0xFF0000FF);
		
		private int color;

		private COLORS(int color) {
			this.color = color;
		}
		
		public int getValue() {
			return color;
		}
	}
}
