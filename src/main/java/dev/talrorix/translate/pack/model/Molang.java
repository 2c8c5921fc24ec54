package dev.talrorix.translate.pack.model;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import team.unnamed.mocha.parser.MolangParser;
import team.unnamed.mocha.parser.ast.AccessExpression;
import team.unnamed.mocha.parser.ast.ArrayAccessExpression;
import team.unnamed.mocha.parser.ast.BinaryExpression;
import team.unnamed.mocha.parser.ast.CallExpression;
import team.unnamed.mocha.parser.ast.DoubleExpression;
import team.unnamed.mocha.parser.ast.ExecutionScopeExpression;
import team.unnamed.mocha.parser.ast.Expression;
import team.unnamed.mocha.parser.ast.IdentifierExpression;
import team.unnamed.mocha.parser.ast.StatementExpression;
import team.unnamed.mocha.parser.ast.TernaryConditionalExpression;
import team.unnamed.mocha.parser.ast.UnaryExpression;
import team.unnamed.mocha.runtime.ExecutionContext;
import team.unnamed.mocha.runtime.ExpressionInterpreter;
import team.unnamed.mocha.runtime.Scope;
import team.unnamed.mocha.runtime.binding.JavaObjectBinding;
import team.unnamed.mocha.runtime.standard.MochaMath;
import team.unnamed.mocha.runtime.value.ArrayValue;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.NumberValue;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.StringValue;
import team.unnamed.mocha.runtime.value.Value;

/**
 * Bedrock Molang, evaluated with the <i>mocha</i> engine: bind a few values
 * into a scope, then evaluate compiled expressions against it.
 *
 * <p>Number-typed Bedrock variables map to {@link NumberValue}, string
 * variables to {@link StringValue}. {@code ==} / {@code !=} and the
 * statements {@code loop(count, body)} and {@code for_each(var, array, body)}
 * are rewritten onto Java helpers; everything else is left to mocha.
 */
public final class Molang {

    /** Cache over trimmed expression text. */
    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();

    /** Warn-once keys so a bad expression logs once, not per frame. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /** Built-ins: the Bedrock {@code math.*} set and the engine helpers. */
    private static final Scope BASE = Scope.create();

    /** The constant-zero / constant-one expressions, shared. */
    public static final Expr ZERO = new Constant(0.0);
    /**
     * constant() hands out ZERO and ONE for 0 and 1, so other zeros and ones are fresh Constant
     * instances only when built directly.
     */
    public static final Expr ONE = new Constant(1.0);

    /** Name of the read-only block of engine helpers in the base scope. */
    private static final String HELPERS = "talrorix helpers";

    /**
     * Guards against pathological expressions. Over-length sources and
     * sources whose bracket nesting is too deep are rejected when compiled;
     * each expression's evaluation is capped by a cost budget; statement
     * loops are bounded by {@link #MAX_LOOP}.
     */
    public static final int MAX_SOURCE = 16_384;
    /**
     * Bounds lexical bracket nesting before parsing. The parsed tree may nest four times as deep,
     * 256 levels, because operator chains like a+b+c nest without any brackets.
     */
    public static final int MAX_DEPTH = 64;
    /**
     * Caps both the loop() iteration count and the die-roll count.
     */
    public static final int MAX_LOOP = 1024;
    /** Work-unit budget per top-level evaluation. */
    public static final long BUDGET = 200_000L;
    /** Shared budget for one rendered frame's script work. */
    public static final long FRAME_BUDGET = 400_000L;
    /** Per-thread remaining cost and re-entrancy depth of the current evaluation. */
    private static final ThreadLocal<long[]> WORK = ThreadLocal.withInitial(() -> new long[2]);

    /** Thrown by {@link #spend(long)} to abort an over-budget evaluation. */
    static final class BudgetExceeded extends RuntimeException {
        /**
         * Built with suppression and the stack trace disabled, so aborting a deep evaluation costs
         * little more than the allocation.
         */
        BudgetExceeded() { super("Molang evaluation exceeded its work budget", null, false, false); }
    }

