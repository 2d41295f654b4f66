/*
 * A growable list of objects (actors, effect sprites, text lines) kept in a Vector. The field
 * size holds the number of entries, for the callers that read a field.
 */
package unnamed;

import java.util.Vector;

public class ObjectList {

    Vector items;
    public int size;

    public ObjectList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Object o) {
        items.addElement(o);
        size = items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void removeAt(int index) {
        items.removeElementAt(index);
        size = items.size();
    }

    public void clear() {
        items.removeAllElements();
        size = 0;
    }

    public int size() {
        return size;
    }
}
