/*
 * Models one configuration item type of a schema: its names, link component, a DOQL query that
 * selects its records, column indexes into that query's select list, flags and a set of parameter
 * types. The nested DOQLQuery splits query text into column list, FROM, WHERE and ORDER BY parts,
 * records the first grammar error as an i18n key instead of throwing, and rebuilds paged and
 * counting requests from those parts. The outer class reads from a ParameterDonor and writes to a
 * ParameterAcceptor through matching key constants. It keeps the raw text of numeric fields beside
 * their parsed values, and validate reports problems from both into an ErrorHolder.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Equality and hashing use only the key, so two instances with the same key count as the same type
 * in sets and maps, whatever their other fields hold.
 */
public class ConfigurationItemType implements Parameterizable {
	/** The log */
	private final static Logger.Log log = Logger.getInstance(ConfigurationItemType.class);
	
	/*
	 * Parameter tokens 
	 */
	public static final String CONF_ITEM_TYPE_KEY = "key";
	/**
	 * Each constant is the parameter name used in saveToAcceptor, loadFromDonor and clear, and the
	 * field name given to ErrorHolder in validate, so renaming one changes the stored format and
	 * the error field together.
	 */
	public static final String CONF_ITEM_TYPE_NAME = "name";
	public static final String CONF_ITEM_TYPE_PLURAL_NAME = "pluralName";
	public static final String CONF_ITEM_TYPE_DESCRIPTION = "description";
	public static final String CONF_ITEM_TYPE_LINK_COMPONENT = "linkComponent";
	public static final String CONF_ITEM_TYPE_DOQL = "query";
	public static final String CONF_ITEM_TYPE_ID_INDEX = "idIndex";
	public static final String CONF_ITEM_TYPE_LAST_UPDATED_INDEX = "lastUpdatedIndex";
	public static final String CONF_ITEM_TYPE_WEIGHT = "collectionWeight";
	public static final String CONF_ITEM_TYPE_DISPLAY_NAME =  "displayName";
	public static final String CONF_ITEM_TYPE_REQUIRED_INDEXES = "requiredIndexes";
	public static final String CONF_ITEM_TYPE_FILTER_VISIBLE = "filterVisible";
	public static final String CONF_ITEM_TYPE_COLLECTABLE = "collectable";
	public static final String CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED = "defaultFilterEnabled";
	
	/**
	 * Names the nested acceptor or donor object that holds one child object per parameter type,
	 * keyed by that type's key.
	 */
	public static final String CONF_ITEM_TYPE_PARAMETR_TYPES = "parameterTypes";
	/**
	 * Names the list of parameter type keys that saveToAcceptor writes in view-weight order beside
	 * the nested objects.
	 */
	public static final String CONF_ITEM_ORDERED_PARAMETER_TYPES_KEYS = "orderedParameterTypeKeys";
	
	
	/*
	 * Basic fields
	 */
	private String key;
	private String name;
	private String pluralName;
	private String description;
	private String linkComponent;
	
	
	/**
	 * Holds a query split into its parts plus the raw text it came from. Parsing happens in the
	 * constructor; grammar problems set errorMessageKey and stop parsing, so callers must check
	 * hasErrors before trusting the parts.
	 */
	public static class DOQLQuery {
		/** Separators */
		public static final String SEPARATOR = " ";
		/** Tokens */		
		public static final String SELECT_TOKEN = "SELECT";
		public static final String FROM_TOKEN = "FROM";
		public static final String WHERE_TOKEN = "WHERE";
		public static final String ORDER_BY_START_TOKEN = "ORDER";
		public static final String ORDER_BY_END_TOKEN = "BY";
		public static final String ORDER_BY_TOKEN = ORDER_BY_START_TOKEN + SEPARATOR + ORDER_BY_END_TOKEN;
		/** Tokens for filters */
		public static final String GROUP_TOKEN = "GROUP";
		public static final String HAVING_TOKEN = "HAVING";
		public static final String COUNT_TOKEN = "COUNT(*)";		
		public static final String ADDITIONAL_WHERE_LEFT_TOKEN = "(";
		public static final String ADDITIONAL_WHERE_MID_TOKEN = ") AND (";
		public static final String ADDITIONAL_WHERE_RIGHT_TOKEN = ")";
		/** Tokens for Pagination */
		public static final String LIMIT_TOKEN = "LIMIT";
		public static final String OFFSET_TOKEN = "OFFSET";
		
		/**
		 * Only failures that surface as D42Exception escape; query text that breaks the grammar
		 * still yields an object, with the error kept in errorMessageKey.
		 */
		public DOQLQuery(String query) throws D42Exception {
			loadFromQuery(query);
		}
		
