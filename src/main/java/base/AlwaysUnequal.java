package base;

/**
 * A class whose instances are never equal to any object.
 */
final public class AlwaysUnequal {
	/**
	 * Returns false even for the same instance, so equals never matches it; only == does.
	 */
	final public boolean equals(Object obj) {
		return false;
	}
}
