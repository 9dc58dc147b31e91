package pluto.util;

import java.util.LinkedList;

/**
 * A plain linked list.
 */
public class PlutoLinkedList extends LinkedList {
}