		/**
		 * The match ignores case but returns the constant from the array, so "select" or "Select"
		 * comes back as SELECT and later equals checks against the constants work. A null token
		 * matches nothing and gives null.
		 */
		private String checkTokenInArray(String[] tokenArray, String token) {
			for (String checkToken : tokenArray) {
				if (checkToken.equalsIgnoreCase(token)) {
					return checkToken;
				}
			}
			return null;
		}
		
		private void loadFromQuery(String query) throws D42Exception {
			// The raw text is stored first, so even a query that fails to parse still prints and
			// saves as typed.
			rawQuery = query;
			MultiLineStringTokenizer st = new MultiLineStringTokenizer(query);
			// Quoted parts stay whole with their quotes and spaces are not returned, so each token
			// is a word or literal and the parser rejoins them with single spaces.
			st.setIncludeQuotesInToken(true);
			st.setReturnSpaces(false);
			// GROUP and HAVING fall to the unsupportedtoken branch. LIMIT and OFFSET give
			// usedtoken, since getRequest always appends its own paging clauses.
			String[] commandTokens = new String[] {SELECT_TOKEN, FROM_TOKEN, WHERE_TOKEN, ORDER_BY_START_TOKEN, ORDER_BY_END_TOKEN, GROUP_TOKEN, HAVING_TOKEN, LIMIT_TOKEN, OFFSET_TOKEN};
			MultiLineStringTokenizer.TokenType tokenType;
			// Tracks which section is open; the keyword branches use it to enforce the order
			// SELECT, FROM, optional WHERE, ORDER BY.
			String currentCommandToken = null;
			StringBuilder collectedData = new StringBuilder();
			boolean firstToken = true;
			do {
				tokenType = st.nextToken();
				String currentToken = st.getCurrentToken();
				String commandToken = checkTokenInArray(commandTokens, currentToken);
				// Keywords match only as whole tokens, so a column such as "fromDate" is plain
				// data, not FROM.
				if (currentToken != null && commandToken != null) {
					if (SELECT_TOKEN.equals(commandToken)) {
						if (!firstToken) {
							errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.selectinside";
							return;
						}
						// A fresh builder drops anything gathered before SELECT, though the
						// first-token check below already rejects such input.
						currentCommandToken = commandToken;
						collectedData = new StringBuilder();
					} else if (FROM_TOKEN.equals(commandToken)) {
						if (!SELECT_TOKEN.equals(currentCommandToken)) {
							errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.frominside";
							return;
						}
						// Text gathered since SELECT becomes the column list, which
						// getSplittedListedColumns later cuts at commas.
						listedColumns = collectedData.toString().trim();
						collectedData = new StringBuilder();
						currentCommandToken = commandToken;
					} else if (WHERE_TOKEN.equals(commandToken)) {
						if (!FROM_TOKEN.equals(currentCommandToken)) {
							errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.whereinside";
							return;
						}
						from = collectedData.toString().trim();
						collectedData = new StringBuilder();
						currentCommandToken = commandToken;
					} else if (ORDER_BY_START_TOKEN.equals(commandToken)) {
						// ORDER and BY are read as a pair here, so a lone BY elsewhere falls to
						// unsupportedtoken.
						boolean orderByFound = false;
						StringBuilder orderBy = new StringBuilder(currentToken);
						// BY must be the next token, in any case. If input ends here, the null
						// token gives the byorder error.
						st.nextToken();
						currentToken = st.getCurrentToken();
						if (currentToken != null && ORDER_BY_END_TOKEN.equalsIgnoreCase(currentToken)) {
							orderBy.append(SEPARATOR).append(currentToken);
							orderByFound = true;
						}
						if (!orderByFound) {
							errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.byorder";
							return;
						}
						// ORDER BY is accepted only after FROM or WHERE, and it closes whichever
						// of those is open. Example: "SELECT id FROM t ORDER BY id" stores t as
						// from here and leaves "id" to be collected as the order part.
						if (FROM_TOKEN.equals(currentCommandToken)) {
							from = collectedData.toString();
						} else if (WHERE_TOKEN.equals(currentCommandToken)){
							where = collectedData.toString();
						} else {
							errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.orderinside";
							return;
						}
						collectedData = new StringBuilder();
						currentCommandToken = commandToken;
					} else if (LIMIT_TOKEN.equals(commandToken) || OFFSET_TOKEN.equals(commandToken)) {
						errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.usedtoken";
						return;
					} else {
						errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.unsupportedtoken";
						return;
					}
				} else {
					// Non-keyword tokens are appended with a leading space; the trims when a
					// section closes remove the first one.
					if (currentToken != null) {
						collectedData.append(SEPARATOR).append(currentToken);
					}
				}
				// Runs after the token is handled, so "FROM t" fails with frominside from the
				// branch above before this noselect check. "x SELECT" reaches here with no keyword
				// and gives noselect; a null first token gives noselect too.
				if (firstToken) {
					if (!SELECT_TOKEN.equalsIgnoreCase(commandToken)) {
						errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.noselect";
						return;
					}
					firstToken = false;
				}
			} while (tokenType != MultiLineStringTokenizer.TokenType.EOF); 
			// Whatever was collected after the last keyword belongs to the section still open when
			// input ends.
			if (FROM_TOKEN.equals(currentCommandToken)) {
				from = collectedData.toString().trim();
			} else if (WHERE_TOKEN.equals(currentCommandToken)){
				where = collectedData.toString().trim();
			} else if (ORDER_BY_START_TOKEN.equals(currentCommandToken)) {
				orderBy = collectedData.toString().trim();
			}
			
			// Columns, FROM and ORDER BY are required and WHERE is optional, so "SELECT id FROM t"
			// parses up to here and then fails with noorderby.
			if (StringUtils.isBlank(listedColumns)) {
				errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.nocolumns";
				return;
			}
			if (StringUtils.isBlank(from)) {
				errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.nofrom";
				return;
			}
			if (StringUtils.isBlank(orderBy)) {
				errorMessageKey = "com.evvelia.atlas.page.configuration.query.error.noorderby";
				return;
			}
		}
		
