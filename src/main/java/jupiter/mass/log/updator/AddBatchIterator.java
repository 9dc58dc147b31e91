package jupiter.mass.log.updator;

/**
 * Forward cursor over read data: next() advances, getIterator() exposes the source, and close()
 * closes it.
 */
public interface AddBatchIterator<T> {

    public abstract void putData(Object obj) throws Exception;

    public abstract boolean next() throws Exception;

    public abstract T getIterator();

    public abstract void close();

}
