package sylevex;

/**
 * Developer tuning switch.
 */
final class Dev {
	/**
	 * Compile-time constant, so checks on it are dropped when false.
	 */
	static final boolean TUNING = false;

	private Dev() {}
}