    static {
        // Replaces mocha's plain math object so die_roll and die_roll_integer resolve alongside
        // the standard functions.
        BASE.set("math", new BedrockMath());

        MutableObjectBinding helpers = new MutableObjectBinding();
        // Equality treats strings as strings — 'airplane' == 'airplane'
        // must compare the text.
        helpers.set("eq", (Function) (context, args) ->
                Value.of(equal(args.next().eval(), args.next().eval())));
        // Both operands are evaluated, left before right, before they are compared.
        helpers.set("neq", (Function) (context, args) ->
                Value.of(!equal(args.next().eval(), args.next().eval())));
        // rewrite() points loop and for_each calls here, adding the body cost as the last
        // argument.
        helpers.set("loop", (Function) Molang::loop);
        helpers.set("for_each", (Function) Molang::forEach);
        helpers.block();
        BASE.set(HELPERS, helpers);
        // The base stays read-only; scope() makes only its copy writable.
        BASE.readOnly(true);
    }

    /**
     * Runs {@code work} under a fresh budget; returns whether it
     * finished within it.
     */
    public static boolean withBudget(final long units, final Runnable work) {
        // A zero balance at the end still counts as finished, because spending down to exactly
        // zero is allowed.
        return runWithin(units, work) >= 0;
    }

    /**
     * As {@link #withBudget} but returns the units left when it
     * finished ({@code >= 0}), or a negative verdict on an exceeded
     * budget.
     */
    public static long runWithin(final long units, final Runnable work) {
        final long[] state = WORK.get();
        final long outer = state[0];
        final long depth = state[1];
        // The new balance replaces the outer one while the work runs. Spending inside never
        // reduces the outer balance, which the finally block restores.
        state[0] = units;
        // Raising the depth arms spend(). It also stops a nested Parsed.eval from resetting the
        // balance to BUDGET, so that evaluation draws on these units and an overrun ends here as
        // -1 instead of reading as zero.
        state[1] = depth + 1;
        try {
            work.run();
            // Clamped so that any non-negative result means the work completed.
            return Math.max(0, state[0]);
        } catch (final BudgetExceeded exceeded) {
            return -1;
        } finally {
            state[0] = outer;
            state[1] = depth;
        }
    }

    /**
     * Charges at least one unit and aborts the running evaluation once
     * the balance drops below zero; spending down to exactly zero is
     * allowed. Outside any evaluation the depth is zero and this returns
     * before touching anything.
     */
    static void spend(final long units) {
        final long[] state = WORK.get();
        if (state[1] == 0) return;
        // Zero or negative costs still charge one unit. With 3 left, spend(3) leaves 0 and
        // continues; a following spend(0) reaches -1 and aborts.
        state[0] -= Math.max(1, units);
        if (state[0] < 0) throw new BudgetExceeded();
    }

    /**
     * {@code loop(count, body)} with the body cost as a hidden last
     * argument (supplied by the source compiler): caps the count at
     * {@link #MAX_LOOP}, honours {@code break}, and charges every
     * iteration to the budget.
     */
    private static Value loop(final ExecutionContext<Object> context, final Function.Arguments args) {
        final double raw = args.next().eval().getAsNumber();
        final Value body = args.next().eval();
        final long cost = (long) args.next().eval().getAsNumber();
        // NaN runs nothing. Otherwise the count is rounded and clamped to 0..MAX_LOOP: 2.5 runs 3
        // times, -4 runs none, 1e9 runs 1024.
        final int count = Double.isNaN(raw) ? 0 : (int) Math.max(0, Math.min(MAX_LOOP, Math.round(raw)));
        // A body that rewrite() padded with a zero constant is not a Function, so the call runs
        // nothing.
        if (!(body instanceof Function function) || !(context instanceof ExpressionInterpreter interpreter)) {
            return NumberValue.zero();
        }
        for (int i = 0; i < count; i++) {
            // The cost is charged before each pass, so the budget aborts the loop before the pass
            // it can't pay for.
            spend(cost);
            // Each pass gets its own child interpreter, so a break flag set in one pass never
            // carries into the next.
            final ExpressionInterpreter child = interpreter.createChild();
            function.evaluate(child);
            if (child.flag() == StatementExpression.Op.BREAK) break;
        }
        return NumberValue.zero();
    }

    /**
     * {@code for_each(var, array, body)} with a hidden body-cost last
     * argument: each element is written into the named variable before
     * the body runs. Honours {@code break} and charges every element to
     * the budget.
     */
    private static Value forEach(final ExecutionContext<Object> context, final Function.Arguments args) {
        final Function.Argument binding = args.next();
        final Value array = args.next().eval();
        final Value body = args.next().eval();
        final long cost = (long) args.next().eval().getAsNumber();
        // The variable argument is never evaluated. Its access node only names where each element
        // is written, e.g. temp.x.
        if (!(binding.expression() instanceof AccessExpression access)
                || !(array instanceof ArrayValue values)
                || !(body instanceof Function function)
                || !(context instanceof ExpressionInterpreter interpreter)) {
            return NumberValue.zero();
        }
        for (final Value element : values.values()) {
            spend(cost);
            // The owner is looked up again for every element. If it doesn't resolve to a
            // MutableObjectBinding, the element isn't stored but the body still runs.
            if (context.eval(access.object()) instanceof MutableObjectBinding owner) {
                owner.set(access.property(), element);
            }
            final ExpressionInterpreter child = interpreter.createChild();
            function.evaluate(child);
            if (child.flag() == StatementExpression.Op.BREAK) break;
        }
        return NumberValue.zero();
    }

