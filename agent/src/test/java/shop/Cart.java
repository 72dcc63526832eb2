package shop;

/**
 * Plain application code of ShopApp, outside com.eg (the agent leaves its own packages alone):
 * TracingIT names it in custom.props as a point-cut and as a method-parameter IC measure.
 */
public class Cart {
	/**
	 * Returns qty times five; for example total(3) returns 15.
	 */
	public int total(int qty) {
		return qty * 5;
	}
}
