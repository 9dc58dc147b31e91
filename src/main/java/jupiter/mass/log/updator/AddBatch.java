/*
 * Callback that receives one value of type T and may throw.
 */
package jupiter.mass.log.updator;

public interface AddBatch<T> {
    public void execute(T value) throws Exception;
}