    /** Bedrock's {@code math.*} — mocha's plus the die-roll pair. */
    private static final class BedrockMath implements ObjectValue {
        private final ObjectValue base = JavaObjectBinding.of(MochaMath.class, null, new MochaMath());
        private final ObjectProperty dieRoll = ObjectProperty.property(
                (Function) (context, args) -> NumberValue.of(Molang.dieRoll(args, false)), true);
        private final ObjectProperty dieRollInteger = ObjectProperty.property(
                (Function) (context, args) -> NumberValue.of(Molang.dieRoll(args, true)), true);

        @Override
        public ObjectProperty getProperty(final String name) {
            // Only the die-roll names are matched case-insensitively; every other name goes to
            // mocha's math unchanged.
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "die_roll" -> this.dieRoll;
                case "die_roll_integer" -> this.dieRollInteger;
                default -> this.base.getProperty(name);
            };
        }
    }

    /**
     * Sum of {@code count} random rolls between the two bounds; the
     * count is capped at {@link #MAX_LOOP} and charged to the budget.
     */
    static double dieRoll(final Function.Arguments args, final boolean integer) {
        final int arguments = args.length();
        // Missing arguments read as 0, so die_roll() and die_roll(n) both return 0.
        final double rawCount = arguments > 0 ? args.next().eval().getAsNumber() : 0.0;
        final double rawMin = arguments > 1 ? args.next().eval().getAsNumber() : 0.0;
        final double rawMax = arguments > 2 ? args.next().eval().getAsNumber() : 0.0;
        final int count = Double.isNaN(rawCount) ? 0 : (int) Math.max(0, Math.min(MAX_LOOP, Math.round(rawCount)));
        // The count is charged before the bound checks, so a call with NaN bounds still pays for
        // its rolls.
        spend(count);
        // NaN bounds must be rejected here because Math.max and Math.min would pass NaN through
        // the clamps below.
        if (count == 0 || Double.isNaN(rawMin) || Double.isNaN(rawMax)) return 0.0;
        // Clamp wild bounds so faulty inputs cannot produce infinities.
        final double min = Math.max(-1_000_000_000.0, Math.min(rawMin, rawMax));
        final double max = Math.min(1_000_000_000.0, Math.max(rawMin, rawMax));
        final ThreadLocalRandom rng = ThreadLocalRandom.current();
        double total = 0.0;
        if (integer) {
            // Both bounds are floored and the upper one is inclusive. For example,
            // die_roll_integer(2, 1.7, 3.2) rolls twice in 1..3, giving a total of 2 to 6. Since
            // hi is at most 1e9, hi + 1 cannot overflow.
            final long lo = (long) Math.floor(min);
            final long hi = (long) Math.floor(max);
            for (int i = 0; i < count; i++) {
                total += lo == hi ? lo : rng.nextLong(lo, hi + 1);
            }
        } else {
            for (int i = 0; i < count; i++) {
                // Each roll is uniform over [min, max); max itself is produced only when the two
                // bounds are equal.
                total += min + rng.nextDouble() * (max - min);
            }
        }
        return total;
    }

    /**
     * {@code == / !=} with Bedrock's string semantics: two quoted
     * strings compare as text, two non-strings as numbers, and a
     * string against a non-string is never equal.
     */
    static boolean equal(final Value left, final Value right) {
        final boolean leftString = left instanceof StringValue;
        final boolean rightString = right instanceof StringValue;
        // Numbers compare with ==, so NaN equals nothing, not even itself, and -0 equals 0.
        if (!leftString && !rightString) return left.getAsNumber() == right.getAsNumber();
        if (leftString && rightString) {
            return ((StringValue) left).value().equals(((StringValue) right).value());
        }
        return false;
    }

    /**
     * Rewrites {@code ==} / {@code !=} and the {@code loop} /
     * {@code for_each} calls onto the Java helpers, recursing through
     * the tree; other nodes are updated in place.
     */
    static Expression rewrite(final Expression expression) {
        return switch (expression) {
            case BinaryExpression binary -> {
                // Operands are rewritten first so that equality nested inside either side is
                // converted too.
                binary.left(rewrite(binary.left()));
                binary.right(rewrite(binary.right()));
                if (binary.op() == BinaryExpression.Op.EQ || binary.op() == BinaryExpression.Op.NEQ) {
                    final String helper = binary.op() == BinaryExpression.Op.EQ ? "eq" : "neq";
                    // The binary node is replaced, not updated; its operands move into the call in
                    // left-to-right order.
                    yield new CallExpression(
                            new AccessExpression(new IdentifierExpression(HELPERS), helper),
                            List.of(binary.left(), binary.right()));
                }
                yield binary;
            }
            case UnaryExpression unary -> {
                unary.expression(rewrite(unary.expression()));
                yield unary;
            }
            case TernaryConditionalExpression ternary -> {
                ternary.condition(rewrite(ternary.condition()));
                ternary.trueExpression(rewrite(ternary.trueExpression()));
                ternary.falseExpression(rewrite(ternary.falseExpression()));
                yield ternary;
            }
            case CallExpression call -> {
                final List<Expression> arguments = new ArrayList<>();
                for (final Expression argument : call.arguments()) arguments.add(rewrite(argument));
                // Only a bare name counts. It is matched case-insensitively, and the lowercased
                // form selects the helper.
                if (call.function() instanceof IdentifierExpression name) {
                    final String n = name.name().toLowerCase(Locale.ROOT);
                    // Index of the body argument: second for loop(count, body), third for
                    // for_each(var, array, body).
                    final int body = n.equals("loop") ? 1 : n.equals("for_each") ? 2 : -1;
                    if (body >= 0) {
                        // The body's precomputed cost rides along as a
                        // hidden last argument; missing arguments up to
                        // the body are filled with zero.
                        while (arguments.size() <= body) arguments.add(DoubleExpression.ZERO);
                        // The cost is the body's node count plus one. For example, loop() with no
                        // arguments becomes [0, 0, 2].
                        arguments.add(new DoubleExpression(size(arguments.get(body)) + 1));
                        yield new CallExpression(
                                new AccessExpression(new IdentifierExpression(HELPERS), n), arguments);
                    }
                }
                // Other calls keep their rewritten arguments, and the callee is walked too.
                yield new CallExpression(rewrite(call.function()), arguments);
            }
            case AccessExpression access -> {
                access.object(rewrite(access.object()));
                yield access;
            }
            case ArrayAccessExpression array -> {
                array.array(rewrite(array.array()));
                array.index(rewrite(array.index()));
                yield array;
            }
            case ExecutionScopeExpression scope -> {
                final List<Expression> inner = new ArrayList<>();
                for (final Expression e : scope.expressions()) inner.add(rewrite(e));
                // A new scope node is built from the rewritten statements instead of updating the
                // old one.
                yield new ExecutionScopeExpression(inner);
            }
            default -> expression; // leaves — constants, identifiers
        };
    }

    /** A node's direct children, for the structural walks. */
    private static List<Expression> children(final Expression expression) {
        return switch (expression) {
            case BinaryExpression b -> List.of(b.left(), b.right());
            case UnaryExpression u -> List.of(u.expression());
            case TernaryConditionalExpression t ->
                List.of(t.condition(), t.trueExpression(), t.falseExpression());
            case CallExpression c -> {
                // The callee comes first, then the arguments, so the walks cover both.
                final List<Expression> out = new ArrayList<Expression>(c.arguments().size() + 1);
                out.add(c.function());
                out.addAll(c.arguments());
                yield out;
            }
            case AccessExpression a -> List.of(a.object());
            case ArrayAccessExpression a -> List.of(a.array(), a.index());
            case ExecutionScopeExpression s -> s.expressions();
            default -> List.of(); // constants, identifiers
        };
    }

    /** Node count, iterative — adversarial depth can't blow the stack. */
    static int size(final Expression root) {
        int count = 0;
        final ArrayDeque<Expression> queue = new ArrayDeque<>();
        // The deque works as a stack. Visiting order doesn't change the count, and null children
        // are skipped.
        queue.push(root);
        while (!queue.isEmpty()) {
            final Expression node = queue.pop();
            count++;
            for (final Expression child : children(node)) {
                if (child != null) queue.push(child);
            }
        }
        return count;
    }

    /** Depth, bounded-iterative — stops as soon as the bound is beaten. */
    static int depth(final Expression root, final int bound) {
        int deepest = 0;
        final ArrayDeque<Object[]> stack = new ArrayDeque<>();
        // The root counts as depth 1, so a lone literal has depth 1.
        stack.push(new Object[] { root, 1 });
        while (!stack.isEmpty()) {
            final Object[] frame = stack.pop();
            final int d = (int) frame[1];
            deepest = Math.max(deepest, d);
            // Returns as soon as a node passes the bound, so the result is exact only when it is
            // at most bound. Callers compare with > bound.
            if (deepest > bound) return deepest;
            for (final Expression child : children((Expression) frame[0])) {
                if (child != null) stack.push(new Object[] { child, d + 1 });
            }
        }
        return deepest;
    }

    /** Rough lexical bracket depth, outside string literals — a pre-parse guard. */
    static int bracketDepth(final String source) {
        int depth = 0;
        int max = 0;
        boolean quoted = false;
        for (int i = 0; i < source.length(); i++) {
            final char c = source.charAt(i);
            // A single quote toggles string mode, and everything between quotes is ignored. An
            // unclosed quote hides the rest of the source.
            if (c == '\'') quoted = !quoted;
            if (quoted) continue;
            if (c == '(' || c == '[' || c == '{') {
                depth++;
                max = Math.max(max, depth);
            } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
                // Unmatched closers are ignored instead of driving the depth negative, so ")))((("
                // still measures 3.
                depth--;
            }
        }
        return max;
    }

    /** A compiled expression. Minimal surface — only what consumers read. */
    public interface Expr {
        Value eval(Scope scope);

        default double number(final Scope scope) {
            final Value value = eval(scope);
            // A null result reads as 0.
            return value == null ? 0.0 : value.getAsNumber();
        }

        /** String value: the text of a string result, otherwise the value's string form, or "" for null. */
        default String string(final Scope scope) {
            final Value value = eval(scope);
            if (value == null) return "";
            if (value instanceof StringValue s) return s.value();
            return value.getAsString();
        }

        default boolean bool(final Scope scope) {
            // Any non-zero number is true, NaN included, because NaN != 0.0.
            return this.number(scope) != 0.0;
        }

        /** True when this expression is a literal constant. */
        default boolean constant() { return false; }
    }

    // A literal source: reads its number directly, without an interpreter.
    private record Constant(double value) implements Expr {
        @Override
        public Value eval(final Scope scope) { return NumberValue.of(this.value); }

        @Override
        public double number(final Scope scope) { return this.value; }

        @Override
        public boolean constant() { return true; }
    }

    private record Parsed(String source, List<Expression> expressions, int cost) implements Expr {
        @Override
        public Value eval(final Scope scope) {
            final long[] state = WORK.get();
            // Only the top-level eval arms the budget; a nested eval
            // spends from the ceiling already in force.
            if (state[1]++ == 0) state[0] = BUDGET;
            try {
                // The tree's node count is charged once per evaluation, before any interpreter is
                // built.
                spend(this.cost);
                // A fresh interpreter per call, so no return value or flag leaks from one
                // evaluation into the next.
                final ExpressionInterpreter<Void> interpreter = new ExpressionInterpreter<>(null, scope);
                interpreter.warnOnReflectiveFunctionUsage(false);
                Value last = NumberValue.zero();
                for (final Expression expression : this.expressions) {
                    last = expression.visit(interpreter);
                    // A statement return terminates the sequence —
                    // without this, `return 1; return 2;` yields the second.
                    final Value returned = interpreter.popReturnValue();
                    if (returned != null) return returned;
                }
                // A null final value reads as 0.
                return last == null ? NumberValue.zero() : last;
            } catch (final BudgetExceeded abort) {
                // Inner evaluations propagate an abort instead of
                // returning zero; only the top-level evaluation reports
                // and reads as zero.
                if (state[1] > 1) throw abort;
                DebugStats.inc("pack.molang.budgetExceeded");
                Molang.report("budget:" + this.source,
                        "Molang expression stopped after its work budget: {}", this.source);
                return NumberValue.zero();
            } catch (final RuntimeException | StackOverflowError e) {
                // Any other failure reports once per source and reads as 0 without propagating, in
                // a nested evaluation as well.
                Molang.report("eval:" + this.source, "Molang expression failed: {} ({})", this.source, e.toString());
                return NumberValue.zero();
            } finally {
                // Also runs after a rethrow, so the depth stays balanced while an abort unwinds
                // through nested evaluations.
                state[1]--;
            }
        }
    }

    private Molang() {}

    /** A constant expression without parsing. */
    public static Expr constant(final double number) {
        // -0.0 compares equal to 0.0, so it also becomes ZERO.
        return number == 0.0 ? ZERO : number == 1.0 ? ONE : new Constant(number);
    }

    /** Compiles (cached) a single expression. Never null. */
    public static Expr compile(final String source) {
        if (source == null) return ZERO;
        final String key = source.trim();
        // Blank and whitespace-only sources read as 0 without touching the cache.
        if (key.isEmpty()) return ZERO;
        Expr cached = CACHE.get(key);
        if (cached != null) return cached;
        cached = parse(key);
        // Past 50,000 entries, results are still returned but parsed again on every call. Rejected
        // sources are cached as ZERO like any other result.
        if (CACHE.size() < 50_000) CACHE.put(key, cached);
        return cached;
    }

    private static Expr parse(final String key) {
        // A bare numeric literal ("0", "16", "1.5") never reaches the
        // parser; it becomes a constant directly.
        try {
            // parseDouble also accepts forms such as "NaN", "Infinity", "1e3" or "2f", so these
            // also become constants.
            return constant(Double.parseDouble(key));
        } catch (final NumberFormatException notANumberLiteral) {
            // not a bare literal — parse it
        }
        // Bedrock's boolean keywords on bare input.
        final String lower = key.toLowerCase(Locale.ROOT);
        if (lower.equals("true")) return ONE;
        if (lower.equals("false")) return ZERO;
        // A raw parse exception must never reach the render path. Size
        // and nesting are bounded before parsing.
        if (key.length() > MAX_SOURCE || bracketDepth(key) > MAX_DEPTH) {
            DebugStats.inc("pack.limits.molang");
            // The log key uses length and hash instead of the text, so an oversized source is not
            // kept in the reported set.
            report("limit:" + key.length() + ':' + key.hashCode(),
                    "Molang expression over the size or nesting limit ({} characters); it reads as 0",
                    key.length());
            return ZERO;
        }
        try {
            final List<Expression> roots = MolangParser.parseAll(key);
            for (final Expression root : roots) {
                // Checked before rewrite(), which recurses and would overflow on a very deep tree.
                if (depth(root, MAX_DEPTH * 4) > MAX_DEPTH * 4) {
                    DebugStats.inc("pack.limits.molang");
                    report("depth:" + key.hashCode(), "Molang expression nests too deeply; it reads as 0");
                    return ZERO;
                }
            }
            final List<Expression> rewritten = new ArrayList<>();
            for (final Expression root : roots) {
                rewritten.add(rewrite(root));
            }
            // A source that parses to no statements reads as 0.
            if (rewritten.isEmpty()) return ZERO;
            int cost = 0;
            // Cost is the node count after rewriting, so it includes the helper calls and the
            // hidden cost arguments.
            for (final Expression root : rewritten) cost += size(root);
            return new Parsed(key, List.copyOf(rewritten), cost);
        } catch (final Exception | StackOverflowError failure) {
            // Parser failures, stack overflows included, end as ZERO, which compile() caches.
            report("parse:" + key, "Molang expression does not parse: {} ({})", key, failure.toString());
            DebugStats.inc("pack.molang.parseErrors");
            return ZERO;
        }
    }

    /** A fresh working scope: built-ins plus a temporary {@code temp} table. */
    public static Scope scope() {
        final Scope scope = BASE.copy();
        // The base scope is read-only; the copy is made writable and gets
        // a mutable temp block so scripts can assign `temp.*` / `t.*`.
        scope.readOnly(false);
        final MutableObjectBinding temp = new MutableObjectBinding();
        scope.set("temp", temp);
        // temp and t are one binding, so temp.x and t.x read and write the same value. Every
        // scope() call gets its own block.
        scope.set("t", temp);
        return scope;
    }

    /** Binds a value under a full and (optionally) short name. */
    public static void bind(final Scope scope, final String full, final String shortName, final Value value) {
        scope.set(full, value);
        // A null short name binds only the full name.
        if (shortName != null) scope.set(shortName, value);
    }

    static void report(final String once, final String message, final Object... args) {
        // Bounded log-once set: once 2000 distinct keys have logged,
        // further distinct ones are skipped.
        if (REPORTED.size() >= 2000 || !REPORTED.add(once)) return;
        Talrorix.LOG.debug(message, args);
    }
}
