package info.fenrivio.mobile.beans;

/**
 * A Bible book for lists; toString gives the name, which is what an ArrayAdapter shows.
 */
public class BibleBookBean {
    private final int id;
    private final String name;

    public BibleBookBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