		/**
		 * Holds the i18n key of the first parse error; null means no error was found.
		 */
		private String errorMessageKey = null;
		private String rawQuery;
		private String listedColumns;
		private String from;
		private String where;
		private String orderBy;
		
		
		
		public boolean hasErrors() {
			return StringUtils.isNotBlank(errorMessageKey);
		}
		
		/**
		 * The key is resolved through the given resolver; without an error a fixed English text
		 * comes back.
		 */
		public String getErrorMessage(I18nResolver i18n) {
			if (hasErrors()) {
				return i18n.getText(errorMessageKey);
			} else {
				return "No error key";
			}
		}
		
		public String getListedColumns() {
			return listedColumns;
		}
		
		/**
		 * Splits at every comma and trims each part. Example: "id , name" gives ["id", "name"]. A
		 * null column list gives null rather than an empty array.
		 */
		public String[] getSplittedListedColumns() {
			String[] splittedListedColumns = null;
			if (listedColumns != null) { 
				splittedListedColumns = listedColumns.split(",");
				for (int i = 0; i < splittedListedColumns.length; i++) {
					splittedListedColumns[i] = splittedListedColumns[i].trim();
				}
			}
			return splittedListedColumns;
		}
		
		/**
		 * Splits again on each call; an index below zero, past the end or without a column list
		 * gives null.
		 */
		public String getListedColumnById(int id) {
			String[] splittedListedColumns = getSplittedListedColumns();
			if (splittedListedColumns != null && id >= 0 && id < splittedListedColumns.length) {
				return splittedListedColumns[id];
			} else {
				return null;
			}
		}
		
		/**
		 * None of the part setters change rawQuery, and rawQuery is what toString and the outer
		 * saveToAcceptor write, so edits made through them are not saved.
		 */
		public void setListedColumns(String listedColumns) {
			this.listedColumns = listedColumns;
		}
		public String getFrom() {
			return from;
		}
		
		public void setFrom(String from) {
			this.from = from;
		}
		
		public String getWhere() {
			return where;
		}
		
		public void setWhere(String where) {
			this.where = where;
		}
		
		public String getOrderBy() {
			return orderBy;
		}
		
		public void setOrderBy(String orderBy) {
			this.orderBy = orderBy;
		}
		
		/**
		 * Wraps each non-blank part in parentheses and joins them with AND, always starting with a
		 * space. Example: ("a=1", "b=2") gives " (a=1) AND (b=2)", ("", "b=2") gives " (b=2)", and
		 * two blank parts give an empty string.
		 */
		public static String andWhere(String firstWherePart, String secondWherePart) {
			StringBuilder result = new StringBuilder();
			if (StringUtils.isNotBlank(firstWherePart) || StringUtils.isNotBlank(secondWherePart)) {
				result.append(SEPARATOR).append(ADDITIONAL_WHERE_LEFT_TOKEN);
				if (StringUtils.isNotBlank(firstWherePart)) {
					result.append(firstWherePart);
					if (StringUtils.isNotBlank(secondWherePart)) {
						result.append(ADDITIONAL_WHERE_MID_TOKEN).append(secondWherePart);
					}
				} else {
					result.append(secondWherePart);
				}
				result.append(ADDITIONAL_WHERE_RIGHT_TOKEN);
			}
			return result.toString();
		}
		
