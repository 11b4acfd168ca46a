/*
 * Holds one configuration item type: its names, description, link component, a query over
 * collected data, column positions for the id, last-updated time and required columns, a
 * display-name format, three flags and a keyed set of parameter types. loadFromDonor fills it from
 * a ParameterDonor, validate reports each problem into an ErrorHolder using i18n texts, and
 * saveToAcceptor writes it back out. The nested DOQLQuery splits the query text into SELECT, FROM,
 * join, WHERE, GROUP BY and ORDER BY parts and rebuilds them into paged and count queries.
 * getSingleItemWherePart and getLastUpdatedWherePart build condition text of the kind those
 * rebuilt queries accept as additionalWhere. Several numeric properties keep their raw text beside
 * the parsed value, so validate can report input that would not parse.
 */
package com.evvelia.atlas.common.model.core.schema;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.MultiLineStringTokenizer;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfigurationItemType implements Parameterizable {

    /**
     * Used only to record a D42Exception thrown while loadFromDonor parses the stored query text.
     */
    private static final Logger.Log log = Logger.getInstance(ConfigurationItemType.class);

    /**
     * Parameter names read and written by loadFromDonor, saveToAcceptor and clear; validate also
     * uses them as error-field keys, so each error is linked to the field it concerns.
     */
    public static final String CONF_ITEM_TYPE_KEY = "key";
    public static final String CONF_ITEM_TYPE_NAME = "name";
    public static final String CONF_ITEM_TYPE_PLURAL_NAME = "pluralName";
    public static final String CONF_ITEM_TYPE_DESCRIPTION="description";
    public static final String CONF_ITEM_TYPE_LINK_COMPONENT = "linkComponent";
    public static final String CONF_ITEM_TYPE_DOQL = "query";
    public static final String CONF_ITEM_TYPE_ID_INDEX = "idIndex";
    public static final String CONF_ITEM_TYPE_LAST_UPDATED_INDEX = "lastUpdatedIndex";
    public static final String CONF_ITEM_TYPE_WEIGHT = "collectionWeight";
    public static final String CONF_ITEM_TYPE_DISPLAY_NAME = "displayName";
    public static final String CONF_ITEM_TYPE_REQUIRED_INDEXES = "requiredIndexes";
    public static final String CONF_ITEM_TYPE_FILTER_VISIBLE = "filterVisible";
    public static final String CONF_ITEM_TYPE_COLLECTABLE = "collectable";
    public static final String CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED = "defaultFilterEnabled";
    /**
     * Names the child object that holds one nested object per parameter type, each keyed by that
     * type's own key.
     */
    public static final String CONF_ITEM_TYPE_PARAMETR_TYPES = "parameterTypes";
    /**
     * saveToAcceptor writes the parameter-type keys under this name, in view-weight order;
     * loadFromDonor reads the keys of the child object instead.
     */
    public static final String CONF_ITEM_ORDERED_PARAMETER_TYPES_KEYS = "orderedParameterTypeKeys";

    /**
     * Splits a query text into its clauses in one pass over the tokens and keeps the first grammar
     * problem as an i18n key rather than throwing. It then rebuilds the clauses into a paged query
     * or a row-count query. Parsing stops at the first problem, so any clause after it stays null.
     */
    public static class DOQLQuery {

        /**
         * Joins each token appended while parsing and each part appended while rebuilding.
         */
        public static final String SEPARATOR = " ";

        public static final String SELECT_TOKEN = "SELECT";

        public static final String FROM_TOKEN = "FROM";

        /**
         * The first of these words after the FROM text ends that text and opens the join text; any
         * later ones are appended to the same join text.
         */
        public static final HashSet<String> JOIN_TOKENS = new HashSet<String>(Arrays.asList("JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER"));

        public static final String WHERE_TOKEN = "WHERE";

        /**
         * Recognised on its own; the parser then reads the next token and requires it to be BY.
         */
        public final static String ORDER_BY_START_TOKEN = "ORDER";

        public final static String BY_TOKEN = "BY";

        /**
         * Written as this two-word form in every rebuilt query, whatever case the source used.
         */
        public final static  String ORDER_BY_TOKEN = ORDER_BY_START_TOKEN + SEPARATOR + BY_TOKEN;

        public final static String GROUP_TOKEN = "GROUP";

        public static final String HAVING_TOKEN = "HAVING";

        public static final String COUNT_TOKEN = "COUNT(*)";

        /**
         * andWhere uses these three to wrap the parsed and extra conditions, giving (a=1) AND
         * (b=2).
         */
        public static final String ADDITIONAL_WHERE_LEFT_TOKEN = "(";

        public static final String ADDITIONAL_WHERE_MID_TOKEN = ") AND (";

        public static final String ADDITIONAL_WHERE_RIGHT_TOKEN = ")";

        /**
         * Rejected anywhere in the source text; getRequest appends its own LIMIT and OFFSET.
         */
        public static final String LIMIT_TOKEN = "LIMIT";

        public static final String OFFSET_TOKEN = "OFFSET";

        /**
         * Parses at once. A grammar problem still gives a built object, with hasErrors true; only
         * a tokenizer failure comes out as D42Exception.
         */
        public DOQLQuery(String query) throws D42Exception {
            loadFromQuery(query);
        }

        private void loadFromQuery(String query) throws D42Exception{
            // Stored before any check, so toString and validate have the source text even when
            // parsing stops early.
            rawQuery = query;
            MultiLineStringTokenizer st =  new MultiLineStringTokenizer(query);
            st.setIncludeQuotesInToken(true);
            st.setReturnSpaces(false);

            // Each token is matched against these case-insensitively. BY is included so that a BY
            // not read by ORDER or GROUP reaches the unsupported-token branch.
            HashSet<String> commandTokens = new HashSet<String>(Arrays.asList(SELECT_TOKEN, FROM_TOKEN,
                    WHERE_TOKEN, ORDER_BY_START_TOKEN, BY_TOKEN, GROUP_TOKEN, HAVING_TOKEN, LIMIT_TOKEN, OFFSET_TOKEN));
            commandTokens.addAll(JOIN_TOKENS);
            MultiLineStringTokenizer.TokenType tokenType;
            // currentCommandToken names the clause being collected and collectedData holds its
            // text so far; each command word stores that text in the field of the clause it
            // closes, then starts a fresh buffer.
            String currentCommandToken = null;
            StringBuilder collectedData = new StringBuilder();
            boolean firstToken = true;
            // Counts the ORDER BY pairs taken into the column list; at most one is taken.
            int orderCount=0;

            do {

                // Each token, including the EOF step, is handled before the loop test, so the last
                // pass may run with a null token.
                tokenType = st.nextToken();

                String currentToken = st.getCurrentToken();
                String commandToken = null;

                if (currentToken != null) {
                    // Holds the upper-cased word only when it is a recognised command word,
                    // otherwise null, so select and SELECT are treated alike.
                    commandToken = commandTokens.contains(currentToken.toUpperCase())?currentToken.toUpperCase():null;
                }

                if (commandToken != null) {

                    if (SELECT_TOKEN.equals(commandToken)) {

                        // SELECT is accepted only as the very first token.
                        if (!firstToken) {
                            errorMessageKey="com.evvelia.atlas.page.configuration.query.error.selectinside";
                            return;
                        }

                        currentCommandToken = commandToken;
                        collectedData = new StringBuilder();

                    } else if (FROM_TOKEN.equals(commandToken)) {

                        // FROM closes the column list and is accepted only while SELECT or ORDER
                        // is the open clause; SELECT name FROM t stores listedColumns as name.
                        if (!SELECT_TOKEN.equals(currentCommandToken) && !ORDER_BY_START_TOKEN.equals(currentCommandToken)) {
                            errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.frominside";
                            return;
                        }

                        listedColumns = collectedData.toString().trim();
                        collectedData = new StringBuilder();

                        currentCommandToken = commandToken;

                    } else if (JOIN_TOKENS.contains(commandToken)) {

                        // After the first join word, any further one (JOIN, OUTER and so on) is
                        // appended to the join text, and currentCommandToken stays at the first.
                        if (hasJoins) {
                            collectedData.append(SEPARATOR).append(commandToken);
                        } else {

                            // The first join word must follow the FROM text. It stores FROM and
                            // starts the join buffer with the word itself, with no leading space.
                            if (!FROM_TOKEN.equals(currentCommandToken)) {
                                errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.whereinside" ;
                                return;
                            }

                            // For FROM t LEFT JOIN u, from becomes t and the join text starts as
                            // LEFT JOIN u.
                            from = collectedData.toString().trim();

                            hasJoins = true;

                            collectedData = new StringBuilder();
                            collectedData.append(commandToken);

                            currentCommandToken = commandToken;

                        }

                    } else if (WHERE_TOKEN.equals(commandToken)) {

                        // WHERE ends either the join text or the FROM text; any other open clause
                        // fails the parse.
                        if (JOIN_TOKENS.contains(currentCommandToken)) {
                            joins = collectedData.toString().trim();
                        }
                        else if (!FROM_TOKEN.equals(currentCommandToken)) {
                            errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.whereinside" ;
                            return;
                        }
                        else {
                            from = collectedData.toString().trim();
                        }

                        collectedData = new StringBuilder();

                        currentCommandToken = commandToken;

                    } else if (ORDER_BY_START_TOKEN.equals(commandToken)) {

                        // ORDER must be followed directly by BY; the second token is read here, so
                        // it never comes back to the loop as a token of its own.
                        boolean orderByFound = false;

                        st.nextToken();
                        currentToken = st.getCurrentToken();

                        if ((currentToken != null) && BY_TOKEN.equalsIgnoreCase(currentToken)) {
                            orderByFound = true;
                        }

                        if (!orderByFound) {
                            errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.by";
                            return;
                        }

                        // Stores the clause that ORDER closes, without trimming.
                        if (JOIN_TOKENS.contains(currentCommandToken)) {
                            joins = collectedData.toString();
                        }
                        else if (FROM_TOKEN.equals(currentCommandToken)) {
                            from = collectedData.toString();
                        }
                        else if (GROUP_TOKEN.equals(currentCommandToken)) {
                            group =  collectedData.toString();
                        }

                        else if (WHERE_TOKEN.equals(currentCommandToken)) {
                            where = collectedData.toString();
                        }
                        else if (query.toLowerCase().indexOf("array_agg")!= -1)
                            // an ORDER BY inside array_agg(...) belongs to the column list
                            if (orderCount==0 && tokenCount(query, "ORDER") > 1 ) {
                                // Reached only when the open clause is not a join, FROM, GROUP or
                                // WHERE one, the text contains array_agg anywhere and the word
                                // ORDER occurs more than once. The first such ORDER BY stays in
                                // the column text. For SELECT array_agg(x ORDER BY y) FROM t ORDER
                                // BY z, tokenCount gives 2, ORDER BY y joins the columns and the
                                // later ORDER BY opens the real clause.
                                orderCount++;
                                collectedData.append(SEPARATOR).append(ORDER_BY_TOKEN);
                                // continue goes straight to the loop test, skipping the buffer
                                // reset and clause switch below, so SELECT stays the open clause.
                                continue;
                            }

                        // Opens ORDER BY with an empty buffer; its text is stored when input ends.
                        collectedData = new StringBuilder();

                        currentCommandToken = commandToken;

                    }
                    else if (LIMIT_TOKEN.equals(commandToken) || OFFSET_TOKEN.equals(commandToken)) {
                        errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.usedtoken";
                        return;

                    } else if (GROUP_TOKEN.equals(commandToken)) {
                        // GROUP must be followed by BY and may close only a join, FROM or WHERE
                        // text. The final block stores no GROUP text, so a query that ends right
                        // after GROUP BY reaches the end checks with orderBy blank.
                        boolean groupByFound = false;

                        st.nextToken();
                        currentToken = st.getCurrentToken();

                        if ((currentToken != null) && BY_TOKEN.equalsIgnoreCase(currentToken)) {
                            groupByFound = true;
                        }

                        if (!groupByFound) {
                            errorMessageKey="com.evvelia.atlas.page.configuration.query.error.by";
                            return;
                        }

                        if (JOIN_TOKENS.contains(currentCommandToken)) {
                            joins =  collectedData.toString();
                        }
                        else if (FROM_TOKEN.equals(currentCommandToken)) {
                            from = collectedData.toString();
                        }
                        else if (WHERE_TOKEN.equals(currentCommandToken)) {
                            where = collectedData.toString();
                        }
                        else {
                            errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.groupinside";
                            return;
                        }

                        // Makes getRequest and getCountRequest emit GROUP BY with the stored group
                        // text.
                        hasGroupBy = true;

                        collectedData = new StringBuilder();

                        currentCommandToken = commandToken;
                    } else {
                        // Reached by a BY that no ORDER or GROUP read, because every other
                        // recognised word has a branch of its own.
                        errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.unsupportedtoken";
                        return;
                    }

                } else {
                    // Other tokens are added with a leading space; a null token at EOF adds only
                    // the space, which the final trims remove.
                    collectedData.append(SEPARATOR).append(currentToken == null? "" : currentToken);
                }

                // Runs after the token has been handled, so a first token that is not SELECT is
                // appended before it is rejected.
                if (firstToken) {
                    if (!SELECT_TOKEN.equalsIgnoreCase(commandToken)) {
                        errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.noselect";
                        return;
                    }

                    firstToken = false;
                }

            }
            while(tokenType != MultiLineStringTokenizer.TokenType.EOF);

            // At end of input the open clause is stored trimmed if it is FROM, WHERE or ORDER. An
            // open join or GROUP text is not stored, which leaves orderBy blank.
            if (FROM_TOKEN.equals(currentCommandToken)) {
                from = collectedData.toString().trim();
            }
            else if (WHERE_TOKEN.equals(currentCommandToken)) {
                where = collectedData.toString().trim();
            }
            else if (ORDER_BY_START_TOKEN.equals(currentCommandToken)) {
                orderBy = collectedData.toString().trim();
            }

            // At most one of these three keys is set, checked in this order, so a query needs
            // columns, a FROM text and an ORDER BY text to pass.
            if (StringUtils.isBlank(listedColumns)) {
                errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.nocolumns";
            }
            else if (StringUtils.isBlank(from)) {
                errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.nofrom";
            }
            else if (StringUtils.isBlank(orderBy)) {
                errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.noorderby";
            }
        }

        /**
         * Null until a problem is found, then the i18n key of the first one; the fields below then
         * hold only what was parsed before it.
         */
        private String errorMessageKey;
        private String rawQuery;
        /**
         * Clause texts without their keywords. Those closed by ORDER BY or GROUP BY are stored
         * untrimmed; the others are trimmed.
         */
        private String listedColumns;
        private String from;
        private String joins;
        private String group;
        private String where;
        private String orderBy;
        /**
         * hasJoins is set by the first join word and hasGroupBy by GROUP BY; they decide whether
         * the rebuilt queries include joins and a GROUP BY clause.
         */
        private boolean hasJoins;
        private boolean hasGroupBy;

        /**
         * False exactly when loadFromQuery set no error key, that is when every check passed.
         */
        public boolean hasErrors() {
            return StringUtils.isNotBlank(errorMessageKey);
        }


        /**
         * Returns the localised text of the stored key, or a fixed English placeholder when there
         * is no error.
         */
        public String getErrorMessage(I18nResolver i18n) {
            if (hasErrors()) {
                return i18n.getText(errorMessageKey);
            }
            else {
                return "No error key";
            }
        }

        public String getListedColumns() {
            return listedColumns;
        }

        /**
         * Splits the column list at each comma and trims each part, so name , id gives [name, id];
         * returns null when no column list was parsed.
         */
        public String[] getSplittedListedColumns() {
            String[]  splittedListedColumns = null;
            if (listedColumns != null) {
                splittedListedColumns =  listedColumns.split(",");
                for (int i = 0; i < splittedListedColumns.length; ++i) {
                    splittedListedColumns[i] = splittedListedColumns[i].trim();
                }
            }
            return splittedListedColumns;
        }

        public String getListedColumnById(int id) {
            String splittedListedColumns[] = getSplittedListedColumns();
            // Maps a zero-based column position to its text; an id outside 0 to count-1 gives
            // null.
            if ((id >= 0) && (id < splittedListedColumns.length)) {
                return splittedListedColumns[id];
            }
            return null;
        }

        public String getFrom() {
            return from;
        }

        public String getWhere() {
            return where;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public String getJoins() {
            return joins;
        }

        public String getGroup() {
            return group;
        }

        /**
         * Puts a leading space, then the non-blank parts in parentheses joined by AND: (a=1) AND
         * (b=2) when both are set, (b=2) when only the second is set, and an empty string when
         * both are blank.
         */
        public static String andWhere(String firstWherePart, String secondWherePart) {
            StringBuilder result = new StringBuilder();
            if (StringUtils.isNotBlank(firstWherePart) || StringUtils.isNotBlank(secondWherePart))
            {
                result.
                        append(SEPARATOR).
                        append(ADDITIONAL_WHERE_LEFT_TOKEN);

                if (StringUtils.isNotBlank(firstWherePart)) {
                    result.append(firstWherePart);

                    if(StringUtils.isNotBlank(secondWherePart)) {
                        result.
                                append(ADDITIONAL_WHERE_MID_TOKEN).
                                append(secondWherePart);
                    }
                }

                else {
                    result.append(secondWherePart);
                }

                result.append(ADDITIONAL_WHERE_RIGHT_TOKEN);
            }
            return result.toString();
        }


        /**
         * Rebuilds the parts in the fixed order SELECT, FROM, joins, WHERE, GROUP BY, ORDER BY,
         * LIMIT, OFFSET, combining the stored WHERE with additionalWhere through andWhere. With
         * columns name, from t, no stored WHERE, additionalWhere id=5, orderBy name, limit 10 and
         * offset 20, the result is SELECT name FROM t WHERE  (id=5) ORDER BY name LIMIT 10 OFFSET
         * 20, with a double space after WHERE.
         */
        public String getRequest(String additionalWhere, long limit, long offset) {

            StringBuilder result = new StringBuilder();

            //select
            result.
                    append(SELECT_TOKEN).
                    append(SEPARATOR).
                    append(listedColumns).
                    append(SEPARATOR);

            //from
            result.
                    append(FROM_TOKEN).
                    append(SEPARATOR).
                    append(from).
                    append(SEPARATOR);

            //joins
            if (hasJoins) {
                result.
                        append(joins).
                        append(SEPARATOR);
            }

            //where (with or without additional filter string)
            String fullWherePart = andWhere(where, additionalWhere);

            // An empty string from andWhere drops the WHERE keyword altogether.
            if (StringUtils.isNotBlank(fullWherePart)) {

                result.
                        append(WHERE_TOKEN).
                        append(SEPARATOR);

                result.append(fullWherePart).
                        append(SEPARATOR);
            }

            //group by
            if (hasGroupBy) {
                result.
                        append(GROUP_TOKEN).
                        append(SEPARATOR).
                        append(BY_TOKEN).
                        append(SEPARATOR).
                        append(group).
                        append(SEPARATOR);
            }

            //order by
            result.
                    append(ORDER_BY_TOKEN).
                    append(SEPARATOR).
                    append(orderBy).
                    append(SEPARATOR);

            //limit offset
            result.
                    append(LIMIT_TOKEN).
                    append(SEPARATOR).
                    append(limit).
                    append(SEPARATOR).
                    append(OFFSET_TOKEN).
                    append(SEPARATOR).
                    append(offset);

            // The result ends in the offset value, with no trailing space.
            return result.toString();
        }

        /**
         * Builds SELECT COUNT(*) over FROM, the joins and an optional WHERE. With GROUP BY, the
         * counts of the groups are counted once more, giving the number of rows. ORDER BY and
         * paging are not included.
         */
        public String getCountRequest(String additionalWhere) {
            StringBuilder result = new StringBuilder();

            //select
            result.
                    append(SELECT_TOKEN).
                    append(SEPARATOR).
                    append(COUNT_TOKEN).
                    append(SEPARATOR);

            //from
            result.
                    append(FROM_TOKEN).
                    append(SEPARATOR).
                    append(from).
                    append(SEPARATOR);

            //joins
            if (hasJoins) {
                result.
                        append(joins).
                        append(SEPARATOR);
            }

            //where (with or without additional filter string)
            String fullWherePart = andWhere(where, additionalWhere);

            if (StringUtils.isNotBlank(fullWherePart)) {

                result.
                        append(WHERE_TOKEN).
                        append(SEPARATOR);

                result.append(fullWherePart).
                        append(SEPARATOR);
            }

            //group by
            if (hasGroupBy) {
                result.
                        append(GROUP_TOKEN).
                        append(SEPARATOR).
                        append(BY_TOKEN).
                        append(SEPARATOR).
                        append(group);
                // The grouped count becomes a derived table with the alias grouped: from t and
                // group g give SELECT COUNT(*) FROM (SELECT COUNT(*) FROM t GROUP BY g) grouped,
                // spacing aside.
                return SELECT_TOKEN + SEPARATOR + COUNT_TOKEN + SEPARATOR + FROM_TOKEN + " (" + result + ") grouped";
            }

            return result.toString();
        }

        /**
         * Returns the source text as given, not a rebuilt query; ConfigurationItemType.toString,
         * saveToAcceptor and validate use this text.
         */
        @Override
        public String toString(){
            return rawQuery;
        }

        public String getRawQuery() {
            return rawQuery;
        }

        /**
         * Changes only the stored source; the parsed clauses keep their earlier values.
         */
        public void setRawQuery(String rawQuery) {
            this.rawQuery = rawQuery;
        }

        /**
         * Counts the words, split on single spaces, that equal token when case is ignored; a word
         * joined to other text, such as ORDER(, is not counted.
         */
        public Integer tokenCount(String query, String token)
        {
            String[] words = query.split(" ");
            Integer count = 0;
            for (int i = 0; i < words.length; i++) {
                if (token.equalsIgnoreCase(words[i])){
                    count++;
                }
            }
            return count;
        }
    }


    /**
     * A null donor leaves every field at its Java default (null, 0 or false) with empty parameter
     * collections; loadFromDonor instead defaults the three flags to true.
     */
    public ConfigurationItemType(ParameterDonor params) {
        if (params != null) {
            loadFromDonor(params);
        }
    }

    public ConfigurationItemType() {
    }

    private String key;
    private String name;
    private String pluralName;
    private String description;
    private String linkComponent;
    private DOQLQuery query;
    private int idIndex;
    /**
     * Raw text behind idIndex, kept so validate can tell blank or non-numeric input from a number;
     * loadFromDonor and setIdIndex(int, true) set it.
     */
    private String idIndexString;
    /**
     * Null means there is no last-updated column; hasLastUpdated and the last-updated helpers test
     * for this.
     */
    private Integer lastUpdatedIndex;
    private String lastUpdatedIndexString;
    private int collectionWeight;
    private String collectionWeightString;
    private ConfigurationItemDisplayName configurationItemDisplayName;
    /**
     * Parsed form of requiredColumnIndexesString with unparsable entries dropped; null when
     * nothing parsed.
     */
    private int requiredColumnIndexes[];
    private String requiredColumnIndexesString;
    private boolean filterVisible;
    private boolean collectable;
	private boolean defaultFilterEnabled;

    /**
     * The map and the list below hold the same parameter types, the map for lookup by key and the
     * list in insertion order; each method here that changes one also changes the other.
     */
    private Map<String, ParameterType> parameterTypesByKey = new LinkedHashMap<String, ParameterType>();

    private List<ParameterType> parameterTypes = new ArrayList<ParameterType>();

    /**
     * Keys of nested parameter objects that loadFromDonor could not turn into a ParameterType;
     * validate reports them all in one message.
     */
    private List<String> failedParameterKeys = new ArrayList<String>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLinkComponent() {
        return linkComponent;
    }

    public void setLinkComponent(String linkComponent) {
        this.linkComponent = linkComponent;
    }

    public DOQLQuery getQuery() {
        return query;
    }

    public void setQuery(DOQLQuery query) {
        this.query = query;
    }

    public int getIdIndex() {
        return idIndex;
    }

    /**
     * Leaves idIndexString as it is, so validate still checks the text loaded earlier.
     */
    public void setIdIndex(int idIndex) {
        setIdIndex(idIndex, false);
    }

    /**
     * With changeRaw, the raw text is replaced by the number, so validate judges the new value.
     */
    public void setIdIndex(int idIndex, boolean changeRaw) {
        this.idIndex = idIndex;

        if (changeRaw) {
            this.idIndexString = Integer.toString(idIndex);
        }
    }

    public String getSingleItemWherePart(String id) {
        if (query != null) {
            // Gives column=literal for the id column: with idIndex 0, columns d.pk, d.name and id
            // a'b, the result is d.pk='a''b'.
            return query.getListedColumnById(idIndex) + "=" + quoteLiteral(id);
        }
        return null;
    }

    /**
     * Doubles each single quote and wraps the value in quotes; null becomes the bare word NULL.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + StringUtils.replace(value, "'", "''") + "'";
    }

    /**
     * Returns column>'date' for the last-updated column, with the date formatted by
     * ObjectUtils.formatDate. The result is null when there is no query, no date or no
     * last-updated index, or when the index is past the end of the column list.
     */
    public String getLastUpdatedWherePart(Date lastUpdated) {
        if ((query != null) && (lastUpdated != null) && (hasLastUpdated())) {
            String lastUpdatedIndexColumnName = query.getListedColumnById(getLastUpdatedIndex());
            if (StringUtils.isNotBlank(lastUpdatedIndexColumnName)) {
                return query.getListedColumnById(getLastUpdatedIndex()) + ">'" + ObjectUtils.formatDate(lastUpdated) + "'";
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Returns the first simple DATETIME parameter type, in list order, whose collection index
     * equals lastUpdatedIndex; null when none matches or no index is set.
     */
    public SimpleParameterType getLastUpdatedParameterType() {
        if ((lastUpdatedIndex != null) && (parameterTypes != null)) {
            for (ParameterType parameterType: parameterTypes) {
                if ((parameterType instanceof SimpleParameterType)) {
                    SimpleParameterType simpleParameterType = (SimpleParameterType) parameterType;
                    if ((simpleParameterType.getSimpleValueType() == SimpleParameterType.SimpleValueType.DATETIME) &&
                            (simpleParameterType.getCollectionIndex() == lastUpdatedIndex.intValue())) {
                        return simpleParameterType;
                    }
                }
            }
        }
        return null;
    }

    public int getCollectionWeight() {
        return collectionWeight;
    }

    public void setCollectionWeight(int collectionWeight) {
        this.collectionWeight = collectionWeight;
    }

    public ConfigurationItemDisplayName getDisplayName() {
        return configurationItemDisplayName;
    }

    public void setDisplayName(ConfigurationItemDisplayName configurationItemDisplayName) {
        this.configurationItemDisplayName = configurationItemDisplayName;
    }

    public int[] getRequiredColumnIndexes() {
        return requiredColumnIndexes;
    }

    public void setRequiredColumnIndexes(int[] requiredColumnIndexes) {
        this.requiredColumnIndexes = requiredColumnIndexes;
    }

    /**
     * Entries that do not parse are dropped, so "1, x, 3" gives [1, 3]. If the text is blank or
     * nothing parses, the array is null. The text is kept, so validate reports such entries.
     */
    public void setRequiredColumnIndexesFromString(String requiredColumnIndexesString) {
        this.requiredColumnIndexesString = requiredColumnIndexesString;
        // Reset first, so an earlier array never survives a blank or wholly invalid text.
        requiredColumnIndexes = null;

        if (StringUtils.isNotBlank(requiredColumnIndexesString)) {
            String[] requiredColumnIndexesSplitted = requiredColumnIndexesString.split(",");
            List<Integer> requiredColumnIndexesList = new ArrayList<Integer>();
            for (int i = 0; i < requiredColumnIndexesSplitted.length; ++i) {
                try {
                    requiredColumnIndexesList.add(Integer.parseInt(requiredColumnIndexesSplitted[i].trim()) );
                }
                catch (Exception ex) {
                    // entries that are not numbers are skipped
                }
            }

            if (requiredColumnIndexesList.size() > 0) {
                requiredColumnIndexes = new int[requiredColumnIndexesList.size()];

                    for (int i = 0; i < requiredColumnIndexesList.size(); ++i) {
                        requiredColumnIndexes[i] = requiredColumnIndexesList.get(i);
                    }
            }
         }
    }

    /**
     * Strips the brackets from Arrays.toString, so [1, 3] becomes 1, 3, which
     * setRequiredColumnIndexesFromString reads back into the same array.
     */
    public String getRequiredColumnIndexesAsString() {
        if (requiredColumnIndexes == null) {
            return "";
        }
        else {
            String result = Arrays.toString(requiredColumnIndexes);
            result = result.substring(1, result.length() - 1);
            return result;
        }
    }

    public boolean isFilterVisible() {
        return filterVisible;
    }

    public void setFilterVisible(boolean filterVisible) {
        this.filterVisible = filterVisible;
    }

    public boolean isCollectable() {
        return collectable;
    }

    public void setCollectable(boolean collectable) {
        this.collectable = collectable;
    }

    public List<ParameterType> getParameterTypes() {
        return parameterTypes;
    }

    public ParameterType getParameterTypeByKey(String parameterTypeKey) {
        return parameterTypesByKey.get(parameterTypeKey);
    }

    /**
     * Replaces both views. With duplicate keys, the map keeps the last type while the list keeps
     * them all; failedParameterKeys is left unchanged.
     */
    public void setParameterTypes(Collection<ParameterType> parameterTypes) {
        parameterTypesByKey.clear();
        for (ParameterType parameterType: parameterTypes) {
            parameterTypesByKey.put(parameterType.getKey(), parameterType);
        }

        this.parameterTypes.clear();
        this.parameterTypes.addAll(parameterTypes);
    }

    /**
     * Also clears the failed keys, so each loadFromDonor starts from an empty state.
     */
    public void clearParameterTypes() {
        parameterTypesByKey.clear();
        parameterTypes.clear();
        failedParameterKeys.clear();
    }

    /**
     * Sorts a copy by ascending view weight and leaves parameterTypes in insertion order;
     * Collections.sort is stable, so equal weights keep their list order.
     */
    public List<ParameterType> getSortedParameterTypes() {
        List<ParameterType> sortedList = new ArrayList<ParameterType>(parameterTypes);

        Collections.sort(sortedList, new Comparator<ParameterType>() {
            @Override
            public int compare(ParameterType type1, ParameterType type2) {
                if (type1 == null) {
                    return 1;
                }
                else if (type2 == null) {
                    return 2;
                }
                else {
                    return Integer.compare(type1.getViewWeight(), type2.getViewWeight());
                }
            }
        });
        return sortedList;
    }

    /**
     * On a duplicate key the map entry is replaced, but the list gains a second entry.
     */
    public void addParameterType(ParameterType parameterType) {
        parameterTypesByKey.put(parameterType.getKey(), parameterType);
        parameterTypes.add(parameterType);
    }

    public String getPluralName() {
        return pluralName;
    }

    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

	public boolean isDefaultFilterEnabled() {
		return defaultFilterEnabled;
	}

	public void setDefaultFilterEnabled(boolean defaultFilterEnabled) {
		this.defaultFilterEnabled = defaultFilterEnabled;
	}
	
    /**
     * Equality and hashCode use key alone, and two null keys are equal, so types are the same
     * entry whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof ConfigurationItemType)) return false;
        if (key == null) {
            return ((ConfigurationItemType) obj).getKey() == null;
        }
        else {
            return key.equals(((ConfigurationItemType) obj).getKey());
        }
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return  "Key: " + key + "\n" +
                "Name: " + name + "\n" +
                "PluralName: " + pluralName + "\n" +
                "linkComponent: " + linkComponent + "\n" +
                "Query: " + query + "\n" +
                "IdIndex: " + idIndex + "\n" +
                "Weight: " + collectionWeight + "\n" +
                "DisplayName: " + configurationItemDisplayName + "\n" +
                "Required Columns: " + requiredColumnIndexes + "\n" +
                "Filter visible: " + filterVisible + "\n" +
                "Collectable: " + collectable + "\n" +
				"Default filter enabled: " + defaultFilterEnabled + "\n" +
                "Params: " + parameterTypes.toString();
    }

    /**
     * Writes each scalar property, then one child object per parameter type in view-weight order,
     * then the list of their keys in that order. getQuery() and getDisplayName() are dereferenced,
     * so both must be set beforehand.
     */
    @Override
    public void saveToAcceptor(ParameterAcceptor output) {

        output.addParameter(CONF_ITEM_TYPE_KEY, getKey());
        output.addParameter(CONF_ITEM_TYPE_NAME, getName());
        output.addParameter(CONF_ITEM_TYPE_PLURAL_NAME, getPluralName());
        output.addParameter(CONF_ITEM_TYPE_DESCRIPTION, getDescription());
        output.addParameter(CONF_ITEM_TYPE_LINK_COMPONENT, getLinkComponent());
        output.addParameter(CONF_ITEM_TYPE_DOQL, getQuery().toString());
        output.addParameter(CONF_ITEM_TYPE_ID_INDEX, getIdIndex());
        // Written as the Integer field itself, so a missing last-updated index is written as null.
        output.addParameter(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, lastUpdatedIndex);
        output.addParameter(CONF_ITEM_TYPE_WEIGHT, getCollectionWeight());
        output.addParameter(CONF_ITEM_TYPE_DISPLAY_NAME, getDisplayName().getFormat());
        output.addParameter(CONF_ITEM_TYPE_REQUIRED_INDEXES, getRequiredColumnIndexesAsString());
        output.addParameter(CONF_ITEM_TYPE_FILTER_VISIBLE, isFilterVisible());
        output.addParameter(CONF_ITEM_TYPE_COLLECTABLE, isCollectable());
        output.addParameter(CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED, isDefaultFilterEnabled());
        ParameterAcceptor parameterTypesAcceptor = output.generateChildAcceptorObject(CONF_ITEM_TYPE_PARAMETR_TYPES);
        List<String> orderedKeys = new ArrayList<String>();
        for (ParameterType parameterType: getSortedParameterTypes()) {
            ParameterAcceptor parameterTypeAcceptor = parameterTypesAcceptor.generateChildAcceptorObject(parameterType.getKey());
            parameterType.saveToAcceptor(parameterTypeAcceptor);
            orderedKeys.add(parameterType.getKey());
        }
        output.addParameter(CONF_ITEM_ORDERED_PARAMETER_TYPES_KEYS, orderedKeys);
    }

    @Override
    public void loadFromDonor(ParameterDonor input) {
        // Clears parameter types and failed keys so nothing from an earlier load remains; the
        // scalar fields are overwritten below.
        clearParameterTypes();

        setKey(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_KEY)));
        setName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_NAME)));
        setPluralName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_PLURAL_NAME)));
        setDescription(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DESCRIPTION)));
        setLinkComponent(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_LINK_COMPONENT)));
        // The int and the raw text come from the same entry; validate checks the text, while
        // getIdIndex returns the int.
        setIdIndex(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_ID_INDEX)));
        this.idIndexString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_ID_INDEX));

        this.lastUpdatedIndexString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_LAST_UPDATED_INDEX));
        // A blank entry means there is no last-updated column, kept as null rather than 0.
        if (StringUtils.isNotBlank(this.lastUpdatedIndexString)) {
            setLastUpdatedIndex(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_LAST_UPDATED_INDEX)));
        }
        else {
            this.lastUpdatedIndex = null;
        }

        setCollectionWeight(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_WEIGHT)));
        this.collectionWeightString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_WEIGHT));
        // Missing flags default to true here, unlike the false defaults of an object built empty.
        setFilterVisible(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_FILTER_VISIBLE), true));
        setCollectable(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_COLLECTABLE), true));
        setDefaultFilterEnabled(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED), true));
        // Grammar problems in the text do not throw; they stay inside the DOQLQuery for validate
        // to report. Only a D42Exception from tokenizing reaches the catch, and query then keeps
        // the value it had before this load.
        try{
            String doqlString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DOQL)).trim();
            DOQLQuery query = new DOQLQuery(doqlString);
            setQuery(query);
        }
        catch (D42Exception e) {
            log.error("Error parsing DOQL", e);

        }


        setDisplayName(new ConfigurationItemDisplayName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DISPLAY_NAME))));
        setRequiredColumnIndexesFromString(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_REQUIRED_INDEXES)));
        // Each key of the nested object names one parameter type. A key whose value is not a
        // nested object, or that createParameter turns into null, is added to failedParameterKeys
        // instead.
        ParameterDonor parameterTypesDonor = input.extractNestedObject(CONF_ITEM_TYPE_PARAMETR_TYPES);

        if (parameterTypesDonor != null) {
            for (String key: parameterTypesDonor.keys()) {
                ParameterDonor parameterTypeDonor = parameterTypesDonor.extractNestedObject(key);
                if (parameterTypeDonor != null) {
                    ParameterType parameterType = ParameterType.createParameter(parameterTypeDonor);
                    if (parameterType != null) {
                        addParameterType(parameterType);
                    }
                    else {
                        failedParameterKeys.add(key);
                    }
                }
                else {
                    failedParameterKeys.add(key);
                }
            }
        }
    }

    @Override
    public void clear(ParameterAcceptor output) {
        output.removeParameter(CONF_ITEM_TYPE_KEY);
        output.removeParameter(CONF_ITEM_TYPE_NAME);
        output.removeParameter(CONF_ITEM_TYPE_PLURAL_NAME);
        output.removeParameter(CONF_ITEM_TYPE_DESCRIPTION);
        output.removeParameter(CONF_ITEM_TYPE_LINK_COMPONENT);
        output.removeParameter(CONF_ITEM_TYPE_DOQL);
        output.removeParameter(CONF_ITEM_TYPE_LAST_UPDATED_INDEX);
        output.removeParameter(CONF_ITEM_TYPE_ID_INDEX);
        output.removeParameter(CONF_ITEM_TYPE_WEIGHT);
        output.removeParameter(CONF_ITEM_TYPE_DISPLAY_NAME);
        output.removeParameter(CONF_ITEM_TYPE_REQUIRED_INDEXES);
        output.removeParameter(CONF_ITEM_TYPE_FILTER_VISIBLE);
        output.removeParameter(CONF_ITEM_TYPE_COLLECTABLE);
		output.removeParameter(CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED);
    }

    /**
     * Adds one error for each failed check to errorHolder, under the matching parameter name and
     * localised with i18n; it does not stop at the first failure. With a non-null oldSchema, any
     * type already there with the same key is an error.
     */
    public void validate(I18nResolver i18n, ErrorHolder errorHolder, Schema oldSchema) {

        if (StringUtils.isBlank(key)) {
            errorHolder.addError(CONF_ITEM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.key.error.blank"));
        }
        else {
            if (oldSchema != null) {
                if (oldSchema.getByKey(key) != null) {
                    errorHolder.addError(CONF_ITEM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.key.error.unique"));
                }
            }

            // The key must be one or more ASCII letters, digits or underscores, so server_2 passes
            // and server-2 fails.
            if (!key.matches("[A-Za-z0-9_]+")) {
                errorHolder.addError(CONF_ITEM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.key.error.alphanumeric"));
            }

        }

        if (StringUtils.isBlank(name)) {
            errorHolder.addError(CONF_ITEM_TYPE_NAME, i18n.getText("com.evvelia.atlas.page.configuration.name.error.blank"));
        }

        if (StringUtils.isBlank(pluralName)) {
            errorHolder.addError(CONF_ITEM_TYPE_PLURAL_NAME, i18n.getText("com.evvelia.atlas.page.configuration.pluralname.error.blank"));
        }

        if (StringUtils.isBlank(linkComponent)) {
            errorHolder.addError(CONF_ITEM_TYPE_LINK_COMPONENT, i18n.getText("com.evvelia.atlas.page.configuration.linkcomponent.error.blank"));
        }

        if ((query == null) || (StringUtils.isBlank(query.toString()))){
            errorHolder.addError(CONF_ITEM_TYPE_DOQL, i18n.getText("com.evvelia.atlas.page.configuration.query.error.blank"));
        }
        else {
            if (query.hasErrors()) {
                errorHolder.addError(CONF_ITEM_TYPE_DOQL, query.getErrorMessage(i18n));
            }
        }

        // Checks the raw text rather than idIndex, since only the text shows whether the entry was
        // blank or malformed.
        if (StringUtils.isBlank(this.idIndexString)) {
            errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.blank"));
        }
        else {
            try {
                Integer.parseInt(this.idIndexString);
                // The sign is taken from the idIndex field, and the text only has to parse.
                if (this.idIndex < 0) {
                    errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.negative"));
                }

            }
            catch (Exception ex) {
                errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.format"));
            }
        }

        // Optional: a blank text means there is no last-updated column and is not an error.
        if (!StringUtils.isBlank(this.lastUpdatedIndexString)) {
            try {
                int checkIndex = Integer.parseInt(this.lastUpdatedIndexString);

                if (checkIndex < 0) {
                    errorHolder.addError(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.lastupdated.error.negative"));
                }
            }

            catch (Exception ex) {
                errorHolder.addError(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.lastupdated.error.format"));
            }
        }

        // Unlike the last-updated index, a blank weight is an error.
        if (StringUtils.isBlank(this.collectionWeightString)) {
            errorHolder.addError(CONF_ITEM_TYPE_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.collectionweight.blank"));
        }
        else {
            try {
                Integer.parseInt(this.collectionWeightString);
            }
            catch (Exception ex) {
                errorHolder.addError(CONF_ITEM_TYPE_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.collectionweight.error.format"));
            }
        }

        if ((configurationItemDisplayName == null) || (StringUtils.isBlank(configurationItemDisplayName.getFormat()))) {
            errorHolder.addError(CONF_ITEM_TYPE_DISPLAY_NAME, i18n.getText("com.evvelia.atlas.page.configuration.displayname.error.blank"));
        }


        // Each comma-separated entry must parse as an integer, blanks around it aside. The first
        // negative entry adds one error and stops the scan.
        if (StringUtils.isNotBlank(requiredColumnIndexesString)) {
            try {
                String[] splittedIndexStrings = requiredColumnIndexesString.split(",");
                for (String splittedIndexString: splittedIndexStrings) {
                    int splittedIndex = Integer.parseInt(splittedIndexString.trim());

                    if (splittedIndex < 0) {
                        errorHolder.addError(CONF_ITEM_TYPE_REQUIRED_INDEXES, i18n.getText("com.evvelia.atlas.page.configuration.requiredindexes.error.format"));
                        break;
                    }
                }
            }
            catch (Exception ex) {
                errorHolder.addError(CONF_ITEM_TYPE_REQUIRED_INDEXES, i18n.getText("com.evvelia.atlas.page.configuration.requiredindexes.error.format"));
            }
        }

        // Parameter errors go into a nested holder, one level deeper for each type key; failed
        // keys are joined with commas into a single message.
        if (parameterTypes != null) {
            ErrorHolder parametersErrorHolder = errorHolder.getNestedErrorHolder(CONF_ITEM_TYPE_PARAMETR_TYPES);
            if (failedParameterKeys.size() > 0) {
                parametersErrorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.page.configuration.parameter.extract.error", ObjectUtils.stringJoin(", ", failedParameterKeys)));
            }
            for (ParameterType parameterType: parameterTypes) {
                ErrorHolder parameterErrorHolder = parametersErrorHolder.getNestedErrorHolder(parameterType.getKey());
                parameterType.validate(i18n, parameterErrorHolder, null);
            }
        }
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getLastUpdatedIndex() {
        return lastUpdatedIndex;
    }

    public void setLastUpdatedIndex(Integer lastUpdatedIndex) {
        this.lastUpdatedIndex = lastUpdatedIndex;
    }

    /**
     * True whenever a last-updated index has been loaded or set, even one beyond the end of the
     * column list.
     */
    public boolean hasLastUpdated() {
        return lastUpdatedIndex != null;
    }
}
