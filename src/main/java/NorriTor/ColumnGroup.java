/*
 * An item that holds an ordered, changeable list of member items. Its one name token serves as
 * both its name and its value.
 */
package NorriTor;

import java.util.ArrayList;
import java.util.List;

/**
 * An item made of other items; qualifying names visits the members only.
 */
public class ColumnGroup extends ColumnValue {

    private final List<ColumnValue> members = new ArrayList<ColumnValue>();

    public ColumnGroup(SqlToken name) {
        super(name, name);
    }

    public List<ColumnValue> getColumns() {
        return members;
    }
}