		/**
		 * Rebuilds the query from the stored parts rather than rawQuery and appends paging.
		 * Example: columns "id", from "t", where "x=1", order "id", additional "y=2", limit 10,
		 * offset 20 gives "SELECT id FROM t WHERE  (x=1) AND (y=2) ORDER BY id LIMIT 10 OFFSET
		 * 20"; the double space comes from andWhere's leading space.
		 */
		public String getRequest(String additionalWhere, long limit, long offset) {
			StringBuilder result = new StringBuilder();
			result.append(SELECT_TOKEN).append(SEPARATOR).append(listedColumns).append(SEPARATOR).append(FROM_TOKEN).append(SEPARATOR).append(from).append(SEPARATOR);
			
			String fullWherePart = andWhere(where, additionalWhere);
			if (StringUtils.isNotBlank(fullWherePart)) {
				result.append(WHERE_TOKEN).append(SEPARATOR);
				result.append(fullWherePart).append(SEPARATOR);
			}
			result.append(ORDER_BY_TOKEN).append(SEPARATOR).append(orderBy).append(SEPARATOR);
			
			result.append(LIMIT_TOKEN).append(SEPARATOR).append(limit).append(SEPARATOR).append(OFFSET_TOKEN).append(SEPARATOR).append(offset);
			
			return result.toString();
		}
		
		/**
		 * Uses the same FROM and combined WHERE as getRequest but leaves out ORDER BY and paging,
		 * so the count covers every matching row; the result ends with a space.
		 */
		public String getCountRequest(String additionalWhere) {
			StringBuilder result = new StringBuilder();
			result.append(SELECT_TOKEN).append(SEPARATOR).append(COUNT_TOKEN).append(SEPARATOR).append(FROM_TOKEN).append(SEPARATOR).append(from).append(SEPARATOR);
			String fullWherePart = andWhere(where, additionalWhere);
			if (StringUtils.isNotBlank(fullWherePart)) {
				result.append(WHERE_TOKEN).append(SEPARATOR);
				result.append(fullWherePart).append(SEPARATOR);
			}
			return result.toString();
		}

		@Override
		public String toString() {
			return rawQuery;
		}

		/**
		 * The text exactly as given, which toString returns as well.
		 */
		public String getRawQuery() {
			return rawQuery;
		}

		/**
		 * Only the stored text changes; the parsed parts and errorMessageKey stay as the
		 * constructor left them.
		 */
		public void setRawQuery(String rawQuery) {
			this.rawQuery = rawQuery;
		}
		
	}
	/**
	 * Stays null until loadFromDonor parses a query or setQuery is called; the where-part builders
	 * return null while it is null.
	 */
	private DOQLQuery query;
	
	/*
	 * ID index in Select
	 */
	private int idIndex;
	
	/**
	 * Raw text of the id index as loaded, kept so validate can report a value that intValue could
	 * not read properly.
	 */
	private String idIndexString;

	/*
	 * Last modified time in Select
	 */
	private Integer lastUpdatedIndex;
	
	/**
	 * Raw text of the last-updated index; blank means the type has no last-updated column.
	 */
	private String lastUpdatedIndexString;
	
	/*
	 * Weight index for collection
	 */
	private int collectionWeight;
	/**
	 * Raw text of the collection weight, checked by validate while collectionWeight holds the
	 * parsed number.
	 */
	private String collectionWeightString;
	
	/*
	 * Display Name formatter
	 */
	private ConfigurationItemDisplayName configurationItemDisplayName;
	
	/*
	 * Display in filter
	 */
	private int[] requiredColumnIndexes;
	/**
	 * Text last given to setRequiredColumnIndexesFromString, kept so validate sees entries the
	 * parser dropped.
	 */
	private String requiredColumnIndexesString;
	private boolean filterVisible;
	private boolean collectable;
	private boolean defaultFilterEnabled;
	
	/**
	 * A null donor leaves the defaults: empty parameter lists, zero indexes, false flags and a
	 * null query.
	 */
	public ConfigurationItemType(ParameterDonor params) {
		if (params != null) {
			loadFromDonor(params);
		}
	}
	
	public ConfigurationItemType() {}
	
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
	 * Leaves idIndexString alone, so validate still checks the text that was loaded rather than
	 * this number.
	 */
	public void setIdIndex(int idIndex) {
		setIdIndex(idIndex, false);
	}
	
