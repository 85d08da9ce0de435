// Stand-in for the game's zombie.util.list.PZArrayList: an ArrayList.
package zombie.util.list;

import java.util.ArrayList;

public class PZArrayList<E> extends ArrayList<E> {
}
