/*
 * Builds the standard function table of the expression parser: each name is tied to a handler that
 * takes a ParsedFunction, reads that function's arguments in order through next, nextExpression,
 * nextStatement or nextString, and returns the Expression or statement to build. The init method
 * registers these handlers and marks punctuation symbols and keywords as predefined. It also
 * registers one handler for each Operator. The private helpers handle the cases that need
 * lookahead or several shapes: chaining with ".", the when/then/else form, and aggregates that can
 * take an optional argument list.
 */
package com.ixravio.careaware.ibus.core.expression;

import static com.ixravio.careaware.ibus.core.expression.Expressions.and;
import static com.ixravio.careaware.ibus.core.expression.Expressions.field;
import static com.ixravio.careaware.ibus.core.expression.Expressions.or;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.ABSOLUTE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.ADD_TO_NEW_LIST;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.AVERAGE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.DISTINCT;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_BOOLEAN;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_BYTE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_CHARACTER;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_DOUBLE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_FLOAT;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_INTEGER;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_LIST;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_LONG;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_SHORT;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.INTO_STRING;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.IS_EMPTY;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.KEYS;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.MAX;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.MIN;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.NEGATE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.SIZE;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.SORTED;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.SUM;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.TRIM;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.VALUES;
import static com.ixravio.careaware.ibus.core.expression.InternalLibrary.constant;

import com.ixravio.careaware.ibus.core.expression.InternalLibrary.AddAllExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.AddExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.AppendExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ConcatExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ContainsAllExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ContainsAnyExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ContainsExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ForEachStatement;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.FormatI18NExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.GetAtExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.GetExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.IndexOfExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.IntoListExpressionWithParams;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.IsInExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.MapperExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.RemoveAllExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.RemoveAtExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.RemoveExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.ReplaceExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.SplitExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.SubListExpression;
import com.ixravio.careaware.ibus.core.expression.InternalLibrary.SubStringExpression;
import com.ixravio.careaware.ibus.core.expression.VariableSection.CreateExpression;
import com.ixravio.careaware.ibus.core.expression.VariableSection.CreateStatement;
import com.ixravio.careaware.ibus.core.parsable.ParsableRegistry;
import com.ixravio.careaware.ibus.core.parsable.ParserSession.ParsedFunction;
import com.ixravio.careaware.ibus.core.tenant.TenantExpressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps in parsing and generating standard {@link Expression}, {@link ExecutionStatement}, and {@link Scope}
 * instances through {@link ParsableRegistry}, which can be used in {@link ParsableExpressionInterpreter} to generate
 * filters, transformers, and actions. The {@link Expression}s available via this class aren't specific to any
 * particular context or data type; they are available to be used to handle any such object type.
 */
public class StandardRegistry extends ParsableRegistry
{
    /**
     * Package-private, so instances are only built inside this package; the superclass receives
     * InternalLibrary's formatter.
     */
    StandardRegistry()
    {
        super(InternalLibrary.FORMATTER);
    }

