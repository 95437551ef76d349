package app.sync;

/**
 * Holds only constant resource-id arrays, with each array's element order kept as written.
 */
final public class ResourceIds {
	public static final int[] primaryIds = {
			2130903422
	};
	public static final int[] secondaryIds = {
			2130903433,
			2130903434
	};
	public static final int[] tertiaryIds = {
			2130903507
	};
	public static final int[] extraIds = {
			2130903175,
			2130903340,
			2130903348,
			2130903506,
			2130903508,
			2130903509
	};
}
