package info.fenrivio.mobile.util;

/**
 * An id with its display name, such as a message id with its title.
 */
public class IdNamePair {
    private final long id;
    private final String name;

    public IdNamePair(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
