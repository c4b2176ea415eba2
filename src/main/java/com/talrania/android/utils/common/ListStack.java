package com.talrania.android.utils.common;

import java.util.ArrayList;

/**
 * Stack on top of an {@link ArrayList}; {@link #pop()} and {@link #peek()} return
 * {@code null} when empty.
 */
public class ListStack<E> extends ArrayList<E>  {

    public ListStack() {
        super();
    }

    public ListStack(int size) {
        super(size);
    }

    /**
     * The top is the list's last element. On an empty stack pop and peek return null, the same
     * result as a stored null.
     */
    public E pop() {
        E o = null;
        if(!isEmpty())
            o = remove(size() - 1);

        return o;
    }


    public boolean push(E o) {
        return add(o);
    }

    public E peek() {
        E o = null;
        if(!isEmpty())
            o = get(size() - 1);

        return o;
    }
}
