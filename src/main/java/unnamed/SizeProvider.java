package unnamed;

/**
 * Given to HelpLayout.setSizeProvider; HelpLayout calls none of its members.
 */
public interface SizeProvider {
}
