/*
 * A growable list of objects (actors, effect sprites, text lines) kept in a Vector. The fields
 * size and count both hold the number of entries, for the callers that read a field.
 */
package unnamed;

import java.util.Vector;

public class ObjectList {

    Vector items;
    public int size;
    public int count;

    public ObjectList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Object o) {
        items.addElement(o);
        size = count = items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void removeAt(int index) {
        items.removeElementAt(index);
        size = count = items.size();
    }

    public void clear() {
        items.removeAllElements();
        size = count = 0;
    }

    public int size() {
        return size;
    }

    public int count() {
        return count;
    }
}
