/*
 * Runs a stack-based bytecode program. load reads a header and the code bytes from a stream and
 * sizes a table of global slots; execute then fetches one-byte opcodes at pc and dispatches them
 * through a switch. Operand stack values are boxed Integer, Boolean, Character, String, byte[] or
 * null, and each op casts what it pops, so a value of the wrong type throws ClassCastException. A
 * call pushes the return pc and the caller's frameBase, and the return ops unwind back to them.
 * load must run before execute, because execute reads the code and stack that load creates.
 */
package com.evnetor.memodict;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptRunner {
    /**
     * Stack index of the current frame's first local slot; ops 56 and 57 address slots relative to
     * it, and negative offsets reach below it to the saved frame data and the arguments.
     */
    private int frameBase;
    private byte[] code;
    /**
     * Global slots addressed by an unsigned 16-bit index in ops 54 and 55; load fills them with
     * null.
     */
    Vector variables;
    /**
     * Operand stack whose top is its last element; locals and call frames share it.
     */
    private Vector stack;
    /**
     * Offset in code of the next byte to fetch; load sets it to the entry pc from the header.
     */
    private int pc;

    public ScriptRunner() {
        pc = 0;
        frameBase = 0;
    }

    /**
     * Header is two unsigned shorts (global slot count, then entry pc); the rest of the stream
     * becomes the code array, so available() must report the full size up front. Read failures are
     * printed and thrown to the caller.
     */
    final void load(InputStream in) throws IOException {
        int variableCount = 0;
        int codeSize = 0;
        pc = 0;
        frameBase = 0;

        try {
            // Taken before the header is read, so the size includes the four header bytes: a
            // 100-byte stream gives a 96-byte code array.
            codeSize = in.available();
            // uint16 variableCount, uint16 entry
            byte[] bytes = new byte[4];
            DataInputStream data = new DataInputStream(in);
            data.readFully(bytes, 0, 4);
            variableCount = DataUtil.readUnsignedShort(bytes, 0);
            pc = DataUtil.readUnsignedShort(bytes, 2);
            code = new byte[codeSize - 4];
            data.readFully(code, 0, codeSize - 4);
        } catch (Exception e) {
            System.out.println("Error: " + e);
            // Any failure is rewrapped, including a negative array size when the stream reports
            // fewer than four bytes.
            throw new IOException(e.toString());
        }

        // setup variables for expressions from script stack size
        variables = new Vector(variableCount);
        // Filling with nulls gives the Vector a real size, which setElementAt in op 55 needs; the
        // constructor's capacity alone leaves the size at zero.
        for (int i = 0; i < variableCount; ++i) {
            variables.addElement(null);
        }
        stack = new Vector();
    }

    /**
     * The entry argument is unused: execution starts at the entry pc read by load and runs until
     * the code ends, a 39 op, or a return with a negative address.
     */
    final void execute(int entry) {
        Object object;

        while (pc < code.length) {
            // Bytes are signed, so any opcode byte above 127 reads as negative and falls to the
            // default case.
            byte op = code[pc++];
            switch (op) {
                // Binary ops pop the right operand first and then the left: with 7 pushed before
                // 2, op 2 leaves 5.
                case 1:
                    int r = ((Integer) pop()).intValue();
                    int l = ((Integer) pop()).intValue();
                    pushInt(l + r);
                    break;
                case 2:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l - r);
                    break;
                case 3:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l * r);
                    break;
                case 4:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    // A zero divisor in op 4 or op 5 throws ArithmeticException, which execute
                    // does not catch.
                    pushInt(l / r);
                    break;
                case 5:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l % r);
                    break;
                case 6:
                    pushInt(((Integer) pop()).intValue() + 1);
                    break;
                case 7:
                    pushInt(((Integer) pop()).intValue() - 1);
                    break;
                case 9:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l << r);
                    break;
                case 10:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    // This is an arithmetic shift that keeps the sign; Java uses only the low 5
                    // bits of the shift count.
                    pushInt(l >> r);
                    break;
                case 11:
                    pushInt(~((Integer) pop()).intValue());
                    break;
                case 12:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l & r);
                    break;
                case 13:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l | r);
                    break;
                case 14:
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushInt(l ^ r);
                    break;
                case 20: // 0x14 boolean
                    pushBoolean(!((Boolean) pop()).booleanValue());
                    break;
                case 21: // 0x15
                    boolean rb = ((Boolean) pop()).booleanValue();
                    boolean lb = ((Boolean) pop()).booleanValue();
                    // Both operands were already computed and popped, so neither side is skipped
                    // as a short-circuit would do.
                    pushBoolean(lb && rb);
                    break;
                case 22: // 0x16
                    rb = ((Boolean) pop()).booleanValue();
                    lb = ((Boolean) pop()).booleanValue();
                    pushBoolean(lb || rb);
                    break;
                case 23: // 0x17
                    rb = ((Boolean) pop()).booleanValue();
                    lb = ((Boolean) pop()).booleanValue();
                    pushBoolean(lb ^ rb);
                    break;
                case 24: // 0x18 object compare
                    Object rv = pop();
                    Object lv = pop();
                    // A null on either side is compared by reference; otherwise both values must
                    // be Integer, so Character or String operands throw ClassCastException.
                    if (rv == null || lv == null) {
                        pushBoolean(lv == rv);
                    } else {
                        pushBoolean(((Integer) rv).intValue() == ((Integer) lv).intValue());
                    }
                    break;
                case 25: // 0x19
                    rv = pop();
                    lv = pop();
                    if (rv == null || lv == null) {
                        pushBoolean(lv != rv);
                    } else {
                        pushBoolean(((Integer) rv).intValue() != ((Integer) lv).intValue());
                    }
                    break;
                case 26: // 0x1a
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushBoolean(l < r);
                    break;
                case 27: // 0x1b
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushBoolean(l <= r);
                    break;
                case 28: // 0x1c
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushBoolean(l > r);
                    break;
                case 29: // 0x1d
                    r = ((Integer) pop()).intValue();
                    l = ((Integer) pop()).intValue();
                    pushBoolean(l >= r);
                    break;
                case 31: // 0x1f
                    break;
                case 32: // 0x20
                    // The jump target is an absolute code offset held in the two bytes after the
                    // opcode.
                    pc = DataUtil.readUnsignedShort(code, pc);
                    break;
                case 33: // 0x21
                    boolean condition = ((Boolean) pop()).booleanValue();
                    // Op 33 jumps when the popped value is true and op 34 when it is false; a
                    // branch not taken steps over its two-byte target.
                    int target = DataUtil.readUnsignedShort(code, pc);
                    if (condition) {
                        pc = target;
                    } else {
                        pc += 2;
                    }
                    break;
                case 34: // 0x22
                    condition = ((Boolean) pop()).booleanValue();
                    target = DataUtil.readUnsignedShort(code, pc);
                    if (!condition) {
                        pc = target;
                    } else {
                        pc += 2;
                    }
                    break;
                case 35: // 0x23
                    // Example: with two arguments on a stack of size 3, the return pc and the old
                    // frameBase raise the size to 5, and frameBase becomes 5. Offset 0 is then the
                    // first local, -1 the saved frameBase, -2 the return pc and -3 the last
                    // argument.
                    target = DataUtil.readUnsignedShort(code, pc);
                    pushInt(pc + 2);
                    pushInt(frameBase);
                    pc = target;
                    frameBase = stack.size();
                    break;
                case 36: // 0x24
                    // The signed operand byte is the number of arguments the caller pushed before
                    // the call.
                    int numArgs = code[pc++];
                    // Locals are dropped first so that the saved frameBase and return pc are left
                    // on top.
                    for (int i = stack.size() - 1; i >= frameBase; --i) {
                        pop();
                    }
                    frameBase = ((Integer) pop()).intValue();
                    pc = ((Integer) pop()).intValue();
                    // a negative return address ends execution
                    if (pc < 0) {
                        return;
                    }
                    // Arguments are dropped only after a normal return; an ending return leaves
                    // them on the stack.
                    for (int i = 0; i < numArgs; ++i) {
                        pop();
                    }
                    break;
                case 37: // 0x25
                    numArgs = code[pc++];
                    // The return value is the callee's first local slot, read before unwinding;
                    // the callee must have pushed at least one value, or elementAt throws.
                    Object returnValue = stack.elementAt(frameBase);
                    for (int i = stack.size() - 1; i >= frameBase; --i) {
                        pop();
                    }
                    frameBase = ((Integer) pop()).intValue();
                    pc = ((Integer) pop()).intValue();
                    for (int i = 0; i < numArgs; ++i) {
                        pop();
                    }
                    // The value takes the place of the dropped arguments, so the caller finds it
                    // on top.
                    push(returnValue);
                    break;
                case 39: // 0x27
                    return;
                case 40: // 0x28
                    pushNull();
                    break;
                case 41: // 0x29
                    pushBoolean(false);
                    break;
                case 42: // 0x2a
                    pushBoolean(true);
                    break;
                case 43: // 0x2b
                    // A char literal takes two operand bytes, read with the same helper as jump
                    // targets.
                    char c = (char) DataUtil.readUnsignedShort(code, pc);
                    pc += 2;
                    pushChar(c);
                    break;
                case 44: // 0x2c
                    // An int literal takes four operand bytes.
                    int n = DataUtil.readInt32(code, pc);
                    pc += 4;
                    pushInt(n);
                    break;
                case 45: // 0x2d
                    String str = DataUtil.readUtf16String(code, pc);
                    // A string literal is a two-byte prefix followed by two bytes per char; "cat"
                    // moves pc past 2 + 6 = 8 bytes.
                    pc += 2 + (str.length() << 1);
                    pushString(str);
                    break;
                case 50:
                    pop();
                    break;
                case 52:
                    rv = pop();
                    push(rv);
                    push(rv);
                    break;
                case 53:
                    rv = pop();
                    lv = pop();
                    push(rv);
                    push(lv);
                    break;
                case 54: // 0x36
                    int index = DataUtil.readUnsignedShort(code, pc);
                    push(variables.elementAt(index));
                    pc += 2;
                    break;
                case 55: // 0x37
                    index = DataUtil.readUnsignedShort(code, pc);
                    variables.setElementAt(pop(), index);
                    pc += 2;
                    break;
                case 56: // 0x38
                    index = DataUtil.readUnsignedShort(code, pc);
                    // The operand is read as a signed 16-bit offset: 65534 becomes -2, which
                    // reaches the return pc saved by the call.
                    if (index > 32767) {
                        index -= 65536;
                    }
                    push(stack.elementAt(frameBase + index));
                    pc += 2;
                    break;
                case 57: // 0x39
                    index = DataUtil.readUnsignedShort(code, pc);
                    if (index > 32767) {
                        index -= 65536;
                    }
                    object = pop();
                    stack.setElementAt(object, frameBase + index);
                    pc += 2;
                    break;
                case 60: // 0x3c
                    object = pop();
                    // Only String and byte[] are accepted here; any other value throws
                    // ClassCastException.
                    if (object instanceof String) {
                        pushInt(((String) object).length());
                    } else {
                        pushInt(((byte[]) object).length);
                    }
                    break;
                case 61: // 0x3d
                    index = ((Integer) pop()).intValue();
                    // The index is on top and the string below it.
                    String subject = (String) pop();
                    pushChar(subject.charAt(index));
                    break;
                case 62: // 0x3e
                    // The string to search for is on top and the string to search in below it; -1
                    // is pushed when it is not found.
                    String str1 = (String) pop();
                    str = (String) pop();
                    pushInt(str.indexOf(str1));
                    break;
                case 63: // 0x3f
                    index = ((Integer) pop()).intValue();
                    // The end index is on top, then the start, then the string: "hello", 1, 3
                    // gives "el".
                    int start = ((Integer) pop()).intValue();
                    str = (String) pop();
                    pushString(str.substring(start, index));
                    break;
                case 64: // 0x40
                    str = (String) pop();
                    pushString(str.toLowerCase());
                    break;
                case 65: // 0x41
                    str = (String) pop();
                    pushString(str.toUpperCase());
                    break;
                case 66: // 0x42
                    Object value = pop();
                    // A string that does not parse, an Integer, a Boolean and null all give 0.
                    int toInt = 0;
                    if (value instanceof String) {
                        try {
                            toInt = Integer.parseInt((String) value);
                        } catch (Exception e) {
                        }
                    } else if (value instanceof Character)
                        toInt = ((Character) value).charValue();
                    // A Character gives its code unit value, for example 65 for 'A'.
                    pushInt(toInt);
                    break;
                case 67:
                    str = (String) pop();
                    pushString(str.trim());
                    break;
                case 70: // 0x46
                    printValue();
                    break;
                case 71: // 0x47
                    printLine();
                    break;
                case 72: // 0x48
                    index = ((Integer) pop()).intValue();
                    byte[] bytes = (byte[]) pop();
                    // Array bytes are sign-extended, so 0xFF pushes -1.
                    pushInt(bytes[index]);
                    break;
                case 73: // 0x49
                    n = ((Integer) pop()).intValue();
                    index = ((Integer) pop()).intValue();
                    bytes = (byte[]) pop();
                    // Only the low 8 bits are stored, and nothing is pushed.
                    bytes[index] = (byte) n;
                    break;
                case 74: // 0x4a
                    index = ((Integer) pop()).intValue();
                    bytes = (byte[]) pop();
                    // The two bytes at index are read as an unsigned value from 0 to 65535.
                    pushInt(DataUtil.readUnsignedShort(bytes, index));
                    break;
                default:
                    // An unknown op is reported and execution goes on with the next byte read as
                    // an opcode; Integer.toHexString shows negative bytes as ffffffxx.
                    System.out.println("Error: op=" + Integer.toHexString(op) + " ip=" + pc);
                    break;
            }
        }
    }

    private void printValue() {
        Object value = pop();
        // Prints with no newline; a null value prints as "null".
        System.out.print(value);
    }

    private void printLine() {
        Object value = pop();
        System.out.println(value);
    }

    private Object pop() {
        // Popping an empty stack throws ArrayIndexOutOfBoundsException from elementAt(-1).
        Object last = stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);
        return last;
    }

    private void pushNull() {
        stack.addElement(null);
    }

    private void pushBoolean(boolean value) {
        stack.addElement(new Boolean(value));
    }

    private void pushInt(int value) {
        stack.addElement(new Integer(value));
    }

    private void pushChar(char value) {
        stack.addElement(new Character(value));
    }

    private void pushString(String value) {
        stack.addElement(value);
    }

    private void push(Object value) {
        stack.addElement(value);
    }
}
