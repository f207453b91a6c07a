/*
 * Manages temporary SQL tables through service calls on an HttpContext. Every table name gets a
 * #Temp suffix and brackets. The class creates tables from column metadata, inserts rows with
 * bound parameters, selects and drops tables, and turns XML, JSON or temp-table references into
 * row arrays. All statements pass through runQuery, which picks a select or update consumer and
 * either rethrows a ProviderException or swallows it. The object also serves as the row listener
 * for the XML and JSON readers, collecting each parsed row in results.
 */
package NorriTor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SqlTableAccess implements ResultCollector, TempTableStore {
    public static final String LAST_RESULT_INFO = "LastResultInfo";
    public static final String SUCCESS = "Success";
    public static final String ERROR_STATUS_CODE = "ErrorStatusCode";
    public static final String ERROR_MESSAGE = "ErrorMessage";
    public static final String ERROR_DESCRIPTION = "ErrorDescription";
    /**
     * The three RESULT_COLUMN arrays are parallel: the name, type and size at one index describe
     * one column. Size -1 is given for the Boolean and INTEGER columns.
     */
    public static final String[] RESULT_COLUMN_NAMES = {SUCCESS, ERROR_STATUS_CODE, ERROR_MESSAGE, ERROR_DESCRIPTION};
    public static final String[] RESULT_COLUMN_TYPES = {"Boolean", "INTEGER", "VARCHAR", "VARCHAR"};
    public static final int[] RESULT_COLUMN_SIZES = {-1, -1, 2000, 2000};
    /**
     * Every statement is sent through this context, cast to ServiceInvoker.
     */
    private HttpContext connectionSource = null;
    /**
     * Filled by addResult while a reader parses; cleared at the start of each fetchRows call that
     * has input.
     */
    private Vector<ColumnDefinition> results = new Vector<>();

    public SqlTableAccess(HttpContext context) throws ProviderException {
        this.connectionSource = context;
    }

    /**
     * The four keys are checked in a fixed order and the last non-empty one wins, so with
     * InsertSelect and DeleteSelect both set the result is DeleteSelect. The result is NONE when
     * all four are empty.
     */
    public static SqlTableAccess.SelectType selectTypeOf(ColumnDefinition definition) throws ProviderException {
        SqlTableAccess.SelectType selectType = SqlTableAccess.SelectType.NONE;
        if (!CodecUtil.isNullOrEmpty(definition.getValue("InsertSelect"))) {
            selectType = SqlTableAccess.SelectType.InsertSelect;
        }

        if (!CodecUtil.isNullOrEmpty(definition.getValue("UpdateSelect"))) {
            selectType = SqlTableAccess.SelectType.UpdateSelect;
        }

        if (!CodecUtil.isNullOrEmpty(definition.getValue("UpsertSelect"))) {
            selectType = SqlTableAccess.SelectType.UpsertSelect;
        }

        if (!CodecUtil.isNullOrEmpty(definition.getValue("DeleteSelect"))) {
            selectType = SqlTableAccess.SelectType.DeleteSelect;
        }

        return selectType;
    }

    /**
     * Creates the LastResultInfo table with the four status columns first, then the caller's
     * columns. With two caller columns the table has six, and the caller's sit at indexes 4 and 5.
     */
    public ColumnInfo[] withResultInfo(ColumnInfo[] columns) throws ProviderException {
        ColumnInfo[] allColumns = new ColumnInfo[RESULT_COLUMN_NAMES.length + columns.length];

        for(int i = 0; i < RESULT_COLUMN_NAMES.length; ++i) {
            allColumns[i] = new ColumnInfo(RESULT_COLUMN_NAMES[i], RESULT_COLUMN_TYPES[i], RESULT_COLUMN_SIZES[i]);
        }

        for(int j = 0; j < columns.length; ++j) {
            allColumns[j + RESULT_COLUMN_NAMES.length] = columns[j];
        }

        return this.createTable(LAST_RESULT_INFO, allColumns);
    }

    /**
     * Uses a default type mapper and swallows query errors.
     */
    public ColumnInfo[] createTable(String tableName, ColumnInfo[] columns) throws ProviderException {
        return this.createTable(tableName, columns, null, false);
    }

    /**
     * Columns without an SQL type get one in place, from sqlTypeOf when MemoryTempDB is on and
     * from the mapper otherwise; any failure there becomes a ProviderException. The same array
     * comes back only when a non-empty name was given and CREATE TABLE returned non-null;
     * otherwise the result is null.
     */
    public ColumnInfo[] createTable(String tableName, ColumnInfo[] columns, SqlTypeMapper typeMapper, boolean throwOnError) throws ProviderException {
        try {
            if (typeMapper == null) {
                typeMapper = new SqlTypeMapper("", "");
            }

            for(ColumnInfo column : columns) {
                if (CodecUtil.isNullOrEmpty(column.getSqlType())) {
                    String sqlType = null;
                    if (DriverSettings.global.getBoolean("MemoryTempDB", false)) {
                        sqlType = sqlTypeOf(column.getDataType());
                    } else {
                        sqlType = typeMapper.mapType(column.getDataType(), column.getSize());
                    }

                    column.setSqlType(sqlType);
                }
            }
        } catch (Exception e) {
            throw new ProviderException("SQLException", CodecUtil.getErrorMessage(e));
        }

        ColumnInfo[] created = null;
        // With an empty name no table is created, but the columns have already been typed.
        if (!CodecUtil.isNullOrEmpty(tableName)) {
            tableName = this.bracketTableName(tableName);
            StringBuilder columnList = new StringBuilder();

            for(int i = 0; i < columns.length; ++i) {
                if (columnList.length() > 0) {
                    columnList.append(", ");
                }

                // Each entry is the quoted name, a space and the SQL type, for example [Id] INT,
                // [Name] VARCHAR.
                columnList.append(quoteIdentifier(columns[i].getName()) + " " + columns[i].getSqlType());
            }

            // Without columns the statement gets no parentheses at all.
            if (columnList.length() > 0) {
                columnList.insert(0, "(");
                columnList.append(")");
            }

            if (this.runQuery("CREATE TABLE " + tableName + " " + columnList.toString(), throwOnError, false, this.connectionSource.newColumnDefinition()) != null) {
                created = columns;
            }
        }

        return created;
    }

    /**
     * Maps a data type name to an SQL type through its Java class, treating a null or empty name
     * as string. Matching is by exact class: only the primitive long and double map to BIGINT and
     * DOUBLE, only the Byte wrapper maps to TINYINT, and every other class becomes VARCHAR.
     */
    private static String sqlTypeOf(String typeName) {
        if (typeName == null || typeName.length() <= 0) {
            typeName = "string";
        }

        Class type = MappingUtils.toJavaClass(typeName);
        if (type.equals(Byte.class)) {
            return "TINYINT";
        } else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
            return "BIT";
        } else if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
            return "INT";
        } else if (type.equals(Long.TYPE)) {
            return "BIGINT";
        } else if (type.equals(Double.TYPE)) {
            return "DOUBLE";
        } else if (type.equals(BigDecimal.class)) {
            return "DECIMAL";
        } else if (type.equals(Date.class)) {
            return "DATE";
        } else {
            return type.equals(Time.class) ? "TIME" : "VARCHAR";
        }
    }

    /**
     * Drop errors are always swallowed; the result is true only when the call returned non-null.
     */
    public boolean dropTable(String tableName) throws ProviderException {
        boolean dropped = false;
        if (!CodecUtil.isNullOrEmpty(tableName)) {
            tableName = this.bracketTableName(tableName);
            dropped = this.runQuery("DROP TABLE " + tableName, false, false, this.connectionSource.newColumnDefinition()) != null;
        }

        return dropped;
    }

    /**
     * Swallows insert errors.
     */
    public boolean insertRow(String tableName, ColumnInfo[] columns, String[] values) throws ProviderException {
        return this.insertRow(tableName, columns, values, false);
    }

    /**
     * Returns false without a query when the name is empty, there are no values, or the value
     * count differs from the column count. Null values are left out of the statement, so the
     * column gets its default.
     */
    public boolean insertRow(String tableName, ColumnInfo[] columns, String[] values, boolean throwOnError) throws ProviderException {
        boolean inserted = false;
        if (!CodecUtil.isNullOrEmpty(tableName) && values.length > 0 && values.length == columns.length) {
            StringBuilder sql = new StringBuilder();
            tableName = this.bracketTableName(tableName);
            sql.append("INSERT INTO " + tableName + " (");
            boolean first = true;

            int i;
            // only columns with a non-null value are inserted
            for(i = 0; i < columns.length; ++i) {
                if (values[i] != null) {
                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }

                    sql.append(quoteIdentifier(columns[i].getName()));
                }
            }

            sql.append(") VALUES (");
            first = true;

            for(i = 0; i < values.length; ++i) {
                if (values[i] != null) {
                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }

                    // Placeholders keep their original position number, so values {a, null, c}
                    // give columns 1 and 3 with @param1 and @param3.
                    sql.append("@param" + (i + 1));
                }
            }

            sql.append(")");
            ColumnDefinition parameters = this.connectionSource.newColumnDefinition();
            // bindParameters numbers the parameters the same way, so each placeholder has a
            // matching parameter name.
            this.bindParameters(parameters, values, columns);
            inserted = this.runQuery(sql.toString(), throwOnError, false, parameters) != null;
        }

        return inserted;
    }

    public ColumnDefinition[] selectRows(String tableName, String where, String columnList, boolean throwOnError) throws ProviderException {
        tableName = this.bracketTableName(tableName);
        // The WHERE clause is added only when where is non-empty; whether select errors are
        // rethrown follows throwOnError.
        return this.runQuery("SELECT " + columnList + " FROM " + tableName + (CodecUtil.isNullOrEmpty(where) ? "" : " WHERE " + where), throwOnError, true, this.connectionSource.newColumnDefinition());
    }

    public ColumnDefinition[] selectRows(String tableName, String where, boolean throwOnError) throws ProviderException {
        return this.selectRows(tableName, where, "*", throwOnError);
    }

    public ColumnDefinition[] selectAll(String tableName) throws ProviderException {
        return this.selectRows(tableName, "", "*", false);
    }

    /**
     * Rebuilds a temp table from in-memory rows. The columns come from each definition's
     * ColumnName, DataType and COLUMN_SIZE, with size 0 when it cannot be read. The table is
     * created and every row inserted with errors rethrown, then the rows matching where are
     * selected.
     */
    public List<ColumnDefinition> reloadTable(List<ColumnDefinition> rows, List<ColumnDefinition> columnDefinitions, String tableName, String where, SqlTypeMapper typeMapper) throws Exception {
        ColumnInfo[] columns = new ColumnInfo[columnDefinitions.size()];

        int i;
        for(i = 0; i < columnDefinitions.size(); ++i) {
            String dataType = columnDefinitions.get(i).getValue("DataType");
            columns[i] = new ColumnInfo(columnDefinitions.get(i).getValue("ColumnName"), dataType, CodecUtil.toInt(columnDefinitions.get(i).getValue("COLUMN_SIZE"), 0));
        }

        this.createTable(tableName, columns, typeMapper, true);
        for(ColumnDefinition row : rows) {
            String[] values = new String[columns.length];

            for(int j = 0; j < columns.length; ++j) {
                String name = CodecUtil.normalizeName(columns[j].getName());
                // Each row value is read under the normalized column name, at index 0.
                values[j] = row.getValueAt(name, 0);
            }

            this.insertRow(tableName, columns, values, true);
        }

        ColumnDefinition[] selected = this.selectRows(tableName, where, true);
        // The paging link comes from the last input row and is null when there are no input rows.
        String nextLink = rows.isEmpty() ? null : rows.get(rows.size() - 1).getValue("rows@next");
        ArrayList<ColumnDefinition> result = new ArrayList<>();
        // When nothing is selected, the link is dropped and an empty list is returned.
        if (selected != null && selected.length > 0) {
            for(i = 0; i < selected.length; ++i) {
                result.add(selected[i]);
            }

            // carry the paging link of the input over to the last selected row
            MutableRecord last = result.get(result.size() - 1);
            // The record is made writable only for this one value, then locked again.
            last.setWritable(true);
            last.setValue("rows@next", nextLink);
            last.setWritable(false);
        }

        return result;
    }

    /**
     * Returns null for empty input. Text is taken as XML when wrapped in angle brackets and as
     * JSON when wrapped in braces; otherwise it must contain #temp after its first character.
     */
    public ColumnDefinition[] fetchRows(String source, String argumentName, String rootName, boolean allowXml, boolean allowJson) throws ProviderException {
        ColumnDefinition[] rows = null;
        source = CodecUtil.normalizeText(source);
        String text = CodecUtil.trim(source);
        boolean isXml = false;
        boolean isJson = false;
        boolean isTempTable = false;
        if (!CodecUtil.isNullOrEmpty(text)) {
            // XML and JSON literals are parsed directly; anything else must name a temp table
            if (text.startsWith("<") && text.endsWith(">")) {
                isXml = true;
            } else if (text.startsWith("{") && text.endsWith("}")) {
                isJson = true;
            } else if (text.toLowerCase().indexOf("#temp") > 0) {
                // The name is cut just before #temp, so Orders#Temp becomes Orders, and
                // bracketTableName adds the suffix back, giving [Orders#Temp].
                text = text.substring(0, text.toLowerCase().indexOf("#temp"));
                isTempTable = true;
            }

            this.results.clear();
            // XML or JSON whose format is not allowed falls through to the last branch, where it
            // is not a temp table and raises the error.
            if (isXml && allowXml) {
                HttpContext context = (new ContextFactory()).createContext();
                QueryBuilder reader = new QueryBuilder(context);
                reader.setListener(this);
                // Rows are read from the rootName/Row elements, and each parsed row reaches
                // addResult on this object.
                reader.parse(text, "/" + rootName + "/Row");
                rows = new ColumnDefinition[this.results.size()];

                for(int i = 0; i < this.results.size(); ++i) {
                    rows[i] = this.results.elementAt(i);
                }
            } else if (isJson && allowJson) {
                HttpContext context = (new ContextFactory()).createContext();
                JsonRowReader reader = new JsonRowReader(context);
                reader.setListener(this);
                reader.parse(text, "/json");
                rows = new ColumnDefinition[this.results.size()];

                for(int i = 0; i < this.results.size(); ++i) {
                    rows[i] = this.results.elementAt(i);
                }
            } else {
                if (!isTempTable) {
                    throw new ProviderException("500", "The input for " + argumentName + " was not recognized as a valid table name or aggregate.");
                }

                text = this.bracketTableName(text);
                rows = this.runQuery(String.format("SELECT * FROM %1$s", text), false, true, this.connectionSource.newColumnDefinition());
            }
        }

        return rows;
    }

    /**
     * Returns true for XML or JSON literals. For text containing #temp after its first character,
     * it drops that table and returns whether the drop succeeded, so the call has a side effect.
     * Unlike fetchRows, the name is passed on without cutting it at #temp.
     */
    public boolean isLiteralSource(String source) throws ProviderException {
        boolean result = false;
        source = CodecUtil.normalizeText(source);
        String text = CodecUtil.trim(source);
        if (text.startsWith("<") && text.endsWith(">")) {
            result = true;
        } else if (text.startsWith("{") && text.endsWith("}")) {
            result = true;
        } else if (text.toLowerCase().indexOf("#temp") > 0) {
            result = this.dropTable(text);
        }

        return result;
    }

    /**
     * Adds the #Temp suffix unless the name already contains it in any case. A name wrapped in
     * brackets is unwrapped before quoting. For example, Orders becomes [Orders#Temp], and
     * [Orders#temp] stays [Orders#temp].
     */
    private String bracketTableName(String tableName) {
        if (tableName.toLowerCase().indexOf("#Temp".toLowerCase()) == -1) {
            tableName = tableName + "#Temp";
        }

        if (tableName.length() > 1 && tableName.indexOf('[') == 0 && tableName.lastIndexOf(']') == tableName.length() - 1) {
            tableName = tableName.substring(1, tableName.length() - 1);
        }

        return quoteIdentifier(tableName);
    }

    private static String quoteIdentifier(String name) {
        // Every closing bracket in the name is doubled, so a]b becomes [a]]b]; a null name becomes
        // [null].
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * Writes query and an empty connection into the given definition, changing it, and runs the
     * statement with a consumer that fits whether rows are expected. A ProviderException is
     * rethrown only with throwOnError; otherwise null is returned, which callers read as failure.
     */
    private ColumnDefinition[] runQuery(String sql, boolean throwOnError, boolean returnsRows, ColumnDefinition parameters) throws ProviderException {
        ColumnDefinition[] rows = null;

        try {
            ColumnConsumer consumer;
            if (returnsRows) {
                consumer = new SelectResultConsumer();
            } else {
                consumer = new UpdateResultConsumer();
            }

            parameters.setValue("query", sql);
            parameters.setValue("connection", "");
            rows = ((ServiceInvoker)this.connectionSource).invoke(consumer, parameters);
        } catch (ProviderException e) {
            if (throwOnError) {
                throw e;
            }
        }

        return rows;
    }

    /**
     * Removes earlier parameter lists, then adds a name, value and type under the paramname#,
     * paramvalue# and paramtype# keys for each non-null value. Parameters are numbered by
     * position, so they line up with the insert placeholders.
     */
    private void bindParameters(ColumnDefinition parameters, String[] values, ColumnInfo[] columns) throws ProviderException {
        if (values != null) {
            parameters.remove("paramname");
            parameters.remove("paramvalue");
            parameters.remove("paramtype");

            for(int i = 0; i < values.length; ++i) {
                if (values[i] != null) {
                    parameters.setValue("paramname#", "param" + (i + 1));
                    parameters.setValue("paramvalue#", values[i]);
                    parameters.setValue("paramtype#", columns[i].getDataType());
                }
            }
        }

    }

    /**
     * Listener callback: copies the context's output into a new row and appends it to results.
     */
    public void addResult(HttpContext context) throws ProviderException {
        ColumnDefinition row = context.newColumnDefinition();
        CodecUtil.copyConnectionInfo(context.getOutput(), row, false);
        this.results.add(row);
    }

    public static enum SelectType {
        NONE,
        InsertSelect,
        UpdateSelect,
        UpsertSelect,
        DeleteSelect;

        /**
         * Returns a copy of the constants in declaration order.
         */
        public static final SqlTableAccess.SelectType[] copyValues() {
            return values().clone();
        }

        public static SqlTableAccess.SelectType parse(String name) {
            // The name must match a constant exactly; otherwise Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf(SqlTableAccess.SelectType.class, name);
        }
    }
}
