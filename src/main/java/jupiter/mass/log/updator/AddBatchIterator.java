/*
 * Cursor over batch data: advance with next, read through getIterator, then close.
 */
package jupiter.mass.log.updator;

public interface AddBatchIterator<T> {

    public void putData(Object obj) throws Exception;

    public boolean next() throws Exception;

    public T getIterator();

    public void close();

}
