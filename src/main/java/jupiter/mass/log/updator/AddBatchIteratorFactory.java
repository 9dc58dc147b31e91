/*
 * Adapts query results for batch log updating. getInstance wraps an eMsResultSet in an
 * AddBatchIterator whose methods delegate to it, and returns null for any other input. The
 * instance form keeps the raw data and steps an eMsResultSet held in rs.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsResultSet;

public class AddBatchIteratorFactory {
    private static final Logger log = LoggerFactory.getLogger(AddBatchIteratorFactory.class);

    /**
     * putData casts its argument to Properties, so any other type throws ClassCastException to the
     * caller rather than into the catch below.
     */
    public static AddBatchIterator getInstance(final Object readData) {
        try {
            if (!(readData instanceof eMsResultSet)) {
                return null;
            }
            return new AddBatchIterator<eMsResultSet>() {
                eMsResultSet resultSet = (eMsResultSet) readData;

                @Override
                public boolean next() throws Exception {
                    return resultSet.next();
                }

                @Override
                public eMsResultSet getIterator() {
                    return resultSet;
                }

                @Override
                public void close() {
                    resultSet.close();
                }

                @Override
                public void putData(Object data) throws Exception {
                    resultSet.putToMap((Properties) data, false);
                }
            };
        } catch (Exception e) {
            log.error("batch Iterator error", e);
        }
        return null;
    }

    public Object iteratorData;
    private eMsResultSet rs;

    /**
     * rs stays null unless data is an eMsResultSet, so next() requires that kind of input.
     */
    public AddBatchIteratorFactory(Object data) {
        this.iteratorData = data;
        if (data instanceof eMsResultSet) {
            this.rs = (eMsResultSet) data;
        }
    }

    public boolean next() throws Exception {
        return this.rs.next();
    }

}
