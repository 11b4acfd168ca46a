/*
 * Holds one parameter type's filter settings, an on/off switch and a filter expression, and tests
 * parameters against that expression. The expression is parsed anew on each use into a tree of
 * executors: leaves hold single terms, inner nodes join their children with AND or OR, and each
 * leaf hands the actual match to Parameter.checkParameterFilterValue. ',' and '&' both mean AND,
 * '|' means OR, and brackets group terms. A blank expression matches everything. The switch and
 * expression are read back from a donor, but the type stays the one given to the constructor.
 */
package com.evvelia.atlas.common.model.core;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ParameterFilter implements Parameterizable {
	
	/**
	 * Node of the parsed filter tree. A SIMPLE node tests its single value, while AND and OR nodes
	 * hold children in executorFilters and ignore value. The parser changes a node's type in place
	 * as it reads, but only away from SIMPLE.
	 */
	private static class ParameterFilterExecutor {
		
		private enum ExecutorType {
			AND,
			OR,
			SIMPLE
		};
		
		private ExecutorType executorType = ExecutorType.SIMPLE;
		/**
		 * Created by makeContainer or the wrapping constructor; it stays null while the node is a
		 * leaf holding at most one value.
		 */
		private List<ParameterFilterExecutor> executorFilters = null;
		private String value = null;
		/**
		 * Set on a node opened by '(' and passed on to an AND chain or OR node that takes its
		 * place, so the parser knows the closing bracket also ends that node.
		 */
		private boolean sub = false;
		
		public ParameterFilterExecutor() { }
		
		public ParameterFilterExecutor(String value) {
			this.value = value;
		}
		
		/**
		 * The list exists before setExecutorType runs, so makeContainer does nothing and child
		 * becomes the only element.
		 */
		public ParameterFilterExecutor(ParameterFilterExecutor child, ExecutorType executorType) {
			executorFilters = new ArrayList<ParameterFilterExecutor>();
			executorFilters.add(child);
			setExecutorType(executorType);
		}
		
		/**
		 * Turns a leaf into a container without losing its term: a held value becomes the first
		 * child. It does nothing once the list exists.
		 */
		private void makeContainer() {
			if(executorFilters == null) {
				executorFilters = new ArrayList<ParameterFilterExecutor>();
				if(value != null) {
					executorFilters.add(new ParameterFilterExecutor(value));
				}
			}
		}
		
		/**
		 * Going from AND or OR back to SIMPLE is refused. Going from SIMPLE to either combining
		 * type first moves the held value into a child. AND and OR can be swapped freely and keep
		 * their children.
		 */
		public void setExecutorType(ExecutorType executorType) throws IllegalStateException {
			if(this.executorType != ExecutorType.SIMPLE && executorType == ExecutorType.SIMPLE) {
				throw new IllegalStateException("Cannot simplify filter executor");
			}
			if(this.executorType == ExecutorType.SIMPLE && executorType != ExecutorType.SIMPLE) {
				makeContainer();
			}
			this.executorType = executorType;
		}
		
		public ExecutorType getExecutorType() {
			return executorType;
		}
		
		/**
		 * The first value on an empty SIMPLE node is kept in place. Any later value turns the node
		 * into a container and, if it is still SIMPLE, into AND. For example, addValue("a") then
		 * addValue("b") gives (a AND b).
		 */
		public void addValue(String value) {
			if(this.value == null && executorType == ExecutorType.SIMPLE) {
				this.value = value;
			} else {
				makeContainer();
				executorFilters.add(new ParameterFilterExecutor(value));
				if(executorType == ExecutorType.SIMPLE) {
					executorType = ExecutorType.AND;
				}
			}
		}
		
		public void addExecutor(ParameterFilterExecutor childExecutor) {
			makeContainer();
			executorFilters.add(childExecutor);
			if(executorType == ExecutorType.SIMPLE) {
				executorType = ExecutorType.AND;
			}
		}
		
		/**
		 * Returns null for a leaf or an empty container. The parser uses this to pull the previous
		 * OR operand into a new AND chain.
		 */
		public ParameterFilterExecutor popExecutor() {
			if(executorType == ExecutorType.SIMPLE || executorFilters == null || executorFilters.isEmpty()) {
				return null;
			}
			return executorFilters.remove(executorFilters.size() - 1);
		}
		
		/**
		 * Stops early: AND stops at the first false child and OR at the first true one. An AND
		 * with no children returns true, and an OR with no children returns false.
		 */
		public boolean execute(Parameter parameter) {
			switch(executorType) {
			case AND:
				for(ParameterFilterExecutor childExecutor: executorFilters) {
					if(!childExecutor.execute(parameter)) {
						return false;
					}
				}
				return true;
			case OR:
				for(ParameterFilterExecutor childExecutor: executorFilters) {
					if(childExecutor.execute(parameter)) {
						return true;
					}
				}
				return false;
			default:
				return parameter.checkParameterFilterValue(value);
			}
		}
		
		@Override
		public String toString() {
			// Containers print in brackets with their operator between the children, so "a|b,c"
			// prints "(a OR (b AND c))". A leaf prints its raw value.
			StringBuilder result = new StringBuilder();
			String separator = "";
			switch(executorType) {
			case AND:
			case OR:
				separator = executorType == ExecutorType.AND ? " AND " : " OR ";
				result.append("(");
				List<String> subResults = new ArrayList<String>();
				for(ParameterFilterExecutor subExecutor: executorFilters) {
					subResults.add(subExecutor.toString());
				}
				result.append(ObjectUtils.stringJoin(separator, subResults));
				result.append(")");
				return result.toString();
			default:
				return value;
			}
		}

		public boolean isSub() {
			return sub;
		}

		public void setSub(boolean sub) {
			this.sub = sub;
		}
		
		
	}
	
	private static final char PARSE_TOKEN_AND = ',';
	private static final char PARSE_TOKEN_AND_ALTERNATIVE = '&';
	private static final char PARSE_TOKEN_OR = '|';
	private static final char PARSE_TOKEN_PAR_START = '(';
	private static final char PARSE_TOKEN_PAR_STOP = ')';
	
	private static final Logger.Log log = Logger.getInstance(ParameterFilter.class);

	public static final String TOKEN_TYPE = "type";
	public static final String TOKEN_SWITCHED_ON = "switchedOn";
	public static final String TOKEN_FILTER_VALUE = "filterValue";
	
	public static final String CLAUSE = "clause";
	
	private int parameterFilterId;
	private ParameterType type;
	private boolean switchedOn;
	private String filterValue;
	
	/**
	 * The switch starts from the type's default filter view flag, and the expression starts as
	 * null, which counts as no filter.
	 */
	public ParameterFilter(ParameterType type) {
		this(type, type.isDefaultFilterViewEnabled(), null);
	}
	
	public ParameterFilter(ParameterType type, boolean switchedOn, String filterValue) {
		this.type = type;
		this.switchedOn = switchedOn;
		this.filterValue = filterValue;
	}
	
	/**
	 * Parsed anew on every call, so a change through setFilterValue applies at once. A null
	 * filterValue is read as an empty one.
	 */
	private ParameterFilterExecutor parseFilterValue() {
		StringReader stringReader = new StringReader(StringUtils.defaultString(filterValue));
		ParameterFilterExecutor filterExecutor = parseFilterValue(stringReader, new ParameterFilterExecutor(), 0);
		log.debug("Parsed filter " + filterExecutor.toString());
		return filterExecutor;
	}

	/**
	 * Recursive descent over the reader. It fills resultExecutor and returns the node to use,
	 * which may be a new OR node wrapping the one passed in, so callers must take the return
	 * value. Characters other than the five tokens are buffered and trimmed into terms. A nested
	 * call (level above 0) returns at ')'; at level 0 a stray ')' only flushes the buffered term.
	 * Any exception stops reading, and the tree built so far is returned.
	 */
	public ParameterFilterExecutor parseFilterValue(StringReader stringReader, ParameterFilterExecutor resultExecutor, int level) {
		int readResult;
		StringBuilder tokenBuilder = new StringBuilder();
		try {
			while((readResult = stringReader.read()) != -1) {
				char tokenChar = (char) readResult;
				switch(tokenChar) {
					case PARSE_TOKEN_AND:
					case PARSE_TOKEN_AND_ALTERNATIVE:
						String token = tokenBuilder.toString().trim();
						tokenBuilder.setLength(0);
						if(resultExecutor.getExecutorType() == ParameterFilterExecutor.ExecutorType.OR) {
							ParameterFilterExecutor andExecutor = null;
							// if there is anything in buffer - convert it into AND executor
							if(!token.isEmpty()) {
								andExecutor = new ParameterFilterExecutor(token);
								andExecutor.setExecutorType(ParameterFilterExecutor.ExecutorType.AND);
								// Cleared so the shared code after this branch does not also add
								// the term to the OR.
								token = "";
							}
							// else - if there is already 1+ clause present => get the last one and convert it into Executor
							if(andExecutor == null) {
								// Reached when ',' follows a group, as in "a|(b,c),d": the group
								// (b AND c), the OR's last child, becomes the chain's first
								// operand, which gives (a OR ((b AND c) AND d)).
								ParameterFilterExecutor subExecutor = resultExecutor.popExecutor();
								if(subExecutor != null) {
									andExecutor = new ParameterFilterExecutor(subExecutor, ParameterFilterExecutor.ExecutorType.AND);
								}
							}
							// else just create a new executor which will hold a chain of child executors
							if(andExecutor == null) {
								andExecutor = new ParameterFilterExecutor();
							}
							// a chain inside a bracket ends with it, so the OR it may turn into returns there too
							andExecutor.setSub(resultExecutor.isSub());
							// The chain runs to the end of input or to a closing ')'. For "a|b,c"
							// it collects c, and the OR becomes (a OR (b AND c)).
							andExecutor = parseFilterValue(stringReader, andExecutor, level + 1);
							resultExecutor.addExecutor(andExecutor);
							// if there is a subexpression present => she should be over at this time (coz of OR execution)
							if(resultExecutor.isSub()) {
								return resultExecutor;
							}
						}
						// Outside an OR, the first ',' makes the node an AND, moving any held
						// value into a child.
						if(resultExecutor.getExecutorType() == ParameterFilterExecutor.ExecutorType.SIMPLE) {
							resultExecutor.setExecutorType(ParameterFilterExecutor.ExecutorType.AND);
						}
						if(!token.isEmpty()) {
							resultExecutor.addValue(token);
						}
						break;
					case PARSE_TOKEN_OR:
						token = tokenBuilder.toString().trim();
						tokenBuilder.setLength(0);
						// OR binds more loosely than AND, so the AND built so far becomes the
						// first operand of a new OR that takes over as the result. The sub flag
						// moves to the new top node because it now closes with the bracket. For
						// example, "a,b|c" gives ((a AND b) OR c).
						if(resultExecutor.getExecutorType() == ParameterFilterExecutor.ExecutorType.AND) {
							ParameterFilterExecutor andExecutor = resultExecutor;
							resultExecutor = new ParameterFilterExecutor(andExecutor, ParameterFilterExecutor.ExecutorType.OR);
							resultExecutor.setSub(andExecutor.isSub());
							andExecutor.setSub(false);
							// if there is anything in buffer - put it into AND executor
							if(!token.isEmpty()) {
								andExecutor.addValue(token);
								token = "";
							}
						}
						if(resultExecutor.getExecutorType() == ParameterFilterExecutor.ExecutorType.SIMPLE) {
							resultExecutor.setExecutorType(ParameterFilterExecutor.ExecutorType.OR);
						}
						if(!token.isEmpty()) {
							resultExecutor.addValue(token);
						}
						break;
					case PARSE_TOKEN_PAR_START:
						token = tokenBuilder.toString().trim();
						tokenBuilder.setLength(0);
						// Text just before '(' is added as its own term, so "x(y|z)" gives (x AND
						// (y OR z)) once addExecutor turns the leaf x into an AND.
						ParameterFilterExecutor subExecutor = new ParameterFilterExecutor();
						if(!token.isEmpty()) {
							resultExecutor.addValue(token);
						}
						subExecutor.setSub(true);
						subExecutor = parseFilterValue(stringReader, subExecutor, level + 1);
						resultExecutor.addExecutor(subExecutor);
						break;
					case PARSE_TOKEN_PAR_STOP:
						token = tokenBuilder.toString().trim();
						tokenBuilder.setLength(0);
						if(!token.isEmpty()) {
							resultExecutor.addValue(token);
						}
						if(level > 0) {
							return resultExecutor;
						}
						break;
					default:
						tokenBuilder.append(tokenChar);
				}
			}
			// Flushes the last term. A tail made only of whitespace adds nothing.
			String token = tokenBuilder.toString();
			if(StringUtils.isNotBlank(token)) {
				resultExecutor.addValue(token.trim());
			}
		} catch(Exception e) {
			// do nothing for now
		}
		return resultExecutor;
	}
	
	public ParameterType getType() {
		return type;
	}
	
	public boolean isSwitchedOn() {
		return switchedOn;
	}
	
	public void setSwitchedOn(boolean switchedOn) {
		this.switchedOn = switchedOn;
	}
	
	public String getFilterValue() {
		return filterValue;
	}
	
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
	
	@Override
	public void saveToAcceptor(ParameterAcceptor output) {
		// The type goes into its own child object under TOKEN_TYPE rather than being flattened
		// into output.
		ParameterAcceptor serializedType = output.generateChildAcceptorObject(TOKEN_TYPE);
		type.saveToAcceptor(serializedType);
		output.addParameter(TOKEN_SWITCHED_ON, switchedOn);
		output.addParameter(TOKEN_FILTER_VALUE, filterValue);
	}

	@Override
	public void loadFromDonor(ParameterDonor input) {
		// When the key is absent, the type's default filter view flag is passed as the fallback
		// for the switch.
		setSwitchedOn(ObjectUtils.booleanValue(input.get(TOKEN_SWITCHED_ON), type.isDefaultFilterViewEnabled()));
		setFilterValue(ObjectUtils.stringValue(input.get(TOKEN_FILTER_VALUE)));
	}

	@Override
	public void clear(ParameterAcceptor output) {
		output.removeParameter(TOKEN_TYPE);
		output.removeParameter(TOKEN_SWITCHED_ON);
		output.removeParameter(TOKEN_FILTER_VALUE);
	}
	
	/**
	 * Blank means null, empty or whitespace only.
	 */
	public boolean isPrimitive() {
		return StringUtils.isBlank(filterValue);
	}

	public int getParameterFilterId() {
		return parameterFilterId;
	}

	public void setParameterFilterId(int parameterFilterId) {
		this.parameterFilterId = parameterFilterId;
	}

	public boolean checkParameter(Parameter parameter) {
		// A blank expression filters nothing, so every parameter passes, even null.
		if(isPrimitive()) {
			return true;
		}
		if(parameter == null) {
			return false;
		}
		ParameterFilterExecutor filterExecutor = parseFilterValue();
		return filterExecutor.execute(parameter);
	}
	
	/**
	 * Returns the root's operator name followed by its direct children as text. The children come
	 * in reverse order because they are popped from the end, and a SIMPLE root reports "AND". For
	 * "a,b|c" the result is ["OR", "c", "(a AND b)"]. A root with no children, including a single
	 * plain term, gives an empty list.
	 */
	public List<String> getCondition() {
		ParameterFilterExecutor parameterFilterExecutor = parseFilterValue();
		ParameterFilterExecutor.ExecutorType executorType = parameterFilterExecutor.getExecutorType();
		List<String> list = new ArrayList<String>();
		switch(executorType) {
		case AND:
			list.add("AND");
			break;
		case OR:
			list.add("OR");
			break;
		default:
			list.add("AND");
			break;
		}
		ParameterFilterExecutor buf = parameterFilterExecutor.popExecutor();
		while(buf != null) {
			list.add(buf.toString());
			buf = parameterFilterExecutor.popExecutor();
		}
		if(list.size() == 1) {
			//only conditional operator, no predicates - empty list
			return new ArrayList<String>();
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{")
			.append("type=").append(type.getKey())
			.append(", switchedOn=").append(switchedOn)
			.append(", filterValue=").append(filterValue);
		result.append("}");
		return result.toString();
	}
}