    @Override
    protected void init()
    {
        // "this" yields the input object itself, while "const" takes its next argument as a raw
        // value and wraps it as a constant without parsing it as an expression.
        register("this", parsed -> Expressions.thisValue());
        register("const", parsed -> constant(parsed.next()));

        // ================ Object Actions
        register(".", StandardRegistry::createAndThenFunction);
        // The one-argument "isIn" leaves the left side null; createAndThenFunction fills that side
        // in when the call follows a ".". The "in" form reads both sides directly, left first.
        register("isIn", parsed -> new IsInExpression<>(null, parsed.nextExpression()));
        register("in", parsed -> new IsInExpression<>(parsed.nextExpression(), parsed.nextExpression()));
        // Parses one expression, views its result as a boolean and negates it.
        register("!", parsed -> parsed.<Object, Boolean>nextExpression().asBoolean().negate());
        // Consumes every remaining argument, so "and" and "or" accept any number of operands,
        // combined in the order written.
        register("and", parsed -> {
            List<Expression<Object, Boolean>> expressions = new ArrayList<>();
            while (parsed.hasNext())
            {
                expressions.add(parsed.nextExpression());
            }
            return and(expressions);
        });
        register("or", parsed -> {
            List<Expression<Object, Boolean>> expressions = new ArrayList<>();
            while (parsed.hasNext())
            {
                expressions.add(parsed.nextExpression());
            }
            return or(expressions);
        });

        // ================ Number Actions
        register("negate", parsed -> NEGATE);
        // Handlers that return a shared library constant read no arguments; every parse of the
        // name yields the same instance.
        register("absolute", parsed -> ABSOLUTE);
        // TODO continuous?
        // TODO discrete?
        // TODO floor?
        // TODO ceil?
        // TODO decimals rounding?

        // ================ String Actions
        register(parsed -> SIZE, "length", "size");
        register("isEmpty", parsed -> IS_EMPTY);
        // TODO notEmpty?
        // TODO isBlank?
        // TODO notBlank?
        register("trim", parsed -> TRIM);
        // Reads two expressions in order: the start index, then the end index.
        register("subString", parsed -> new SubStringExpression<>(parsed.nextExpression(), parsed.nextExpression()));
        register("append", parsed -> new AppendExpression<>(parsed.nextExpression()));
        // Like "and", "concat" consumes every remaining argument, and the parts are joined in the
        // order written.
        register("concat", parsed -> {
            List<Expression<Object, ?>> expressions = new ArrayList<>();
            while (parsed.hasNext())
            {
                expressions.add(parsed.nextExpression());
            }
            return new ConcatExpression<>(expressions);
        });
        // Each list, string and map handler here reads exactly the number of expressions its
        // constructor takes, in constructor order.
        register("split", parsed -> new SplitExpression<>(parsed.nextExpression()));
        register("replace", parsed -> new ReplaceExpression<>(parsed.nextExpression(), parsed.nextExpression()));
        // TODO padding?
        // TODO capitalization functions?

        // ================ List/Map Actions
        register("getAt", parsed -> new GetAtExpression<>(parsed.nextExpression()));
        register("contains", parsed -> new ContainsExpression<>(parsed.nextExpression()));
        register("containsAny", parsed -> new ContainsAnyExpression<>(parsed.nextExpression()));
        register("containsAll", parsed -> new ContainsAllExpression<>(parsed.nextExpression()));
        register("indexOf", parsed -> new IndexOfExpression<>(parsed.nextExpression()));
        register("add", parsed -> new AddExpression<>(parsed.nextExpression()));
        register("addAll", parsed -> new AddAllExpression<>(parsed.nextExpression()));
        register("removeAt", parsed -> new RemoveAtExpression<>(parsed.nextExpression()));
        register("remove", parsed -> new RemoveExpression<>(parsed.nextExpression()));
        register("removeAll", parsed -> new RemoveAllExpression<>(parsed.nextExpression()));
        register("subList", parsed -> new SubListExpression<>(parsed.nextExpression(), parsed.nextExpression()));
        // With no arguments the aggregate applies to the input itself; with arguments, they are
        // first gathered into a list. For example, sum(a, b, c) becomes a list of [a, b, c]
        // followed by SUM.
        register(parsed -> handleOptionalParams(parsed, SORTED), "sorted", "sort");
        register(parsed -> handleOptionalParams(parsed, DISTINCT), "distinct");
        register(parsed -> handleOptionalParams(parsed, SUM), "sum");
        register(parsed -> handleOptionalParams(parsed, AVERAGE), "average", "avg");
        register(parsed -> handleOptionalParams(parsed, MIN), "minimum", "min");
        register(parsed -> handleOptionalParams(parsed, MAX), "maximum", "max");
        // TODO countBy(filter)?

        // ================ Map Actions
        register("map", parsed -> new MapperExpression<Object, Object>(parsed.nextExpression()));
        register("forEach", parsed -> new ForEachStatement<>(parsed.nextStatement()));
        register("get", parsed -> new GetExpression<>(parsed.nextExpression()));
        // TODO contains key (maybe can use map function for "contains"?)?
        register("keys", parsed -> KEYS);
        register("values", parsed -> VALUES);

        // ================ Type restrictions
        register("intoByte", parsed -> INTO_BYTE);
        register("intoShort", parsed -> INTO_SHORT);
        register("intoInteger", parsed -> INTO_INTEGER);
        register("intoLong", parsed -> INTO_LONG);
        register("intoFloat", parsed -> INTO_FLOAT);
        register("intoDouble", parsed -> INTO_DOUBLE);
        register("intoBoolean", parsed -> INTO_BOOLEAN);
        register("intoCharacter", parsed -> INTO_CHARACTER);
        register("intoString", parsed -> INTO_STRING);
        // With arguments, "intoList" builds a list from them as handleOptionalParams does; without
        // arguments it converts the input itself.
        register("intoList", parsed -> parsed.hasNext() ? intoListExpression(parsed) : INTO_LIST);
        register("addToNewList", parsed -> ADD_TO_NEW_LIST);

        // ================ Other Library Expressions
        register("formatI18N", parsed -> new FormatI18NExpression(parsed.nextString()));

        // ================ Other Constants/Library Expressions
        register("Field.get", parsed -> field(parsed.nextString()));

        // ================ Variable sections and tenant
        register("VariableSection.create", parsed -> {
            // A value that is not a Map fails at this cast. Its keys are not checked here; a raw
            // value, as USER_FRIENDLY writes a constant, becomes a constant as a parameter does.
            Map<String, Expression<Object, ?>> vars = new LinkedHashMap<>();
            ((Map<String, Object>) parsed.next()).forEach((name, value) -> vars.put(name,
                    value instanceof Expression ? (Expression<Object, ?>) value : constant(value)));
            // One token of lookahead picks the form: a statement body yields a CreateStatement and
            // anything else a CreateExpression, with the same variables either way.
            if (parsed.peek() instanceof ExecutionStatement)
            {
                return new CreateStatement<>(vars, parsed.nextStatement());
            }
            else
            {
                return new CreateExpression<>(vars, parsed.nextExpression());
            }
        });
        // Takes no arguments.
        register("TenantContext.getShortName", parsed -> TenantExpressions.getShortName());

        // ================ Condition/Scope-related
        register("when", StandardRegistry::createWhenFunction);

        // Marks the punctuation symbols as predefined under their own text.
        for (ParsedSymbol symbol : Arrays.asList(ParsedSymbol.COLON, ParsedSymbol.COMMA, ParsedSymbol.NOT,
                ParsedSymbol.DOT))
        {
            predefine(symbol.toString(), symbol);
        }
        // Does the same for the keywords that the when, and, or and in forms check.
        for (ParsedWord word : Arrays.asList(ParsedWord.AND, ParsedWord.OR, ParsedWord.WHEN, ParsedWord.THEN,
                ParsedWord.ELSE, ParsedWord.IN))
        {
            predefine(word.toString(), word);
        }
        // Makes "if" an alias of WHEN, so "if ... then ... else" parses the same way as "when".
        predefine("if", ParsedWord.WHEN);

        // Each Operator is registered under its text as a binary function that reads the left
        // operand, then the right. Each lambda captures that iteration's operator.
        for (Operator operator : Operator.values())
        {
            register(operator.toString(), parsed -> Expressions.operator(parsed.nextExpression(), operator,
                    parsed.nextExpression()));
        }
    }

