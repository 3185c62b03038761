/*
 * Supplies the built-in functions of the expression language, for numbers, text, lists, maps and
 * type conversion, together with the structural nodes that wrap, chain, combine and apply
 * operators to other expressions. Argument-less functions are shared singletons, and each function
 * formats itself as name(arguments) through FORMATTER, with the name taken from its class name.
 * One- and two-argument functions read their arguments through ExpressionInputStack.evaluate
 * against the current input object. Chained nodes and ForEachStatement make an intermediate value
 * the current input on ExpressionInputStack while the next part runs, and restore the stack in
 * finally blocks. Most functions return null when the input has the wrong type instead of
 * throwing. List-editing functions take their working list from copyList rather than using the
 * input reference itself.
 */
package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter;
import com.ixravio.careaware.ibus.core.sort.BasicSort;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*package*/ class InternalLibrary {
	
	/**
	 * The class only holds static members and nested types, so it is never instantiated.
	 */
	private InternalLibrary() {
	}
	
	/**
	 * Used to trace exceptions that functions here catch and turn into null or unchanged results.
	 */
	private static final I18N I18N = I18NFactory.createI18N(InternalLibrary.class);
	
	/**
	 * Shared by every named function node to render it as name(arguments) with no prefix.
	 */
	static final ParsableFunctionFormatter FORMATTER = ParsableFunctionFormatter.Advanced.noPrefix();

	/**
	 * Shared nodes that constant() returns for null and booleans, so those constants are not
	 * allocated again; TRUE and FALSE are boolean-typed constant nodes.
	 */
	static final Constant<Object> NULL = new Constant<Object>(null);
	static final Expressions.ConstantBooleanExpression<Object> TRUE = new Expressions.ConstantBooleanExpression<Object>(true);
	static final Expressions.ConstantBooleanExpression<Object> FALSE = new Expressions.ConstantBooleanExpression<Object>(false);
	
	@SuppressWarnings("unchecked")
	static <T, R> Expression<T, R> constant(R value) {
		// Runs first, so an Expression or ExecutionStatement passed where a plain value is
		// expected fails at once instead of being stored as a constant.
		requireNoFunctions(value);
		if (null == value)
			return (Expression<T, R>) NULL;
		// Booleans map onto the shared TRUE and FALSE nodes, so constant(true) yields a
		// ConstantBooleanExpression; any other value gets a new Constant.
		if (value instanceof Boolean)
			return Boolean.TRUE.equals(value) ? (Expression<T, R>) TRUE : (Expression<T, R>) FALSE;
		return new Constant<R>(value);
	}
	
	static void requireNoFunctions(Object object) {
		// Only the argument's own type is checked; a collection that holds expressions passes.
		if (object instanceof Expression || object instanceof ExecutionStatement)
			throw new IllegalArgumentException(
				"This specific method cannot contain functions, which likely means the wrong method is being used."
			);
	}
	
	/**
	 * Tests an object against a function. An Expression counts only when its result equals
	 * Boolean.TRUE, so a null or non-boolean result means false; a BooleanQualifier decides for
	 * itself; any other function object, including null, yields false.
	 */
	@SuppressWarnings("unchecked")
	static boolean apply(Object function, Object object) {
		if (function instanceof Expression) {
			Expression<Object, Boolean> expression = (Expression<Object, Boolean>) function;
			return Boolean.TRUE.equals(expression.evaluate(object));
		} else if (function instanceof BooleanQualifier)
			return ((BooleanQualifier) function).apply(object);
		return false;
	}
	
	static final Expression<Object, Number> NEGATE = new NegateExpression();
	
	/**
	 * Negates by boxed type. Unary minus promotes byte and short to int, so a Byte or Short input
	 * comes back as an Integer, e.g. Byte -5 gives Integer 5. Other Number types such as
	 * BigDecimal, and non-numbers, give null. Integer.MIN_VALUE and Long.MIN_VALUE negate to
	 * themselves through two's-complement overflow.
	 */
	private static class NegateExpression extends ZeroParamExpression<Number> {		
		
		@Override
		public Number evaluate(Object object) {
			if (!(object instanceof Number))
				return null;
			Number number = (Number) object;
			if (object instanceof Byte)
				return -number.byteValue();
			if (object instanceof Short)
				return -number.shortValue();
			if (object instanceof Integer)
				return -number.intValue();
			if (object instanceof Long)
				return -number.longValue();
			if (object instanceof Double)
				return -number.doubleValue();
			if (object instanceof Float)
				return -number.floatValue();
			return null;
		}
		
	}
	
	static final Expression<Object, Number> ABSOLUTE = new AbsoluteExpression();
	
	/**
	 * Uses the same type dispatch as negation. Math.abs has no byte or short overload, so those
	 * inputs widen to int and return an Integer. Math.abs of Integer.MIN_VALUE or Long.MIN_VALUE
	 * stays negative. Unlisted Number types and non-numbers give null.
	 */
	private static class AbsoluteExpression extends ZeroParamExpression<Number> {		
		
		@Override
		public Number evaluate(Object object) {
			if (!(object instanceof Number))
				return null;
			Number number = (Number) object;
			if (object instanceof Byte)
				return Math.abs(number.byteValue());
			if (object instanceof Short)
				return Math.abs(number.shortValue());
			if (object instanceof Integer)
				return Math.abs(number.intValue());
			if (object instanceof Long)
				return Math.abs(number.longValue());
			if (object instanceof Double)
				return Math.abs(number.doubleValue());
			if (object instanceof Float)
				return Math.abs(number.floatValue());
			return null;
		}
		
	}
	
	static final Expression<Object, Integer> SIZE = new SizeExpression();
	
	/**
	 * Counts characters for strings, entries for collections, maps and ContextMap, and elements
	 * for arrays. Each primitive array type needs its own check because none of them is an
	 * Object[]. Null and every other type give null, not zero.
	 */
	private static class SizeExpression extends ZeroParamExpression<Integer> {		
		
		@Override
		public Integer evaluate(Object object) {
			if (object instanceof String)
				return ((String) object).length();
			if (object instanceof Collection)
				return ((Collection<?>) object).size();
			if (object instanceof Map)
				return ((Map<?, ?>) object).size();
			if (object instanceof ContextMap)
				return ((ContextMap) object).size();
			if (object instanceof Object[])
				return ((Object[]) object).length;
			if (object instanceof byte[])
				return ((byte[]) object).length;
			if (object instanceof short[])
				return ((short[]) object).length;
			if (object instanceof int[])
				return ((int[]) object).length;
			if (object instanceof long[])
				return ((long[]) object).length;
			if (object instanceof char[])
				return ((char[]) object).length;
			if (object instanceof float[])
				return ((float[]) object).length;
			if (object instanceof double[])
				return ((double[]) object).length;
			if (object instanceof boolean[])
				return ((boolean[]) object).length;
			return null;
		}
		
	}
	
	static final Expression<Object, Boolean> IS_EMPTY = new IsEmptyExpression();

	/**
	 * Follows SizeExpression but treats null as empty. An unsupported type such as a Number gives
	 * null rather than false, which apply() then counts as false.
	 */
	private static class IsEmptyExpression extends ZeroParamExpression<Boolean> {
		
		@Override
		public Boolean evaluate(Object object) {
			if (null == object)
				return true;
			if (object instanceof String)
				return ((String) object).isEmpty();
			if (object instanceof Collection)
				return ((Collection<?>) object).isEmpty();
			if (object instanceof Map)
				return ((Map<?, ?>) object).isEmpty();
			if (object instanceof ContextMap)
				return ((ContextMap) object).isEmpty();
			if (object instanceof Object[])
				return ((Object[]) object).length == 0;
			if (object instanceof byte[])
				return ((byte[]) object).length == 0;
			if (object instanceof short[])
				return ((short[]) object).length == 0;
			if (object instanceof int[])
				return ((int[]) object).length == 0;
			if (object instanceof long[])
				return ((long[]) object).length == 0;
			if (object instanceof char[])
				return ((char[]) object).length == 0;
			if (object instanceof float[])
				return ((float[]) object).length == 0;
			if (object instanceof double[])
				return ((double[]) object).length == 0;
			if (object instanceof boolean[])
				return ((boolean[]) object).length == 0;
			return null;
		}
		
	}
	
	static final Expression<Object, Object> TRIM = new TrimExpression();

	private static class TrimExpression extends ZeroParamExpression<Object> {
		
		@Override
		public Object evaluate(Object object) {
			// Only a String input is trimmed; any other value, null included, gives null rather
			// than its trimmed toString.
			return object instanceof String ? ((String) object).trim() : null;
		}
		
	}
	
	static final Expression<Object, List<?>> SORTED = new SortedExpression();

	private static class SortedExpression extends ZeroParamExpression<List<?>> {
		
		@Override
		@SuppressWarnings("unchecked")
		public List<?> evaluate(Object object) {
			// copyList gives null for inputs that are neither collections nor Object arrays.
			List<?> list = copyList(object, false);
			if (IBusUtils.isEmpty(list))
				return list;
			try {
				// allStrings stays true only if every non-null element is a String, because nulls
				// are skipped. So ["b", null, "a"] goes to BasicSort, while [2, 1] goes to
				// Collections.sort.
				boolean allStrings = true;
				for (Object value : list) {
					if (null == value)
						continue;
					// A single non-Comparable element stops the sort, and the list is returned in
					// its input order.
					if (value instanceof Comparable)
						allStrings = allStrings && value instanceof String;
					else
						return list;
				}
				if (allStrings)
					BasicSort.sort((List<String>) list);
				else
					Collections.sort((List<Comparable<Object>>) list);
			} catch (RuntimeException e) {
				// Mixed comparable types such as [1, "a"] (ClassCastException) and nulls reaching
				// Collections.sort (NullPointerException) land here. The failure is only traced,
				// and the list is returned with no guaranteed order.
				I18N.trace(
					"Unable to sort list {0} using {1}", e,
					list, this
				);
			}
			return list;
		}
		
	}
	
	static final Expression<Object, List<?>> DISTINCT = new DistinctExpression();

	private static class DistinctExpression extends ZeroParamExpression<List<?>> {
		
		@Override
		public List<?> evaluate(Object object) {
			// Accepts only collections and Object arrays. Duplicates are removed by passing the
			// elements through IBusUtils.copySet before they are turned back into a list, so the
			// order of the result follows whatever that set keeps.
			Collection<?> collection = readOnlyCollection(object);
			if (null == collection)
				return null;
			
			return IBusUtils.copyList(IBusUtils.copySet(collection));
		}
		
	}
	
	static final Expression<Object, Number> SUM = new SumExpression();
	
	private static class SumExpression extends ZeroParamExpression<Number> {		
		
		@Override
		public Number evaluate(Object object) {
			// Elements that intoNumber cannot convert, nulls included, are skipped, while a
			// numeric string such as "2" takes part as a BigDecimal. The total starts as null and
			// grows through Operator.ADD, so that operator decides the numeric type of the result.
			// An empty collection, or one with no convertible element, gives null rather than
			// zero.
			Collection<?> collection = readOnlyCollection(object);
			if (null == collection)
				return null;
			Number sum = null;
			for (Object element : collection) {
				Number number = intoNumber(element);
				if (null == number)
					continue;
				sum = (Number) Operator.ADD.evaluate(sum, number);
			}
			return sum;
		}
		
	}
	
	static final Expression<Object, Number> AVERAGE = new AverageExpression();
	
	private static class AverageExpression extends ZeroParamExpression<Number> {		
		
		@Override
		public Number evaluate(Object object) {
			Collection<?> collection = readOnlyCollection(object);
			if (null == collection)
				return null;
			Number sum = null;
			// count includes only the elements that were converted, so [2, 4, "x"] sums to 6 over
			// a count of 2, not 3.
			int count = 0;
			for (Object element : collection) {
				Number number = intoNumber(element);
				if (null == number)
					continue;
				sum = (Number) Operator.ADD.evaluate(sum, number);
				count++;
			}
			// Guards the division: with no numeric element there is nothing to average, and the
			// result is null.
			if (count == 0)
				return null;
			// The division goes through Operator.DIVIDE with an Integer count, so that operator
			// decides the result type and the rounding.
			return (Number) Operator.DIVIDE.evaluate(sum, count);
		}
		
	}
	
	static final Expression<Object, Object> MIN = new MinExpression();
	
	private static class MinExpression extends ZeroParamExpression<Object> {		
		
		@Override
		@SuppressWarnings("unchecked")
		public Object evaluate(Object object) {
			Collection<?> collection = readOnlyCollection(object);
			if (null == collection)
				return null;
			
			// Non-Comparable elements, nulls included, are ignored, and comparison goes through
			// Operator.LESS_THAN. Only a strictly smaller element replaces min, so the first of
			// several equal minimums is kept. With no Comparable element the result is null.
			Object min = null;
			for (Object element : collection)
				if (element instanceof Comparable)
					if (null == min || Operator.LESS_THAN.apply(element, min))
						min = element;
			return min;
		}
		
	}
	
	static final Expression<Object, Object> MAX = new MaxExpression();
	
	private static class MaxExpression extends ZeroParamExpression<Object> {		
		
		@Override
		@SuppressWarnings("unchecked")
		public Object evaluate(Object object) {
			Collection<?> collection = readOnlyCollection(object);
			if (null == collection)
				return null;
			
			// Mirrors MinExpression using Operator.GREATER_THAN: the first of several equal
			// maximums is kept, and null comes back when no element is Comparable.
			Object max = null;
			for (Object element : collection)
				if (element instanceof Comparable)
					if (null == max || Operator.GREATER_THAN.apply(element, max))
						max = element;
			return max;
		}
		
	}
	
	/**
	 * Base for the typed wrappers below. It stores the inner expression and forwards evaluation
	 * and formatting to it, so a wrapper adds only a narrower interface type and leaves no trace
	 * in formatted text. unwrap() returns the inner expression, which lets other nodes drop the
	 * wrapper when they unwrap their children.
	 */
	private abstract static class AbstractWrapperExpression<T, R> extends Expression.AbstractExpression<T, R> {
		
		private final transient Expression<T, R> expression;

		@SuppressWarnings("unchecked")
		AbstractWrapperExpression(Expression<? super T, ? extends R> expression) {
			// Unwrapping at construction keeps wrappers from stacking: wrapping a wrapper stores
			// the expression that wrapper already held.
			this.expression = (Expression<T, R>) expression.unwrap();
		}
		
		@Override
		public R evaluate(T object) {
			return this.expression.evaluate(object);
		}
		
		@Override
		public Expression<T, R> unwrap() {
			return this.expression;
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return formatter.format(this.expression);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.expression);
		}
		
		@Override
		public boolean equals(Object object) {
			// Relies on super.equals to reject objects of another class before the cast. Beyond
			// that, equality, like hashCode, depends only on the inner expression.
			return super.equals(object) && IBusUtils.equal(this.expression, ((AbstractWrapperExpression<?, ?>) object).expression);
		}
		
	}
	
	/*package*/ static class BooleanWrapperExpression<T> extends AbstractWrapperExpression<T, Boolean> implements BooleanExpression<T> {
		
		/**
		 * Gives any boolean-valued expression the BooleanExpression type. All behaviour is
		 * inherited, as in the sibling wrappers that follow.
		 */
		BooleanWrapperExpression(Expression<? super T, Boolean> expression) {
			super(expression);
		}
		
	}
	
	/*package*/ static class ComparableWrapperExpression<T, R> extends AbstractWrapperExpression<T, R> implements ComparableExpression<T, R> {
		
		ComparableWrapperExpression(Expression<? super T, R> expression) {
			super(expression);
		}
		
	}
	
	/*package*/ static class StringWrapperExpression<T> extends AbstractWrapperExpression<T, String> implements StringExpression<T> {
		
		StringWrapperExpression(Expression<? super T, String> expression) {
			super(expression);
		}
		
	}
	
	/*package*/ static class NumberWrapperExpression<T, R> extends AbstractWrapperExpression<T, R> implements NumberExpression<T, R> {
		
		NumberWrapperExpression(Expression<? super T, ? extends R> expression) {
			super(expression);
		}
		
	}
	
	/*package*/ static class ListWrapperExpression<T, O> extends AbstractWrapperExpression<T, List<O>> implements ListExpression<T, O> {
		
		ListWrapperExpression(Expression<? super T, ? extends List<O>> expression) {
			super(expression);
		}
		
	}
	
	/*package*/ static class MapWrapperExpression<T, M> extends AbstractWrapperExpression<T, M> implements MapExpression<T, M> {
		
		MapWrapperExpression(Expression<? super T, M> expression) {
			super(expression);
		}
		
	}

	/**
	 * Chains two expressions: after is evaluated on the result of before, and the pair formats as
	 * before, a dot, then after.
	 */
	static class ExpressionThenExpression<T, R1, R2> extends Expression.AbstractExpression<T, R2> {
		
		private final transient Expression<T, R1> before;
		private final transient Expression<R1, R2> after;
		
		@SuppressWarnings("unchecked")
		static <T, R1, R2> Expression<T, R2> create(Expression<? super T, ? extends R1> before, Expression<? super R1, ? extends R2> after) {
			// A chain that ends in a NotExpression is rebuilt. The after part is passed through
			// Expressions.not, and the chain, viewed as a boolean, is negated, so the negation
			// sits outside the chain instead of at its end.
			if (after instanceof Expressions.NotExpression) {
				after = (Expression<? super R1, ? extends R2>) Expressions.not((Expression<? super R1, Boolean>) after);
				return (Expression<T, R2>) new ExpressionThenExpression<T, R1, Object>(before, after).asBoolean().negate();
			}
			return new ExpressionThenExpression<T, R1, R2>(before, after);
		}
		
		@SuppressWarnings("unchecked")
		private ExpressionThenExpression(Expression<? super T, ? extends R1> before, Expression<? super R1, ? extends R2> after) {
			// Both parts are stored unwrapped, so wrapper nodes do not affect evaluation, equality
			// or formatting.
			this.before = (Expression<T, R1>) before.unwrap();
			this.after = (Expression<R1, R2>) after.unwrap();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public Expression<T, R2> unwrap() {
			// A chain whose before part is a ThisExpression reduces to its after part.
			if (this.before instanceof Expressions.ThisExpression)
				return (Expression<T, R2>) this.after;
			return this;
		}

		@Override
		public R2 evaluate(T object) {
			R1 result = this.before.evaluate(object);
			// The intermediate result becomes the current input on ExpressionInputStack while
			// after runs. The finally block releases it with the token from init, so the stack is
			// restored even if after throws.
			ExpressionInputStack.InitializeToken context = ExpressionInputStack.init(result);
			try {
				return this.after.evaluate(result);
			} finally {
				ExpressionInputStack.release(context);
			}
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return formatter.format(this.before) + '.' + formatter.format(this.after);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.before, this.after);
		}
		
		@Override
		public boolean equals(Object object) {
			if (!super.equals(object))
				return false;
			ExpressionThenExpression<?, ?, ?> o = (ExpressionThenExpression<?, ?, ?>) object;
			return IBusUtils.equal(this.before, o.before) && IBusUtils.equal(this.after, o.after);
		}
		
	}
	
	/*package*/ static class ExpressionThenStatement<T, R> extends ExecutionStatement.AbstractStatement<T> {
		
		/**
		 * Statement form of the chain: before is evaluated, and its result is handed to the after
		 * statement.
		 */
		private final transient Expression<T, R> before;
		private final transient ExecutionStatement<R> after;
		
		@SuppressWarnings("unchecked")
		ExpressionThenStatement(Expression<? super T, ? extends R> before, ExecutionStatement<? super R> after) {
			this.before = (Expression<T, R>) before.unwrap();
			this.after = (ExecutionStatement<R>) after.unwrap();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public ExecutionStatement<T> unwrap() {
			if (this.before instanceof Expressions.ThisExpression)
				return (ExecutionStatement<T>) this.after;
			return this;
		}

		@Override
		public void execute(T object) {
			// Same stack handling as ExpressionThenExpression: the result is the current input
			// during execute and is released in finally.
			R result = this.before.evaluate(object);
			ExpressionInputStack.InitializeToken context = ExpressionInputStack.init(result);
			try {
				this.after.execute(result);
			} finally {
				ExpressionInputStack.release(context);
			}
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return formatter.format(this.before) + '.' + formatter.format(this.after);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.before, this.after);
		}
		
		@Override
		public boolean equals(Object object) {
			if (!super.equals(object))
				return false;
			ExpressionThenStatement<?, ?> o = (ExpressionThenStatement<?, ?>) object;
			return IBusUtils.equal(this.before, o.before) && IBusUtils.equal(this.after, o.after);
		}
		
	}

	/**
	 * Runs a fixed sequence of statements against one input and formats them as a parenthesised
	 * list.
	 */
	static class ComposedStatement<T> extends ExecutionStatement.AbstractStatement<T> {

		private final transient List<ExecutionStatement<T>> statements;
		
		@SuppressWarnings("unchecked")
		private static <T> List<ExecutionStatement<T>> consolidate(
			Collection<? extends ExecutionStatement<? super T>> statements
		) {
			// Nested ComposedStatements are spliced in rather than kept as children. Each nested
			// one was already flattened when it was built, so the result is flat: (a, (b, c))
			// becomes a, b, c.
			List<ExecutionStatement<T>> list = new ArrayList<ExecutionStatement<T>>();
			for (ExecutionStatement<? super T> statement : Expressions.unwrapAll(statements))
				if (statement instanceof ComposedStatement)
					list.addAll(((ComposedStatement<T>) statement).statements);
				else
					list.add((ExecutionStatement<T>) statement);
			return list;
		}
		
		ComposedStatement(Collection<? extends ExecutionStatement<? super T>> statements) {
			this.statements = consolidate(statements);
		}

		@Override
		public ExecutionStatement<T> unwrap() {
			// A composition of exactly one statement unwraps to that statement; zero or several
			// statements keep the composite.
			return this.statements.size() == 1 ? statements.get(0) : this;
		}

		@Override
		public void execute(T object) {
			// Statements run in list order on the same input, and an exception from one of them
			// stops the rest.
			for (ExecutionStatement<T> statement : this.statements)
				statement.execute(object);
		}

		@Override
		public String format(ParsableFormatter formatter) {
			// The separator follows the formatter's whitespace setting: "," when it is NONE and ",
			// " otherwise, giving (a,b) or (a, b).
			String separator = formatter.getWhitespace() == ParsableFormatter.Whitespace.NONE ? "," : ", ";
			return '(' + formatter.format(this.statements, separator) + ')';
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.statements);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.statements, ((ComposedStatement<?>) object).statements);
		}
		
	}

	static final ExecutionStatement<Object> DO_NOTHING = new ComposedStatement<Object>(null);
	
	/**
	 * Applies a binary Operator to the results of a left and a right expression, both evaluated on
	 * the same input.
	 */
	static class StandardOperatorExpression<T, R> extends Expression.AbstractExpression<T, R> {
		
		private final transient Expression<T, ?> left;
		private final transient Operator operator;
		private final transient Expression<T, ?> right;
		
		@SuppressWarnings("unchecked")
		StandardOperatorExpression(
			Expression<? super T, ?> left, Operator operator, Expression<? super T, ?> right
		) {
			// Either side may be null, in which case evaluate passes a null operand to the
			// operator instead of evaluating anything.
			this.left = (Expression<T, ?>) Expressions.unwrap(left);
			// The operator is required, and a missing one is rejected at construction.
			this.operator = IBusUtils.requireNotEmpty(operator, "operator");
			this.right = (Expression<T, ?>) Expressions.unwrap(right);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public R evaluate(T object) {
			// Only ArithmeticException (e.g. integer division by zero) and NumberFormatException
			// are caught. Both are traced and turn the result into null; any other exception from
			// an operand or the operator propagates.
			try{
				return (R) this.operator.evaluate(
						null != this.left ? this.left.evaluate(object) : null,
						null != this.right ? this.right.evaluate(object) : null
					);
			} catch (ArithmeticException e) {
				I18N.trace(
					"Unable evaluate {0} using {1}", e,
					object, this
				);
				return null;
			} catch (NumberFormatException e) {
				I18N.trace(
					"Unable evaluate {0} using {1}", e,
					object, this
				);
				return null;
			}
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			// Joins left, operator and right with single spaces inside parentheses, whatever the
			// formatter's whitespace setting.
			return '(' + formatter.format(Arrays.<Object>asList(this.left, this.operator, this.right), " ") + ')';
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.left, this.operator, this.right);
		}
		
		@Override
		public boolean equals(Object object) {
			if (!super.equals(object))
				return false;
			StandardOperatorExpression<?, ?> o = (StandardOperatorExpression<?, ?>) object;
			return IBusUtils.equal(this.left, o.left)
				&& IBusUtils.equal(this.operator, o.operator)
				&& IBusUtils.equal(this.right, o.right);
		}
		
	}
	
	/**
	 * Numbers pass through unchanged and null stays null. Anything else is parsed from its
	 * toString as a BigDecimal: "12" gives 12 and "1e3" gives 1E+3, while "abc" or Boolean true
	 * fail to parse and give null after a trace.
	 */
	private static Number intoNumber(Object object) {
		try {
			if (object instanceof Number)
				return (Number) object;
			if (null == object)
				return null;
			return new BigDecimal(object.toString());
		} catch (NumberFormatException e) {
			I18N.trace("Unable convert {0} int a number.", e, object);
			return null;
		}
	}
	
	/**
	 * Views the input as a collection without copying. A Collection is returned as the same
	 * object, and an Object[] is wrapped by Arrays.asList, a fixed-size view that writes through
	 * to the array. Primitive arrays, maps and other values give null. Callers in this class only
	 * read from the result.
	 */
	@SuppressWarnings("unchecked")
	private static <O> Collection<O> readOnlyCollection(Object object) {
		if (object instanceof Collection)
			return (Collection<O>) object;
		if (object instanceof Object[])
			return (Collection<O>) Arrays.asList(((Object[]) object));
		return null;
	}
	
	/**
	 * A List is returned as the same object, other collections go through IBusUtils.copyList, and
	 * Object arrays go through IBusUtils.asList. Everything else gives null. Because a List input
	 * is not copied, SubListExpression's view is backed by the caller's list.
	 */
	@SuppressWarnings("unchecked")
	private static <O> List<O> readOnlyList(Object object) {
		if (object instanceof List)
			return (List<O>) object;
		if (object instanceof Collection)
			return IBusUtils.copyList((Collection<O>) object);
		if (object instanceof Object[])
			return (List<O>) IBusUtils.asList((Object[]) object);
		return null;
	}

	/**
	 * Used by the list-editing functions, so they work on the list from IBusUtils.copyList or
	 * IBusUtils.asList rather than on the input reference. With createIfNull, a null input becomes
	 * IBusUtils.emptyList(), which lets add and addAll start from nothing. Otherwise null, like
	 * any input that is neither a collection nor an Object array, gives null.
	 */
	@SuppressWarnings("unchecked")
	private static <O> List<O> copyList(Object object, boolean createIfNull) {
		if (createIfNull && null == object)
			return IBusUtils.<O>emptyList();
		if (object instanceof Collection)
			return IBusUtils.copyList((Collection<O>) object);
		if (object instanceof Object[])
			return (List<O>) IBusUtils.asList((Object[]) object);
		return null;
	}
	
	/**
	 * Base for the argument-less functions kept as shared singletons. format is final and passes
	 * FORMATTER the derived name with no arguments.
	 */
	private abstract static class ZeroParamExpression<R> extends Expression.AbstractExpression<Object, R> {
		
		private final transient String name;
		
		ZeroParamExpression() {
			// function name is the class name without its "Expression" suffix, starting in lower case
			String c = getClass().getSimpleName();
			// Drops the last 10 characters, the length of "Expression", and lowercases the first
			// letter: SortedExpression gives sorted and IntoByteExpression gives intoByte. Every
			// subclass must therefore be a named class whose simple name ends in Expression.
			name = Character.toLowerCase(c.charAt(0)) + c.substring(1, c.length() - 10);
		}
		
		@Override
		public final String format(ParsableFormatter formatter) {
			return FORMATTER.function(name).format(formatter);
		}
		
	}
	
	/**
	 * Gives false for a null or non-collection container and for an empty one. Otherwise
	 * Collection.contains decides using equals, so an Integer 1 does not match a Long 1.
	 */
	private static boolean contains(Object collection, Object element) {
		Collection<?> col = readOnlyCollection(collection);
		return null != col && !col.isEmpty() && col.contains(element);
	}
	
	/**
	 * Base for functions with one argument expression. The argument is stored unwrapped, and the
	 * node formats as name(param). Subclasses evaluate param through ExpressionInputStack.evaluate
	 * with the input object rather than calling param.evaluate directly.
	 */
	private abstract static class OneParamExpression<P, R> extends Expression.AbstractExpression<Object, R> {
		
		private final transient String name;
		final transient Expression<P, ?> param;
		
		@SuppressWarnings("unchecked")
		OneParamExpression(Expression<? super P, ?> expression) {
			String c = getClass().getSimpleName();
			// Derives the name the same way as ZeroParamExpression, e.g. GetAtExpression gives
			// getAt.
			name = Character.toLowerCase(c.charAt(0)) + c.substring(1, c.length() - 10);
			param = (Expression<P, ?>) Expressions.unwrap(expression);
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function(name, this.param).format(formatter);
		}
		
		@Override
		public int hashCode() {
			// Besides whatever super.equals checks, hashing and equality use only the argument.
			return IBusUtils.hashCode(this.param);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.param, ((OneParamExpression<?, ?>) object).param);
		}
		
	}
	
	/**
	 * Two-argument form, formatted as name(param1, param2): SubStringExpression gives subString
	 * and SubListExpression gives subList.
	 */
	private abstract static class TwoParamExpression<P, R> extends Expression.AbstractExpression<Object, R> {
		
		private final transient String name;
		final transient Expression<P, ?> param1;
		final transient Expression<P, ?> param2;
		
		@SuppressWarnings("unchecked")
		TwoParamExpression(Expression<? super P, ?> expression1, Expression<? super P, ?> expression2) {
			String c = getClass().getSimpleName();
			name = Character.toLowerCase(c.charAt(0)) + c.substring(1, c.length() - 10);
			param1 = (Expression<P, ?>) Expressions.unwrap(expression1);
			param2 = (Expression<P, ?>) Expressions.unwrap(expression2);
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function(name, this.param1, this.param2).format(formatter);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.param1, this.param2);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object)
					&& IBusUtils.equal(this.param1, ((TwoParamExpression<?, ?>) object).param1)
					&& IBusUtils.equal(this.param2, ((TwoParamExpression<?, ?>) object).param2);
		}
		
	}

	/**
	 * Tests whether an element belongs to a collection. param yields the collection and before
	 * yields the element, the reverse of ContainsExpression. When before is null, the input object
	 * itself is the element.
	 */
	static class IsInExpression<T> extends OneParamExpression<T, Boolean> {

		protected final transient Expression<T, ?> before;
		
		@SuppressWarnings("unchecked")
		IsInExpression(
			Expression<? super T, ?> before, Expression<? super T, ?> element
		) {
			super(element);
			this.before = (Expression<T, ?>) Expressions.unwrap(before);
		}

		@Override
		public Expression<Object, Boolean> unwrap() {
			// A ThisExpression before is dropped, so evaluation falls back to using the input
			// itself as the element.
			if (this.before instanceof Expressions.ThisExpression)
				return copy(null);
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Boolean evaluate(Object object) {
			// The collection comes from param through ExpressionInputStack.evaluate, while before
			// is evaluated directly on the input. A result that is not a collection, or is empty,
			// gives false.
			return contains(
				ExpressionInputStack.evaluate(this.param, object),
				null != this.before ? this.before.evaluate((T) object) : object
			);
		}
		
		public Expression<Object, Boolean> copy(Expression<? super T, ?> newBefore) {
			return new IsInExpression<T>(newBefore, this.param);
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			// Infix notation renders (before IN param) when before exists. Otherwise the function
			// form is used, e.g. before.isIn(param) or just isIn(param).
			if (null != this.before && formatter.getNotation() == ParsableFormatter.Notation.INFIX)
				return '(' + formatter.format(this.before) + " IN " + formatter.format(this.param) + ')';
			StringBuilder b = new StringBuilder();
			if (null != this.before)
				b.append(formatter.format(this.before)).append('.');
			return b.toString() + super.format(formatter);
		}
		
	}
	
	static class SubStringExpression<P> extends TwoParamExpression<P, String> {
		
		SubStringExpression(
			Expression<? super P, ?> fromIndex, Expression<? super P, ?> toIndex
		) {
			super(fromIndex, toIndex);
		}
		
		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions"
		})
		@Override
		public String evaluate(Object object) {
			// A null input gives null; any other value is cut from its toString.
			if (null == object)
				return null;
			
			final String string = object.toString();
			Number from = intoNumber(ExpressionInputStack.evaluate(this.param1, object));
			// Indexes are clamped rather than rejected. For "hello", from 1 to 3 gives "el", a
			// from of -2 starts at 0, from 10 gives "", a to of 99 stops at 5, and from 3 to 1
			// gives "". A missing or non-numeric index falls back to the start or the end, and a
			// fractional one truncates through intValue, so 1.9 acts as 1.
			final int fromAdjusted = null != from ? Math.max(0, from.intValue()) : 0;
			// This check runs before toIndex is evaluated, so param2 is never evaluated when the
			// start lies past the end.
			if (fromAdjusted >= string.length())
				return "";
			Number to = intoNumber(ExpressionInputStack.evaluate(this.param2, object));
			final int toAdjusted = null != to ? Math.min(string.length(), to.intValue()) : string.length();
			if (fromAdjusted > toAdjusted)
				return "";
			
			return string.substring(fromAdjusted, toAdjusted);
		}

	}
	
	/**
	 * Appends the argument's text to the input's text. A null side counts as "", so null plus "x"
	 * gives "x", and only two nulls give null.
	 */
	@Deprecated
	static class AppendExpression<P> extends OneParamExpression<P, String> {
		
		AppendExpression(Expression<? super P, ?> element) {
			super(element);
		}
		
		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions"
		})
		@Override
		public String evaluate(Object object) {
			Object append = ExpressionInputStack.evaluate(this.param, object);
			if (null == object && null == append)
				return null;
			return (null != object ? object.toString() : "")
					+ (null != append ? append.toString() : "");
		}

	}
	
	/**
	 * Joins the text of several expressions, each evaluated on the same input. Null results are
	 * skipped, so having no parts, or only null parts, gives "" rather than null.
	 */
	static class ConcatExpression<T> extends Expression.AbstractExpression<T, String> {
		
		private final transient List<Expression<T, ?>> expressions;
		
		@SuppressWarnings("unchecked")
		/*package*/ static <T> List<Expression<T, ?>> consolidate(
			Collection<? extends Expression<? super T, ?>> expressions
		) {
			// Nested ConcatExpressions are spliced into this list, so concat(a, concat(b, c))
			// keeps a, b and c as direct parts, the same part list as concat(a, b, c).
			List<Expression<T, ?>> list = new ArrayList<Expression<T, ?>>();
			for (Expression<? super T, ?> expression : Expressions.unwrapAll(expressions))
				if (expression instanceof ConcatExpression)
					list.addAll(((ConcatExpression<T>) expression).expressions);
				else
					list.add((Expression<T, ?>) expression);
			return list;
		}
		
		ConcatExpression(Collection<? extends Expression<? super T, ?>> expressions) {
			this.expressions = consolidate(expressions);
		}
		
		@Override
		public String evaluate(T object) {
			StringBuilder b = new StringBuilder();
			for (Expression<T, ?> expression : this.expressions) {
				Object result = expression.evaluate(object);
				if (null != result)
					b.append(result.toString());
			}
			return b.toString();
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function("concat", this.expressions.toArray()).format(formatter);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(expressions);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.expressions, ((ConcatExpression<?>) object).expressions);
		}
		
	}
	
	/**
	 * Replaces text within the input's string form, with the target and the replacement given by
	 * the two arguments.
	 */
	static class ReplaceExpression<P> extends TwoParamExpression<P, String> {
		
		ReplaceExpression(Expression<? super P, ?> element, Expression<? super P, ?> replacement) {
			super(element, replacement);
		}
		
		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions"
		})
		@Override
		public String evaluate(Object object) {
			if (null == object)
				return null;
			// Every literal occurrence is replaced through String.replace, so "a-b-c" with "-" and
			// "+" gives "a+b+c". A null target returns the input text unchanged, and a null
			// replacement deletes the target. An empty target inserts the replacement around every
			// character: "ab" with "" and "x" gives "xaxbx".
			Object target = ExpressionInputStack.evaluate(this.param1, object);
			if (null == target)
				return object.toString();
			Object replacement = ExpressionInputStack.evaluate(this.param2, object);
			if (null == replacement)
				replacement = "";
			return object.toString().replace(target.toString(), replacement.toString());
		}

	}
	
	/**
	 * Splits the input's text on the argument's text.
	 */
	static class SplitExpression<P> extends OneParamExpression<P, List<String>> {
		
		SplitExpression(Expression<? super P, ?> element) {
			super(element);
		}

		@SuppressWarnings("ReturnOfNull")
		@Override
		public List<String> evaluate(Object object) {
			if (null == object)
				return null;
			
			// A null input or a null delimiter gives null rather than an empty list.
			Object paramObject = ExpressionInputStack.evaluate(this.param, object);
			if (null == paramObject)
				return null;
			
			final String string = object.toString();
			final String delimeter = paramObject.toString();
			
			List<String> list = new ArrayList<String>();
			// An empty delimiter splits the text into single characters, so "abc" gives [a, b, c].
			// For an empty input that loop adds nothing, and the input itself is returned as the
			// only element, [""].
			if (delimeter.isEmpty()) {
				for (int i = 0; i < string.length(); i++)
					list.add(String.valueOf(string.charAt(i)));
				if (list.isEmpty())
					list.add(string);
				return list;
			}
			// the delimiter is matched literally (Pattern.LITERAL)
			Matcher matcher = Pattern.compile(delimeter, Pattern.LITERAL).matcher(string);
			// index marks where the next piece starts. Empty pieces are kept, leading and trailing
			// ones included: "a,,b," split on "," gives [a, "", b, ""], whereas String.split drops
			// trailing empties.
			int index = 0;
			while (matcher.find()) {
				list.add(string.subSequence(index, matcher.start()).toString());
				index = matcher.end();
			}
			// The delimiter is non-empty, so every match ends after position 0, and index stays 0
			// only when nothing matched; the whole string is then returned as a one-element list.
			if (index == 0)
				return IBusUtils.asList(string);
			list.add(string.subSequence(index, string.length()).toString());
			return list;
		}

	}
	
	static class GetAtExpression<P, O> extends OneParamExpression<P, O> {
		
		GetAtExpression(Expression<? super P, ?> index) {
			super(index);
		}
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public O evaluate(Object object) {
			// Lists, other collections and Object arrays are indexed through readOnlyList. An
			// empty list, or input readOnlyList cannot turn into one, gives null.
			List<O> list = readOnlyList(object);
			if (IBusUtils.isEmpty(list))
				return null;
			
			Number number = intoNumber(ExpressionInputStack.evaluate(this.param, object));
			// The index comes from intoNumber, so "1" and 1.7 both select position 1, and a
			// missing or non-numeric index becomes -1. Negative and too-large indexes give null
			// instead of throwing, and negative values do not count from the end.
			int i = null != number ? number.intValue() : -1;
			if (i < 0 || i >= list.size())
				return null;
			return list.get(i);
		}

	}
	
	/**
	 * The input is the collection and the argument is the element; contains decides the empty and
	 * non-collection cases.
	 */
	static class ContainsExpression<P> extends OneParamExpression<P, Boolean> {
		
		ContainsExpression(Expression<? super P, ?> element) {
			super(element);
		}

		@Override
		public Boolean evaluate(Object object) {
			return contains(object, ExpressionInputStack.evaluate(this.param, object));
		}

	}
	
	static class ContainsAnyExpression<P> extends OneParamExpression<P, Boolean> {
		
		ContainsAnyExpression(Expression<? super P, ?> collection) {
			super(collection);
		}

		@Override
		public Boolean evaluate(Object object) {
			// True when the two collections share at least one element by equals. If either side
			// is null, empty, or neither a collection nor an Object array, the result is false.
			Collection<?> c1 = readOnlyCollection(object);
			Collection<?> c2 = readOnlyCollection(ExpressionInputStack.evaluate(this.param, object));
			if (IBusUtils.isEmpty(c1) || IBusUtils.isEmpty(c2))
				return false;
			return !Collections.disjoint(c1, c2);
		}

	}
	
	static class ContainsAllExpression<P> extends OneParamExpression<P, Boolean> {
		
		ContainsAllExpression(Expression<? super P, ?> collection) {
			super(collection);
		}

		@Override
		public Boolean evaluate(Object object) {
			// An empty or missing set of required elements is satisfied at once, so the result is
			// true even when the input is not a collection. Otherwise the input must be a
			// non-empty collection holding every required element, e.g. [1, 2, 3] contains all of
			// [3, 1].
			Collection<?> c2 = readOnlyCollection(ExpressionInputStack.evaluate(this.param, object));
			if (IBusUtils.isEmpty(c2))
				return true;
			Collection<?> c1 = readOnlyCollection(object);
			return null != c1 && !c1.isEmpty() && c1.containsAll(c2);
		}

	}
	
	static class IndexOfExpression<P> extends OneParamExpression<P, Integer> {
		
		IndexOfExpression(Expression<? super P, ?> element) {
			super(element);
		}
		
		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions"
		})
		@Override
		public Integer evaluate(Object object) {
			// Finds the position of the first element equal to the argument. A missing element, an
			// empty list, or input that is not list-like gives null, not -1.
			List<?> list = readOnlyList(object);
			if (IBusUtils.isEmpty(list))
				return null;
			
			int result = list.indexOf(ExpressionInputStack.evaluate(this.param, object));
			return result < 0 ? null : Integer.valueOf(result);
		}
		
	}
	
	static class AddExpression<P, O> extends OneParamExpression<P, List<O>> {
		
		AddExpression(Expression<? super P, ?> element) {
			super(element);
		}

		@SuppressWarnings({
			"ConstantConditions",
			"unchecked"
		})
		@Override
		public List<O> evaluate(Object object) {
			// With createIfNull, a null input starts from IBusUtils.emptyList(), while inputs that
			// are neither collections nor Object arrays, such as strings, give null. The evaluated
			// argument is appended even when it is null: [1, 2] plus 3 gives [1, 2, 3].
			List<O> list = copyList(object, true);
			if (null == list)
				return list;
			list.add((O) ExpressionInputStack.evaluate(this.param, object));
			return list;
		}

	}
	
	static class AddAllExpression<P, O> extends OneParamExpression<P, List<O>> {
		
		AddAllExpression(Expression<? super P, ?> elements) {
			super(elements);
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public List<O> evaluate(Object object) {
			// Starts the same way as add. An argument that is neither a collection nor an Object
			// array leaves the working list as it is; otherwise its elements follow the existing
			// ones in iteration order.
			List<O> list = copyList(object, true);
			if (null == list)
				return list;
			Collection<O> collection = InternalLibrary.<O>readOnlyCollection(
				ExpressionInputStack.evaluate(this.param, object)
			);
			if (null != collection)
				list.addAll(collection);
			return list;
		}

	}
	
	static class RemoveAtExpression<P, O> extends OneParamExpression<P, List<O>> {
		
		RemoveAtExpression(Expression<? super P, ?> index) {
			super(index);
		}

		@Override
		public List<O> evaluate(Object object) {
			// Removes by position from the working list. Out-of-range, negative, missing or
			// non-numeric indexes leave the list unchanged rather than throwing. i is an int, so
			// list.remove(int) is chosen: [a, b, c] at 1 gives [a, c].
			List<O> list = copyList(object, false);
			if (IBusUtils.isEmpty(list))
				return list;
			
			Number number = intoNumber(ExpressionInputStack.evaluate(this.param, object));
			int i = null != number ? number.intValue() : -1;
			if (i >= 0 && i < list.size())
				list.remove(i);
			
			return list;
		}

	}
	
	static class RemoveExpression<P, R> extends OneParamExpression<P, R> {
		
		RemoveExpression(Expression<? super P, ?> element) {
			super(element);
		}

		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions",
			"unchecked"
		})
		@Override
		public R evaluate(Object object) {
			// For list-like input, the first element equal to the argument is removed. The
			// argument's static type is Object, so list.remove(Object) is chosen, and an Integer 1
			// removes the value 1, not the element at index 1: [5, 1] gives [5].
			List<?> list = copyList(object, false);
			if (null != list) {
				list.remove(ExpressionInputStack.evaluate(this.param, object));
				return (R) list;
			}
			// Maps are reached only when the input is neither a collection nor an array. Any other
			// input gives null, and a null key returns the map itself unchanged.
			if (!(object instanceof Map || object instanceof ContextMap))
				return null;
			Object mapKey = ExpressionInputStack.evaluate(this.param, object);
			if (null == mapKey)
				return (R) object;
			if (object instanceof Map) {
				Map<Object, Object> map = IBusUtils.copyMap((Map<Object, Object>) object);
				map.remove(mapKey);
				return (R) map;
			} else {
				// ContextMap keys are matched by text: the key becomes TypedKey.of(key.toString())
				// on the builder from copy(), so a key of 5 removes the entry named "5".
				return (R) ((ContextMap) object).copy().remove(TypedKey.of(mapKey.toString())).build();
			}
		}

	}
	
	static class RemoveAllExpression<P, R> extends OneParamExpression<P, R> {
		
		RemoveAllExpression(Expression<? super P, ?> elements) {
			super(elements);
		}

		@SuppressWarnings({
			"ReturnOfNull",
			"ConstantConditions",
			"unchecked"
		})
		@Override
		public R evaluate(Object object) {
			// For lists, every element equal to any argument element is removed, duplicates
			// included: [1, 2, 1] minus [1] gives [2]. An argument that is neither a collection
			// nor an array leaves the working list as it is.
			List<?> list = copyList(object, false);
			if (null != list) {
				Collection<?> collection = readOnlyCollection(ExpressionInputStack.evaluate(this.param, object));
				if (null != collection)
					list.removeAll(collection);
				return (R) list;
			}
			if (!(object instanceof Map || object instanceof ContextMap))
				return null;
			// For maps the argument's elements name the keys to drop. If the argument is neither a
			// collection nor an array, the input map is returned unchanged.
			Collection<?> collection = readOnlyCollection(ExpressionInputStack.evaluate(this.param, object));
			if (null == collection)
				return (R) object;
			if (object instanceof Map) {
				Map<Object, Object> map = IBusUtils.copyMap((Map<Object, Object>) object);
				map.keySet().removeAll(collection);
				return (R) map;
			} else {
				ContextMap.Builder builder = ((ContextMap) object).copy();
				// Each key is matched through its text, and null and empty-string keys are
				// skipped.
				for (Object key : collection)
					if (null != key && !"".equals(key))
						builder.remove(TypedKey.of(key.toString()));
				return (R) builder.build();
			}
		}

	}
	
	static class SubListExpression<P, O> extends TwoParamExpression<P, List<O>> {
		
		SubListExpression(
			Expression<? super P, ?> fromIndex,
			Expression<? super P, ?> toIndex
		) {
			super(fromIndex, toIndex);
		}
		
		@SuppressWarnings("ConstantConditions")
		@Override
		public List<O> evaluate(Object object) {
			// When IBusUtils.isEmpty reports the list empty, it is returned as it is.
			List<O> list = readOnlyList(object);
			if (IBusUtils.isEmpty(list))
				return list;
			Number from = intoNumber(ExpressionInputStack.evaluate(this.param1, object));
			// Clamped like subString. For [a, b, c, d], from 1 to 3 gives [b, c], a negative from
			// starts at 0, a to of 99 stops at 4, and a from that is past the end or above to
			// gives an empty list. Those empty results are Collections.emptyList(), which cannot
			// be modified.
			final int fromAdjusted = null != from ? Math.max(0, from.intValue()) : 0;
			if (fromAdjusted >= list.size())
				return Collections.emptyList();
			Number to = intoNumber(ExpressionInputStack.evaluate(this.param2, object));
			final int toAdjusted = null != to ? Math.min(list.size(), to.intValue()) : list.size();
			if (fromAdjusted > toAdjusted)
				return Collections.emptyList();
			
			// subList is a view of the list from readOnlyList. For List input that list is the
			// input itself, so the result reflects later changes to it.
			return list.subList(fromAdjusted, toAdjusted);
		}

	}

	/**
	 * Applies mapper to each element of a Collection and collects the results in iteration order,
	 * nulls included, so the output has as many elements as the input. Object arrays and other
	 * inputs give null.
	 */
	static class MapperExpression<O1, O2> extends Expression.AbstractExpression<Object, List<O2>> {
		
		private final transient Expression<O1, O2> mapper;
		
		@SuppressWarnings("unchecked")
		MapperExpression(Expression<? super O1, ? extends O2> mapper) {
			this.mapper = (Expression<O1, O2>) mapper.unwrap();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public List<O2> evaluate(Object object) {
			if (!(object instanceof Collection))
				return null;
			
			Collection<O1> collection = (Collection<O1>) object;
			List<O2> list = new ArrayList<O2>(collection.size());
			// Unlike ForEachStatement, elements are evaluated directly without being pushed onto
			// ExpressionInputStack.
			for (O1 o1 : collection)
				list.add(this.mapper.evaluate(o1));
			
			return list;
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function("map", this.mapper).format(formatter);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.mapper);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.mapper, ((MapperExpression<?, ?>) object).mapper);
		}
		
	}
	
	/**
	 * Runs the statement once per element of a Collection input; any other input, arrays included,
	 * does nothing.
	 */
	static class ForEachStatement<O> extends ExecutionStatement.AbstractStatement<Object> {
		
		private final transient ExecutionStatement<O> statement;
		
		@SuppressWarnings("unchecked")
		ForEachStatement(ExecutionStatement<? super O> statement) {
			this.statement = (ExecutionStatement<O>) statement.unwrap();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void execute(Object object) {
			if (object instanceof Collection) {
				Collection<O> collection = (Collection<O>) object;
				for (O element : collection) {
					// Each element is pushed as the current input for the statement and popped in
					// finally, so the stack stays balanced if the statement throws partway
					// through.
					ExpressionInputStack.push(element);
					try {
						this.statement.execute(element);
					} finally {
						ExpressionInputStack.pop();
					}
				}
			}
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function("forEach", this.statement).format(formatter);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.statement);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.statement, ((ForEachStatement<?>) object).statement);
		}
		
	}

	/**
	 * Looks up a key in a Map, or in a ContextMap through TypedKey.of(key.toString()), so a key of
	 * 5 reads the entry named "5". A null key or an input that is not a map gives null.
	 */
	static class GetExpression<P, R> extends OneParamExpression<P, R> {
		
		GetExpression(Expression<? super P, ?> key) {
			super(key);
		}
		
		@SuppressWarnings({
			"ConstantConditions",
			"ReturnOfNull",
			"unchecked"
		})
		@Override
		public R evaluate(Object object) {
			if (!(object instanceof Map || object instanceof ContextMap))
				return null;
			Object mapKey = ExpressionInputStack.evaluate(this.param, object);
			if (null == mapKey)
				return null;
			if (object instanceof Map) {
				return (R) ((Map<?, ?>) object).get(mapKey);
			} else {
				return ((ContextMap) object).get(TypedKey.<R>of(mapKey.toString()));
			}
		}

	}
	
	static final Expression<Object, List<?>> KEYS = new KeysExpression();

	/**
	 * Returns the keys of a Map or ContextMap as a list built by IBusUtils.copyList; any other
	 * input gives null.
	 */
	private static class KeysExpression extends ZeroParamExpression<List<?>> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public List<?> evaluate(Object object) {
			if (object instanceof Map)
				return IBusUtils.copyList(((Map<?, ?>) object).keySet());
			if (object instanceof ContextMap)
				return IBusUtils.copyList(((ContextMap) object).keySet());
			return null;
		}
		
	}
	
	static final Expression<Object, List<?>> VALUES = new ValuesExpression();

	/**
	 * Returns the values of a Map or ContextMap as a list built by IBusUtils.copyList; any other
	 * input gives null.
	 */
	private static class ValuesExpression extends ZeroParamExpression<List<?>> {
		
		@SuppressWarnings({
			"unchecked",
			"ReturnOfNull"
		})
		@Override
		public List<?> evaluate(Object object) {
			if (object instanceof Map)
				return IBusUtils.copyList(((Map<?, Object>) object).values());
			if (object instanceof ContextMap)
				return IBusUtils.copyList(((ContextMap) object).values());
			return null;
		}
		
	}
	
	/**
	 * Translates a fixed pattern through the resource bundle and fills it with MessageFormat. The
	 * bundle key comes from toKey, a missing key falls back to the pattern text itself, and a
	 * Collection input supplies the positional arguments, so "Total {0}" with [7] gives "Total 7".
	 */
	static class FormatI18NExpression extends Expression.AbstractExpression<Object, String> {
		
		/**
		 * Loaded once for the class, using the default locale current at class initialisation and
		 * what CustomLoader.Advanced supplies. If the bundle cannot be found, getBundle throws
		 * when the class is first initialised.
		 */
		private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
			"com.ixravio.system.i18n.bundle.locales.ResourceBundle", Locale.getDefault(),
			CustomLoader.Advanced.getEyeOfProvidence()
		);
		
		private final transient String pattern;
		/**
		 * Filled on the first evaluate and reused afterwards; it takes no part in equality or
		 * hashing.
		 */
		private transient String translated;
		
		FormatI18NExpression(String pattern) {
			this.pattern = IBusUtils.requireNotEmpty(pattern, "pattern");
		}
		
		@Override
		public String evaluate(Object object) {
			if (null == this.translated) {
				final String key = toKey(this.pattern);
				try {
					this.translated = RESOURCE_BUNDLE.getString(key);
				} catch (MissingResourceException e) {
					I18N.trace("Missing I18N resource {0} for {1}", e, key, this);
					this.translated = this.pattern;
				}
			}
			
			// Input that is not a collection supplies no arguments, so placeholders such as {0}
			// stay in the output as literal text. MessageFormat treats single quotes as quoting,
			// so a pattern needs '' to produce one apostrophe.
			return MessageFormat.format(
				this.translated,
				object instanceof Collection ? ((Collection<?>) object).toArray() : new Object[0]
			);
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function("formatI18N", this.pattern).format(formatter);
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.pattern);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object) && IBusUtils.equal(this.pattern, ((FormatI18NExpression) object).pattern);
		}
		
		// escapes characters that are not usable in resource bundle keys
		private static String toKey(String english) {
			// Each special character becomes an underscore pair, and the underscore itself is
			// doubled so escapes cannot collide. "Done: 50%!" gives "Done_C_-50%_X", while a
			// literal "_X" in the input becomes "__X".
			final StringBuilder b = new StringBuilder(english.length());
			for (char c : english.toCharArray())
				switch (c) {
					case '!':
						b.append("_X");
						break;
					
					case '=':
						b.append("_Q");
						break;
					
					case ':':
						b.append("_C");
						break;
					
					case '#':
						b.append("_N");
						break;
					
					case ' ':
						b.append("_-");
						break;
						
					case '_':
						b.append("__");
						break;
					
					default:
						b.append(c);
				}
			return b.toString();
		}
		
	}
	
	/**
	 * The numeric conversions below go through intoNumber, so numeric strings are parsed and
	 * unparsable values give null. Narrowing follows Number's primitive conversions: "3.9"
	 * truncates to 3, and 300 wraps to the byte 44.
	 */
	static final Expression<Object, Byte> INTO_BYTE = new IntoByteExpression();

	private static class IntoByteExpression extends ZeroParamExpression<Byte> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Byte evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Byte.valueOf(number.byteValue()) : null;
		}
		
	}
	
	/**
	 * Narrows to short, so 40000 wraps to -25536.
	 */
	static final Expression<Object, Short> INTO_SHORT = new IntoShortExpression();

	private static class IntoShortExpression extends ZeroParamExpression<Short> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Short evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Short.valueOf(number.shortValue()) : null;
		}
		
	}
	
	/**
	 * Narrows to int, so the Long 3000000000 wraps to -1294967296.
	 */
	static final Expression<Object, Integer> INTO_INTEGER = new IntoIntegerExpression();

	private static class IntoIntegerExpression extends ZeroParamExpression<Integer> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Integer evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Integer.valueOf(number.intValue()) : null;
		}
		
	}
	
	static final Expression<Object, Long> INTO_LONG = new IntoLongExpression();

	private static class IntoLongExpression extends ZeroParamExpression<Long> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Long evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Long.valueOf(number.longValue()) : null;
		}
		
	}
	
	static final Expression<Object, Float> INTO_FLOAT = new IntoFloatExpression();

	private static class IntoFloatExpression extends ZeroParamExpression<Float> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Float evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Float.valueOf(number.floatValue()) : null;
		}
		
	}
	
	static final Expression<Object, Double> INTO_DOUBLE = new IntoDoubleExpression();

	private static class IntoDoubleExpression extends ZeroParamExpression<Double> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Double evaluate(Object object) {
			Number number = intoNumber(object);
			return null != number ? Double.valueOf(number.doubleValue()) : null;
		}
		
	}
	
	/**
	 * A Boolean passes through. Other values are parsed from text by Boolean.valueOf, which is
	 * true only for "true" in any letter case: "TRUE" gives true, while "yes" and 1 give false.
	 * Null gives null.
	 */
	static final Expression<Object, Boolean> INTO_BOOLEAN = new IntoBooleanExpression();

	private static class IntoBooleanExpression extends ZeroParamExpression<Boolean> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Boolean evaluate(Object object) {
			if (object instanceof Boolean)
				return (Boolean) object;
			return null != object ? Boolean.valueOf(object.toString()) : null;
		}
		
	}
	
	/**
	 * A Character passes through; otherwise the text must be exactly one character. 7 gives '7',
	 * while 12 and "" give null, and null is treated as "".
	 */
	static final Expression<Object, Character> INTO_CHARACTER = new IntoCharacterExpression();

	private static class IntoCharacterExpression extends ZeroParamExpression<Character> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public Character evaluate(Object object) {
			if (object instanceof Character)
				return (Character) object;
			String result = null != object ? object.toString() : "";
			return result.length() == 1 ? Character.valueOf(result.charAt(0)) : null;
		}
		
	}
	
	static final Expression<Object, String> INTO_STRING = new IntoStringExpression();

	private static class IntoStringExpression extends ZeroParamExpression<String> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public String evaluate(Object object) {
			return null != object ? object.toString() : null;
		}
		
	}
	
	/**
	 * Behaves like readOnlyList, so a List input comes back as the same object, not a copy.
	 */
	static final Expression<Object, List<?>> INTO_LIST = new IntoListExpression();

	private static class IntoListExpression extends ZeroParamExpression<List<?>> {
		
		@SuppressWarnings("ReturnOfNull")
		@Override
		public List<?> evaluate(Object object) {
			return readOnlyList(object);
		}
		
	}
	
	/**
	 * Builds a list by evaluating every argument expression on the same input, keeping order and
	 * null results, and formats as intoList(...).
	 */
	static class IntoListExpressionWithParams<T, R> extends Expression.AbstractExpression<T, List<R>> {
		
		private final List<Expression<? super T, ? extends R>> expressions;
		
		IntoListExpressionWithParams(
			Collection<? extends Expression<? super T, ? extends R>> expressions
		) {
			this.expressions = Expressions.unwrapAll(expressions);
		}
		
		@Override
		public List<R> evaluate(T object) {
			List<R> list = new ArrayList<R>(this.expressions.size());
			for (Expression<? super T, ? extends R> expression : this.expressions)
				list.add(expression.evaluate(object));
			return list;
		}
		
		@Override
		public int hashCode() {
			return IBusUtils.hashCode(this.expressions);
		}
		
		@Override
		public boolean equals(Object object) {
			return super.equals(object)
					&& IBusUtils.equal(this.expressions, ((IntoListExpressionWithParams<?, ?>) object).expressions);
		}
		
		@Override
		public String format(ParsableFormatter formatter) {
			return FORMATTER.function("intoList", this.expressions.toArray()).format(formatter);
		}
		
	}
	
	/**
	 * Wraps the input itself through IBusUtils.asList.
	 */
	static final Expression<Object, List<?>> ADD_TO_NEW_LIST = new AddToNewListExpression();
	
	private static class AddToNewListExpression extends ZeroParamExpression<List<?>> {

		@SuppressWarnings("ReturnOfNull")
		@Override
		public List<?> evaluate(Object object) {
			return IBusUtils.asList(object);
		}

	}

}