	/**
	 * With changeRaw true the raw text is rewritten to match, so later validation sees the new
	 * number instead of the text that was loaded.
	 */
	public void setIdIndex(int idIndex, boolean changeRaw) {
		this.idIndex = idIndex;
		if (changeRaw) {
			this.idIndexString = Integer.toString(idIndex);
		}
	}

	/**
	 * Picks the select-list column at idIndex and compares it to the id. Example: columns "id,
	 * name", idIndex 0 and id "7" give "id=7".
	 */
	public String getSingleItemWherePart(String id) {
		if (query != null) {
			return query.getListedColumnById(idIndex) + "=" + toIdLiteral(id);
		} else {
			return null;
		}
	}
	
	/**
	 * Only an all-digit id goes in bare; anything else is quoted, with inner single quotes
	 * doubled. Example: "42" gives 42, "ab'c" gives 'ab''c', "-5" gives '-5', and null gives
	 * 'null'.
	 */
	private static String toIdLiteral(String id) {
		if (StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id)) {
			return id;
		}
		return "'" + StringUtils.replace(String.valueOf(id), "'", "''") + "'";
	}
	
	/**
	 * Builds "column>'date'" with the date text from ObjectUtils.formatDate. It returns null
	 * without a query, a date or a last-updated index, or when the index points outside the column
	 * list.
	 */
	public String getLastUpdatedWherePart(Date lastUpdated) {
		if (query != null && lastUpdated != null && hasLastUpdated()) {
			String lastUpdatedIndexColumnName = query.getListedColumnById(getLastUpdatedIndex());
			if (StringUtils.isNotBlank(lastUpdatedIndexColumnName)) {
				return query.getListedColumnById(getLastUpdatedIndex()) + ">'" + ObjectUtils.formatDate(lastUpdated) + "'";
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the first SimpleParameterType in list order whose value type is DATETIME and whose
	 * collection index equals lastUpdatedIndex, or null if none does.
	 */
	public SimpleParameterType getLastUpdatedParameterType() {
		if (lastUpdatedIndex != null && parameterTypes != null) {
			for (ParameterType parameterType : parameterTypes) {
				if (parameterType instanceof SimpleParameterType) {
					SimpleParameterType simpleParameterType = ((SimpleParameterType)parameterType);
					if (simpleParameterType.getSimpleValueType() == SimpleParameterType.SimpleValueType.DATETIME && simpleParameterType.getCollectionIndex() == lastUpdatedIndex) {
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
	 * Entries that fail to parse are dropped. For example, "1, x, 3" gives [1, 3]. If nothing
	 * parses, the array stays null. The text is kept, so validate reports such entries.
	 */
	public void setRequiredColumnIndexesFromString(String requiredColumnIndexesString) {
		this.requiredColumnIndexesString = requiredColumnIndexesString;
		// Cleared first, so a blank string or one whose entries all fail to parse leaves no
		// indexes from an earlier call.
		this.requiredColumnIndexes = null;
		if (StringUtils.isNotBlank(requiredColumnIndexesString)) {
			String[] requiredColumnIndexesSplitted = requiredColumnIndexesString.split(",");
			List<Integer> requiredColumnIndexesList = new ArrayList<Integer>();
			for (int i = 0; i < requiredColumnIndexesSplitted.length; i++) {
				try {
					requiredColumnIndexesList.add(Integer.valueOf(Integer.parseInt(requiredColumnIndexesSplitted[i].trim())));
				} catch (Exception e) {
				} 
			}
			if (requiredColumnIndexesList.size() > 0) {
				this.requiredColumnIndexes = new int[requiredColumnIndexesList.size()];
				for (int i = 0; i < requiredColumnIndexesList.size(); i++) {
					this.requiredColumnIndexes[i] = requiredColumnIndexesList.get(i);
				}
			}
		}
	}
	
	/**
	 * Turns [1, 3] into "1, 3" by cutting the brackets from Arrays.toString; null gives "". The
	 * output can be fed back into setRequiredColumnIndexesFromString.
	 */
	public String getRequiredColumnIndexesAsString() {
		if (requiredColumnIndexes == null) {
			return "";
		} else {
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
	
	/**
	 * Both collections hold the same parameter types: the map for lookup by key, the list for
	 * order. With duplicate keys the map keeps the last one added while the list keeps all of
	 * them.
	 */
	private Map<String, ParameterType> parameterTypesByKey = new LinkedHashMap<String, ParameterType>();
	private List<ParameterType> parameterTypes = new ArrayList<ParameterType>();
	/**
	 * Keys whose nested object was missing or could not be turned into a parameter type by
	 * loadFromDonor; validate lists them in one error.
	 */
	private List<String> failedParameterKeys = new ArrayList<String>(); // Used for extraction 
	
	
	public List<ParameterType> getParameterTypes() {
		return parameterTypes;
	}
	
	public ParameterType getParameterTypeByKey(String parameterTypeKey) {
		return parameterTypesByKey.get(parameterTypeKey);
	}
	
	/**
	 * Replaces the map and list contents but keeps failedParameterKeys, so extraction errors from
	 * a load still show in validate.
	 */
	public void setParameterTypes(Collection<ParameterType> parameterTypes) {
		parameterTypesByKey.clear();
		for (ParameterType parameterType : parameterTypes) {
			parameterTypesByKey.put(parameterType.getKey(), parameterType);
		}
		this.parameterTypes.clear();
		this.parameterTypes.addAll(parameterTypes);
	}
	
	/**
	 * Also empties failedParameterKeys, so a reload starts from nothing.
	 */
	public void clearParameterTypes() {
		parameterTypesByKey.clear();
		this.parameterTypes.clear();
		failedParameterKeys.clear();
	}
	
	/**
	 * Sorts a copy by ascending view weight; Collections.sort is stable, so equal weights keep
	 * their list order, and the stored list is not changed.
	 */
	public List<ParameterType> getSortedParameterTypes() {
		List<ParameterType> sortedList = new ArrayList<ParameterType>(parameterTypes);
		Collections.sort(sortedList, new Comparator<ParameterType>() {

			@Override
			public int compare(ParameterType type1, ParameterType type2) {
				if (type1 == null) {
					return 1;
				} else if (type2 == null) {
					return 2;
				} else {
					return Integer.compare(type1.getViewWeight(), type2.getViewWeight());
				}
			}			
		});
		return sortedList;
	}

	
	/**
	 * Adds to both collections; a repeated key replaces the map entry but adds a second list
	 * entry.
	 */
	public void addParameterType(ParameterType parameterType) {
		parameterTypesByKey.put(parameterType.getKey(), parameterType);
		this.parameterTypes.add(parameterType);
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

	@Override
	public boolean equals(Object obj) {
		// Any object whose class is not ConfigurationItemType or a subclass is unequal; two types
		// with null keys are equal.
		if (obj == null || !(obj instanceof ConfigurationItemType)) {
			return false;
		} else {
			if (key == null) {
				return ((ConfigurationItemType)obj).getKey() == null; 
			} else {
				return key.equals(((ConfigurationItemType)obj).getKey());
			}
		}
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the key, with 0 for a null key.
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString() {
		// Multi-line debug text; the query part shows the raw query text.
		return "Key: " + key + "\nName: " + name + "\nPluralName: " + pluralName + "\nlinkComponent: " + linkComponent + "\nQuery: " + query + "\nIdIndex: " + idIndex + "\nWeight: " + collectionWeight + "\nDisplayName: " + configurationItemDisplayName + "\nRequired Columns: " + Arrays.toString(requiredColumnIndexes) + "\nFilter visible: " + filterVisible + "\nCollectable: " + collectable + "\nDefault filter enabled: " + defaultFilterEnabled + "\nParams: " + parameterTypes.toString();
	}

	@Override
	public void saveToAcceptor(ParameterAcceptor output) {
		// Scalars are written first under the constants above, and the display name is stored as
		// its format text.
		output.addParameter(CONF_ITEM_TYPE_KEY, getKey());
		output.addParameter(CONF_ITEM_TYPE_NAME, getName());
		output.addParameter(CONF_ITEM_TYPE_PLURAL_NAME, getPluralName());
		output.addParameter(CONF_ITEM_TYPE_DESCRIPTION, getDescription());
		output.addParameter(CONF_ITEM_TYPE_LINK_COMPONENT, getLinkComponent());
		// The query is saved as its raw text, so loadFromDonor reparses it on the next read.
		output.addParameter(CONF_ITEM_TYPE_DOQL, getQuery().toString());
		output.addParameter(CONF_ITEM_TYPE_ID_INDEX, getIdIndex());
		// The boxed field is written directly, so a type with no last-updated index writes null
		// under this name.
		output.addParameter(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, lastUpdatedIndex);
		output.addParameter(CONF_ITEM_TYPE_WEIGHT, getCollectionWeight());
		output.addParameter(CONF_ITEM_TYPE_DISPLAY_NAME, getDisplayName().getFormat());
		output.addParameter(CONF_ITEM_TYPE_REQUIRED_INDEXES, getRequiredColumnIndexesAsString());
		output.addParameter(CONF_ITEM_TYPE_FILTER_VISIBLE, isFilterVisible());
		output.addParameter(CONF_ITEM_TYPE_COLLECTABLE, isCollectable());
		output.addParameter(CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED, isDefaultFilterEnabled());

		// Each parameter type gets its own child object under its key, written in view-weight
		// order, and that same order is recorded in the key list below.
		ParameterAcceptor parameterTypesAcceptor = output.generateChildAcceptorObject(CONF_ITEM_TYPE_PARAMETR_TYPES);
		List<String> orderedKeys = new ArrayList<String>();
		for (ParameterType parameterType : getSortedParameterTypes()) {
			ParameterAcceptor parameterTypeAcceptor = parameterTypesAcceptor.generateChildAcceptorObject(parameterType.getKey());
			parameterType.saveToAcceptor(parameterTypeAcceptor);
			orderedKeys.add(parameterType.getKey());
		}
		
		output.addParameter(CONF_ITEM_ORDERED_PARAMETER_TYPES_KEYS, orderedKeys);
	}

	@Override
	public void loadFromDonor(ParameterDonor input) {
		// Clearing first keeps parameter types from piling up when one instance is loaded more
		// than once.
		clearParameterTypes();
		setKey(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_KEY)));
		setName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_NAME)));
		setPluralName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_PLURAL_NAME)));
		setDescription(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DESCRIPTION)));
		setLinkComponent(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_LINK_COMPONENT)));
		setIdIndex(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_ID_INDEX)));
		// The raw text is read from the same entry as the parsed value so validate can check the
		// original.
		idIndexString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_ID_INDEX));
		

		lastUpdatedIndexString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_LAST_UPDATED_INDEX));
		// A blank entry leaves lastUpdatedIndex null, which hasLastUpdated reports as no
		// last-updated column.
		if (StringUtils.isNotBlank(lastUpdatedIndexString)) {
			setLastUpdatedIndex(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_LAST_UPDATED_INDEX)));
		} else {
			this.lastUpdatedIndex = null;
		}		
		setCollectionWeight(ObjectUtils.intValue(input.get(CONF_ITEM_TYPE_WEIGHT)));
		collectionWeightString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_WEIGHT));
		// Each of the three flags is read with true as the second argument to booleanValue.
		setFilterVisible(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_FILTER_VISIBLE), true));
		setCollectable(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_COLLECTABLE), true));
		setDefaultFilterEnabled(ObjectUtils.booleanValue(input.get(CONF_ITEM_TYPE_DEFAULT_FILTER_ENABLED), true));
		// Grammar errors stay inside the new DOQLQuery; only a D42Exception is logged here, and
		// then the query field keeps whatever value it had before.
		try {
			String doqlString = ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DOQL)).trim();
			DOQLQuery query = new DOQLQuery(doqlString);
			setQuery(query);
		} catch (D42Exception e) {
			log.error("Error parsing DOQL", e);
		}
		// The display name and the required indexes are built from their stored text even when it
		// is blank; validate reports blank or malformed values later.
		setDisplayName(new ConfigurationItemDisplayName(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_DISPLAY_NAME))));
		setRequiredColumnIndexesFromString(ObjectUtils.stringValue(input.get(CONF_ITEM_TYPE_REQUIRED_INDEXES)));
		
		// Parameter types are created in the order the donor lists its keys; any key without a
		// nested object or without a created type goes to failedParameterKeys.
		ParameterDonor parameterTypesDonor = input.extractNestedObject(CONF_ITEM_TYPE_PARAMETR_TYPES);
		if (parameterTypesDonor != null) {
			for (String key : parameterTypesDonor.keys()) {
				ParameterDonor parameterTypeDonor = parameterTypesDonor.extractNestedObject(key);
				if (parameterTypeDonor != null) {
					ParameterType parameterType = ParameterType.createParameter(parameterTypeDonor);
					if (parameterType != null) {
						addParameterType(parameterType);
					} else {
						failedParameterKeys.add(key);
					}
				} else {
					failedParameterKeys.add(key);
				}
			}
		}
	}

	@Override
	public void clear(ParameterAcceptor output) {
		// Removes every scalar entry that saveToAcceptor writes.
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
		// TODO: Implement parameters removal
	}

	/**
	 * Collects every problem it finds into the holder instead of stopping at the first, so one
	 * call can report several fields. oldSchema feeds the uniqueness check; null skips it.
	 */
	public void validate(I18nResolver i18n, ErrorHolder errorHolder, Schema oldSchema) {
		if (StringUtils.isBlank(key)) {
			errorHolder.addError(CONF_ITEM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.key.error.blank"));
		} else {
			// Any type already in oldSchema under this key counts as a clash, including one with
			// identical fields.
			if (oldSchema != null && oldSchema.getByKey(key) != null) {
				errorHolder.addError(CONF_ITEM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.key.error.unique"));
			}
			// Keys may use only ASCII letters, digits and underscores; a key with a space or a
			// hyphen gets the alphanumeric error.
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

		// A missing or blank query gets the blank error; otherwise the parser's stored error is
		// resolved to text.
		if (query == null || StringUtils.isBlank(query.toString())) {
			errorHolder.addError(CONF_ITEM_TYPE_DOQL, i18n.getText("com.evvelia.atlas.page.configuration.query.error.blank"));
		} else {
			if (query.hasErrors()) {
				errorHolder.addError(CONF_ITEM_TYPE_DOQL, query.getErrorMessage(i18n));
			}
		}
		
		// The raw text must parse as an int, and the parsed idIndex field, not the text, is tested
		// for a negative value.
		if (StringUtils.isBlank(idIndexString)) {
			errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.blank"));
		} else {
			try {
				Integer.parseInt(idIndexString);
				if (idIndex < 0) {
					errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.negative"));
				}
			} catch (Exception e) {
				errorHolder.addError(CONF_ITEM_TYPE_ID_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.idindex.error.format"));
			}
		}
		
		// This index is optional: blank text skips the check, while text that is not an int or is
		// below zero is reported.
		if (!StringUtils.isBlank(lastUpdatedIndexString)) {
			int checkIndex;
			try {
				checkIndex = Integer.parseInt(lastUpdatedIndexString);
				if (checkIndex < 0) {
					errorHolder.addError(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.lastupdated.error.negative"));
				}
			} catch (Exception e) {
				errorHolder.addError(CONF_ITEM_TYPE_LAST_UPDATED_INDEX, i18n.getText("com.evvelia.atlas.page.configuration.lastupdated.error.format"));
			}
		}
		
		// The weight is required and must parse as an int; any value, negative included, is
		// allowed.
		if (StringUtils.isBlank(collectionWeightString)) {
			errorHolder.addError(CONF_ITEM_TYPE_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.collectionweight.blank"));
		} else {		
			try {
				Integer.parseInt(collectionWeightString);
			} catch (Exception e) {
				errorHolder.addError(CONF_ITEM_TYPE_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.collectionweight.error.format"));
			}
		}
		
		// A display name with no format text counts as missing.
		if (configurationItemDisplayName == null || StringUtils.isBlank(configurationItemDisplayName.getFormat())) {
			errorHolder.addError(CONF_ITEM_TYPE_DISPLAY_NAME, i18n.getText("com.evvelia.atlas.page.configuration.displayname.error.blank"));
		}

		
		// Each comma-separated entry must parse as an int of zero or more, blanks around it
		// aside. At most one error is added.
		if (StringUtils.isNotBlank(requiredColumnIndexesString)) {
			try {
				String[] splittedIndexStrings = requiredColumnIndexesString.split(",");
				for (String splittedIndexString : splittedIndexStrings) {
					int splittedIndex = Integer.parseInt(splittedIndexString.trim());
					if (splittedIndex < 0) {
						errorHolder.addError(CONF_ITEM_TYPE_REQUIRED_INDEXES, i18n.getText("com.evvelia.atlas.page.configuration.requiredindexes.error.format"));
						break;
					}
				}
			} catch (Exception e) {
				errorHolder.addError(CONF_ITEM_TYPE_REQUIRED_INDEXES, i18n.getText("com.evvelia.atlas.page.configuration.requiredindexes.error.format"));
			}
		}

		// Each parameter type validates into its own nested holder under its key, with null passed
		// as the old schema; extraction failures are listed once in the shared holder, joined with
		// ", ".
		if (parameterTypes != null) {
			ErrorHolder parametersErrorHolder = errorHolder.getNestedErrorHolder(CONF_ITEM_TYPE_PARAMETR_TYPES);
			if (failedParameterKeys.size() > 0) {
				parametersErrorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.page.configuration.parameter.extract.error", ObjectUtils.stringJoin(", ", failedParameterKeys)));
			}
			for (ParameterType parameterType : parameterTypes) {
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

	/**
	 * Null removes the last-updated column; hasLastUpdated and getLastUpdatedWherePart then treat
	 * the type as having none.
	 */
	public void setLastUpdatedIndex(Integer lastUpdatedIndex) {
		this.lastUpdatedIndex = lastUpdatedIndex;
	}
	
	public boolean hasLastUpdated() {
		return !(lastUpdatedIndex == null);
	}
	
	
}