    /**
     * Handles "left . right". The left side is always parsed first. If the next token is a
     * statement, the statement is chained after left. An "isIn" with no left side is rebuilt using
     * left as its left side, so x . isIn(list) matches in(x, list). Any other right side is simply
     * chained after left.
     */
    private static Object createAndThenFunction(ParsedFunction parsed)
    {
        Expression<Object, ?> left = parsed.nextExpression();
        // The peek must come before reading the right side, because a statement has to be read
        // with nextStatement, not nextExpression.
        if (parsed.peek() instanceof ExecutionStatement)
        {
            return left.andThen(parsed.nextStatement());
        }
        Expression<Object, ?> right = parsed.nextExpression();
        // The null left side marks the one-argument form registered as "isIn"; an "in" expression
        // already has a left side and is chained like any other.
        if (right instanceof IsInExpression && ((IsInExpression) right).before == null)
        {
            return ((IsInExpression) right).copy(left);
        }
        else
        {
            return left.andThen(right);
        }
    }

    /**
     * Parses "when cond then ... [else ...]". The condition and the THEN keyword come first. Up to
     * three following tokens are then peeked to choose between a statement form, where else is
     * optional, and an expression form, where else is required.
     */
    private static Object createWhenFunction(ParsedFunction parsed)
    {
        WhenCondition<Object> when = Expressions.when(parsed.nextExpression());
        parsed.verify(parsed.nextWord() == ParsedWord.THEN);
        // TODO requires 3 because you need to verify it's not a statement if there isn't an else; is there a cleaner way of handling it?
        List<Object> peek = parsed.peek(3);

        // TODO This isn't good, it can lead to eagerly parsing what should be part of the then statements because
        // there may be ambiguity as to if what comes after what I just parsed belongs to the when statement.
        // Actually, I don't know how we can get around this, because other statements that just use execution statement
        // parsing may have this same behavior. I suppose it's up to the person writing the script to put the `end`
        // where it's supposed to be?

        parsed.verify(!peek.isEmpty());
        // Three tokens cover the then-value, the ELSE word and the else-value. For example,
        // [exprA, ELSE, exprB] selects the expression form, while [stmt] or [exprA] alone selects
        // the statement form, because fewer than three tokens remain.
        if (isStatement(peek.get(0)) || peek.size() < 3 || isStatement(peek.get(2)))
        {
            WhenCondition.PartialThenStatement<Object> thenStatement = when.then(parsed.nextStatement());
            // In the statement form any token left after the then-branch must be ELSE; otherwise
            // verify fails.
            if (parsed.hasNext())
            {
                parsed.verify(parsed.nextWord() == ParsedWord.ELSE);
                return thenStatement.elseThen(parsed.nextStatement());
            }
            else
            {
                return thenStatement;
            }
        }
        else
        {
            // In the expression form ELSE is required, and the else branch must also parse as an
            // expression.
            Expression<Object, Object> thenExpression = parsed.nextExpression();
            parsed.verify(parsed.nextWord() == ParsedWord.ELSE);
            return when.then(thenExpression).elseThen(parsed.nextExpression());
        }
    }

    /**
     * An object that is both an Expression and an ExecutionStatement counts as an expression here,
     * so it can fill either branch of a when-expression.
     */
    private static boolean isStatement(Object o)
    {
        return o instanceof ExecutionStatement && !(o instanceof Expression);
    }

    /**
     * Returns the aggregate unchanged when nothing follows the name; otherwise the aggregate is
     * applied to the list built from all remaining arguments.
     */
    private static <R> Object handleOptionalParams(ParsedFunction parsed, Expression<Object, R> expression)
    {
        if (!parsed.hasNext())
        {
            return expression;
        }

        return intoListExpression(parsed).andThen(expression);
    }

    /**
     * Consumes every remaining argument in order. It is reached only after a hasNext check, so the
     * list it builds is never empty.
     */
    private static <R> IntoListExpressionWithParams<Object, R> intoListExpression(ParsedFunction parsed)
    {
        List<Expression<Object, R>> expressions = new ArrayList<>();
        while (parsed.hasNext())
        {
            expressions.add(parsed.nextExpression());
        }
        return new IntoListExpressionWithParams<>(expressions);
    }
}
