/*
 * Each eval compiles one source string and runs it in a fresh scope. The scope binds variable/v to
 * an empty mutable binding and query/q to a binding where variant is 2. The test checks Bedrock
 * semantics, including text equality, statements with temp and variable writes, loops with break
 * and a cap, and math in degrees. It also checks the guards that turn bad or runaway scripts into
 * 0.
 */
package dev.talrorix.translate.pack.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.Value;

/** The Molang rules pack scripts rest on: string equality, statements, temp/variables, loop bounds and the failure guards. */
class MolangTest {

    /**
     * A new scope per call keeps variables written by one assertion from leaking into the next.
     */
    static double eval(String source) {
        var scope = Molang.scope();
        var variables = new MutableObjectBinding();
        Molang.bind(scope, "variable", "v", variables);
        var query = new MutableObjectBinding();
        query.set("variant", Value.of(2));
        Molang.bind(scope, "query", "q", query);
        return Molang.compile(source).number(scope);
    }

    @Test
    void bedrockSemanticsAndGuards() {
        // strings compare as text, a string never equals a number
        assertEquals(1, eval("'airplane' == 'airplane'"));
        assertEquals(0, eval("'airplane' == 'boat'"));
        assertEquals(0, eval("'1' == 1"));
        // q.variant was bound to 2, so it differs from 3.
        assertEquals(1, eval("q.variant != 3"));
        // statements: temp/variable writes, the first return wins
        assertEquals(7, eval("t.a = 3; v.b = t.a + 4; return v.b; return 99;"));
        assertEquals(5, eval("v.i = 0; loop(5, { v.i = v.i + 1; }); return v.i;"));
        // The break fires once v.i reaches 2, ending the loop after two of its ten passes.
        assertEquals(2, eval("v.i = 0; loop(10, { v.i = v.i + 1; (v.i >= 2) ? break; }); return v.i;"));
        // loop counts are capped at MAX_LOOP
        assertEquals(Molang.MAX_LOOP, eval("v.i = 0; loop(100000, { v.i = v.i + 1; }); return v.i;"));
        // bedrock math is in degrees
        assertEquals(10, eval("math.sin(90) * 10"), 1e-9);

        // guards: garbage, over-deep nesting and runaway work all read as 0 instead of throwing
        assertSame(Molang.ZERO, Molang.compile("1 + * / ("));
        assertSame(Molang.ZERO, Molang.compile("(".repeat(Molang.MAX_DEPTH + 1) + "1" + ")".repeat(Molang.MAX_DEPTH + 1)));
        // The nested loops ask for 1024 × 1024 = 1,048,576 increments; the guard stops the
        // evaluation and it reads 0 rather than the 5 that would be returned.
        assertEquals(0, eval("v.i = 0; loop(1024, { loop(1024, { v.i = v.i + 1; }); }); return 5;"));
        // the guard of one expression does not poison the next
        assertEquals(3, eval("1 + 2"));
    }
}
