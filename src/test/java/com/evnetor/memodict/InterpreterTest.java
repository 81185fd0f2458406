package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Interpreter runs bytecode (header: u16 local count, u16 entry; then the code; operands LE).
 */
public class InterpreterTest {
    static final int ADD = 1, MUL = 3, DEC = 7, LE = 27, GOTO = 32, IF_FALSE = 34, CALL = 35,
            RETURN_VALUE = 37, HALT = 39, CHAR = 43, INT = 44, STRING = 45, DUP = 52,
            LOAD = 54, STORE = 55, LOAD_FRAME = 56, LENGTH = 60, CHAR_AT = 61, INDEX_OF = 62,
            SUBSTRING = 63, UPPER = 65, TO_INT = 66, TRIM = 67;

    private final ByteArrayOutputStream code = new ByteArrayOutputStream();

    private InterpreterTest op(int op) {
        code.write(op);
        return this;
    }

    private InterpreterTest u16(int op, int value) {
        code.write(op);
        code.write(value);
        code.write(value >> 8);
        return this;
    }

    private InterpreterTest i32(int value) {
        u16(INT, value);
        code.write(value >> 16);
        code.write(value >> 24);
        return this;
    }

    private InterpreterTest string(String s) {
        u16(STRING, s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            code.write(s.charAt(i));
            code.write(s.charAt(i) >> 8);
        }
        return this;
    }

    private int at() {
        return code.size();
    }

    private Interpreter run(int locals) {
        byte[] body = code.toByteArray();
        byte[] all = new byte[body.length + 4];
        all[0] = (byte) locals;
        System.arraycopy(body, 0, all, 4, body.length);
        Interpreter interpreter = new Interpreter();
        interpreter.load(new ByteArrayInputStream(all));
        interpreter.execute(0);
        return interpreter;
    }

    @Test
    public void aLoopOfJumpsSumsOneToFive() {
        // sum = 0; i = 5; while (!(i <= 0)) { sum += i; i--; }
        i32(0).u16(STORE, 0).i32(5).u16(STORE, 1);
        int loop = at();
        u16(LOAD, 1).i32(0).op(LE).u16(IF_FALSE, at() + 3 + 1).op(HALT);
        u16(LOAD, 0).u16(LOAD, 1).op(ADD).u16(STORE, 0);
        u16(LOAD, 1).op(DEC).u16(STORE, 1).u16(GOTO, loop);
        Interpreter r = run(2);
        assertEquals(new Integer(15), r.locals.elementAt(0));
        assertEquals(new Integer(0), r.locals.elementAt(1));
    }

    @Test
    public void aRecursiveCallReturnsTheFactorial() {
        // local0 = fact(5); fact(n) = n <= 1 ? 1 : n * fact(n - 1), n in frame slot -3.
        i32(5).u16(CALL, 12).u16(STORE, 0).op(HALT);
        assertEquals(12, at());
        u16(LOAD_FRAME, -3).i32(1).op(LE).u16(IF_FALSE, at() + 3 + 5 + 2);
        i32(1).op(RETURN_VALUE).op(1);
        u16(LOAD_FRAME, -3).u16(LOAD_FRAME, -3).op(DEC).u16(CALL, 12).op(MUL).op(RETURN_VALUE).op(1);
        assertEquals(new Integer(120), run(1).locals.elementAt(0));
    }

    @Test
    public void stringOperations() {
        // s = trim("  Memo Dict "); then its length, indexOf "Dict", substring(5, 9) in upper case,
        // charAt 2, toInt of "42" and of the char 'A'.
        string("  Memo Dict ").op(TRIM).op(DUP).u16(STORE, 0).op(DUP).op(LENGTH).u16(STORE, 1);
        op(DUP).string("Dict").op(INDEX_OF).u16(STORE, 2);
        op(DUP).i32(5).i32(9).op(SUBSTRING).op(UPPER).u16(STORE, 3);
        i32(2).op(CHAR_AT).u16(STORE, 4);
        string("42").op(TO_INT).u16(CHAR, 'A').op(TO_INT).op(ADD).u16(STORE, 5);
        Interpreter r = run(6);
        assertEquals("Memo Dict", r.locals.elementAt(0));
        assertEquals(new Integer(9), r.locals.elementAt(1));
        assertEquals(new Integer(5), r.locals.elementAt(2));
        assertEquals("DICT", r.locals.elementAt(3));
        assertEquals(new Character('m'), r.locals.elementAt(4));
        assertEquals(new Integer(42 + 65), r.locals.elementAt(5));
    }
}
